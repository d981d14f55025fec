/*
 * Closes the video player through closePlayer when the dialog it is set on is cancelled, for
 * example with the back key.
 */
package tv.wpn.biokoda.android.emitfree;

import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;

final class VideoCancelListener implements OnCancelListener {
	private PlayerVideoActivity activity;
	
	VideoCancelListener(PlayerVideoActivity activity) {
		this.activity = activity;
	}

	public final void onCancel(DialogInterface dialog) {
		activity.closePlayer();
	}
}
