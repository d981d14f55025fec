/*
 * Click handler for a video row's subtitle label that opens a dialog. If the adapter has no
 * subtitle names, the dialog is a plain notice with an OK button; otherwise it lists those names
 * to choose from.
 */
package tv.wpn.biokoda.android.emitfree.browser;

import android.app.AlertDialog;
import android.view.View;

final class SubtitleMenuClickListener implements View.OnClickListener {
	final FileListAdapter adapter;

	SubtitleMenuClickListener(final FileListAdapter adapter) {
		this.adapter = adapter;
	}

	public final void onClick(View v) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this.adapter.activity);

		if (this.adapter.subtitleNames == null || this.adapter.subtitleNames.length <= 0) {
			builder.setMessage("No subtitles found").setCancelable(false).setNeutralButton("OK", new CancelClickListener(this));
		} else {
			builder.setTitle("Select subtitle file");
			builder.setItems(this.adapter.subtitleNames, new SubtitleSelectListener(this));
		}

		final AlertDialog alert = builder.create();

		// Only the list dialog receives the clicked label's tag, which is the row position set in
		// getView, on its list view.
		if (this.adapter.subtitleNames != null && this.adapter.subtitleNames.length > 0) {
			alert.getListView().setTag(v.getTag());
		}

		alert.show();
	}
}
