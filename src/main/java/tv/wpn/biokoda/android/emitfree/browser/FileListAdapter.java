/*
 * List adapter that turns the browser's entries into rows, choosing each row's text, icon, enabled
 * state and subtitle controls from the entry's runtime type. It keeps per-row checked flags in an
 * array indexed like the item list, a cached array of subtitle names for the picker, and the
 * drawable of the encoding animation that AnimationStarter starts. Rows open the subtitle picker
 * through SubtitleMenuClickListener, which reads the activity and the name list from this adapter.
 */
package tv.wpn.biokoda.android.emitfree.browser;

import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import tv.wpn.biokoda.android.emitfree.BrowseActivity;
import tv.wpn.biokoda.android.emitfree.R;

public final class FileListAdapter extends ArrayAdapter {
	final BrowseActivity activity;
	private LayoutInflater inflater;
	/**
	 * This is the same list that was given to the superclass; getCount and getItem read it
	 * directly.
	 */
	final ArrayList items;

	private Boolean audioEnabled = false;

	ArrayList subtitleFiles;
	CharSequence[] subtitleNames;

	/**
	 * Shared by all rows, it holds only the drawable of the most recently bound encoding row, and
	 * AnimationStarter starts whatever it holds when it runs.
	 */
	AnimationDrawable encodingAnimation = null;

	/**
	 * Matches items by position. It is null until resetChecks runs and null again after
	 * clearChecks; while it is null, a row keeps whatever checked state its view already had.
	 */
	private Boolean[] checkedStates = null;

	private Runnable animationRunner = new AnimationStarter(this);

	public FileListAdapter(final BrowseActivity activity, final ArrayList objects) {
		super(activity, R.layout.browser_view_item, objects);
		this.activity = activity;
		this.inflater = activity.getLayoutInflater();
		this.items = objects;
	}

	public final void resetChecks() {
		final int count = this.items.size();
		// The array is sized to the item count at this moment, so call this again after the list
		// grows, or later positions will fall outside it.
		this.checkedStates = new Boolean[count];

		for (int i = 0; i < count; i++) {
			this.checkedStates[i] = false;
		}
	}

	public final void toggleChecked(final int position) {
		// Call resetChecks first; while checkedStates is null this throws, and position must be
		// below the count the array was built with.
		this.checkedStates[position] = !this.checkedStates[position];
	}

	public final void setAudioEnabled(final Boolean enabled) {
		this.audioEnabled = enabled;
	}

	public final void setSubtitleFiles(final ArrayList files) {
		// A null list leaves the previous files and names in place. Each element must be an
		// EmitSubtitleFile, and subtitleNames[i] is the name of subtitleFiles[i], so one index
		// serves both arrays.
		if (files != null) {
			this.subtitleFiles = files;
			final int count = this.subtitleFiles.size();
			this.subtitleNames = new CharSequence[count];

			for (int i = 0; i < count; i++) {
				this.subtitleNames[i] = ((EmitSubtitleFile) this.subtitleFiles.get(i)).getName();
			}
		}
	}

	public final void clearChecks() {
		this.checkedStates = null;
	}

	public final int getCount() {
		return this.items.size();
	}

	public final Object getItem(final int position) {
		return this.items.get(position);
	}

	public final long getItemId(final int position) {
		return position;
	}

