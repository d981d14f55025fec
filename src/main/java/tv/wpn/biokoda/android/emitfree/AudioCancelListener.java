/*
 * Closes and finishes the audio activity through closeAndFinish when the dialog it is set on is
 * cancelled, for example with the back key.
 */
package tv.wpn.biokoda.android.emitfree;

import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;

/**
 * 当返回键被点击的时候<br>被对话框调用
 * */
final class AudioCancelListener implements OnCancelListener {
	private PlayerAudioActivity activity;
	
	AudioCancelListener(PlayerAudioActivity activity) {
		this.activity = activity;
	}

	public final void onCancel(DialogInterface dialog) {
		activity.closeAndFinish();
	}
}
