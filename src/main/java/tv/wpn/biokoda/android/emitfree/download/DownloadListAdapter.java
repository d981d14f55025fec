/*
 * Shows downloaded files in a list, one row each: a disabled label with the file's name and a
 * subtitle or video icon. getView reuses a row it is handed by reading the holder stored in the
 * row's tag. It inflates and tags a new row only when no row is given.
 */
package tv.wpn.biokoda.android.emitfree.download;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import tv.wpn.biokoda.android.emitfree.R;
import tv.wpn.biokoda.android.emitfree.browser.EmitFile;
import tv.wpn.biokoda.android.emitfree.browser.EmitSubtitleFile;

public final class DownloadListAdapter extends ArrayAdapter {
	/**
	 * This is the same list passed to the superclass, and the item methods read it directly. Every
	 * element must be an EmitFile, or the casts in getItem and getView throw.
	 */
	private final ArrayList items;
	private final Activity activity;


	public DownloadListAdapter(Activity act, ArrayList objs) {
		super(act, R.layout.download_view_item, objs);
		this.activity = act;
		items = objs;
	}
	
	@Override
	public final int getCount() {
		return items.size();
	}
	
	@Override
	public final Object getItem(int position) {
		return (EmitFile) items.get(position);
	}

	@Override
	public final long getItemId(int position) {
		// The position itself serves as the id.
		return position;
	}
	
	@Override
	public final View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		DownloadItemHolder holder;
		if(view == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			view = inflater.inflate(R.layout.download_view_item, null, true);
			holder = new DownloadItemHolder();
			holder.label = (TextView) view.findViewById(R.id.downloadedText);
			view.setTag(holder);
		} else {
			holder = (DownloadItemHolder) view.getTag();
		}
		
		// Positions past the end of the list leave the row untouched, so a recycled row keeps
		// showing what it last held.
		if(holder != null && holder.label != null 
				&& items != null && position < items.size()) {
			EmitFile file = (EmitFile) items.get(position);
			holder.label.setText(file.getName());
			if(file instanceof EmitSubtitleFile) {
				holder.label.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_subtitle_file, 0, 0, 0);
			} else {
				holder.label.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_video_file, 0, 0, 0);
			}
			holder.label.setEnabled(false);
		}
		return view;
	}
}
