/*
 * Handles picking a subtitle from a list dialog. The list view's tag holds the video's position in
 * the adapter, and the chosen index selects a subtitle file. That subtitle is attached to the
 * video before the video is opened.
 */
package tv.wpn.biokoda.android.emitfree.browser;

import android.app.AlertDialog;
import android.content.DialogInterface;

final class SubtitleSelectListener implements DialogInterface.OnClickListener {
	private SubtitleMenuClickListener owner;

	SubtitleSelectListener(SubtitleMenuClickListener owner) {
		this.owner = owner;
	}

	@Override
	public final void onClick(DialogInterface aDialog, int aIndex) {
		// The tag must be an Integer set on the dialog's list view beforehand; otherwise the cast
		// fails.
		int position = (Integer) ((AlertDialog) aDialog).getListView().getTag();

		EmitVideoFile file = (EmitVideoFile) owner.adapter.items.get(position);
		file.setSubtitle((EmitSubtitleFile) owner.adapter.subtitleFiles.get(aIndex));
		// Plays the file with its new subtitle.
		owner.adapter.activity.onFileClicked(file);
	}
}