	public final View getView(final int position, View convertView, final ViewGroup parent) {
		ViewHolder holder;

		// Views are recycled: a new row inflates the layout once and keeps its child views in a
		// ViewHolder stored as the view's tag, and a reused row takes that holder back instead of
		// looking the views up again.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = this.inflater.inflate(R.layout.browser_expandable_view_item, parent, false);
			holder.checkBox = (CheckedTextView) convertView.findViewById(R.id.filenameText);
			holder.container = (LinearLayout) convertView.findViewById(R.id.subtitleLayout);
			holder.label = (TextView) convertView.findViewById(R.id.subtitleFilename);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// A missing holder or check box, a null list, or a position past the end returns the view
		// without binding it.
		if (holder == null || holder.checkBox == null || this.items == null || position >= this.items.size()) {
			return convertView;
		}

		final Object item = this.items.get(position);
		// Every row starts disabled and with setVisible(false), so a recycled view does not carry
		// over the previous row's state; only the branches below turn these back on.
		holder.checkBox.setEnabled(false);
		holder.setVisible(false);

		// Subclasses are tested before their parents: EmitEncodedDir and EmitDownloadedDir come
		// before EmitDir, and EmitEncodeFile comes before EmitVideoFile. Otherwise they would fall
		// into the parent's branch and get its icon.
		if (item instanceof EmitEncodedDir) {
			EmitEncodedDir file = (EmitEncodedDir) item;
			holder.checkBox.setText(file.getName());
			holder.checkBox.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_encoded_directory, 0, 0, 0);
		} else if (item instanceof EmitDownloadedDir) {
			EmitDownloadedDir file = (EmitDownloadedDir) item;
			holder.checkBox.setText(file.getName());
			holder.checkBox.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_encoded_directory, 0, 0, 0);
		} else if (item instanceof EmitDir) {
			EmitDir file = (EmitDir) item;
			holder.checkBox.setText(file.getName());
			holder.checkBox.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_directory, 0, 0, 0);
		} else if (item instanceof EmitItunesFile) {
			EmitItunesFile file = (EmitItunesFile) item;
			holder.checkBox.setText(file.getName());
			holder.checkBox.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_audio_file, 0, 0, 0);
			holder.checkBox.setEnabled(this.audioEnabled);

			if (this.checkedStates != null) {
				holder.checkBox.setChecked(this.checkedStates[position]);
			}
		} else if (item instanceof EmitSubtitleFile) {
			EmitSubtitleFile file = (EmitSubtitleFile) item;
			holder.checkBox.setText(file.getName());
			holder.checkBox.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_subtitle_file, 0, 0, 0);
		} else if (item instanceof EmitEncodeFile) {
			EmitEncodeFile file = (EmitEncodeFile) item;
			holder.checkBox.setText(file.getName());
			if ("encoding".equals(file.getState())) {
				holder.checkBox.setCompoundDrawablesWithIntrinsicBounds(R.drawable.video_file_encoding, 0, 0, 0);
				// The cast requires this drawable to be an AnimationDrawable, taken from index 0,
				// the left slot just set. The start is posted instead of called directly, so it
				// runs after getView returns.
				this.encodingAnimation = (AnimationDrawable) holder.checkBox.getCompoundDrawables()[0];
				holder.checkBox.post(this.animationRunner);
			} else if ("queued".equals(file.getState())) {
				holder.checkBox.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_video_file_wait, 0, 0, 0);
			} else {
				holder.checkBox.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_video_file, 0, 0, 0);
			}
			holder.checkBox.setEnabled(false);
			holder.setVisible(false);
		} else if (item instanceof EmitVideoFile) {
			EmitVideoFile file = (EmitVideoFile) item;
			holder.checkBox.setText(file.getName());
			boolean expanded = file.getExpanded();
			holder.setVisible(expanded);
			if (!expanded) {
				holder.checkBox.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_video_expandable, 0, 0, 0);
			} else {
				holder.checkBox.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_video_expandable, 0, 0, 0);
				// The row position is stored in the label's tag so the click listener can hand it
				// on to the picker dialog.
				holder.label.setTag(position);
				holder.label.setOnClickListener(new SubtitleMenuClickListener(this));
			}
		} else if (item instanceof EmitAudioFile) {
			EmitAudioFile file = (EmitAudioFile) item;
			holder.checkBox.setText(file.getName());
			holder.checkBox.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_audio_file, 0, 0, 0);
			holder.checkBox.setEnabled(false);
			holder.setVisible(false);
		}

		return convertView;
	}
}
