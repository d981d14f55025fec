/*
 * Downloads an MKV file's subtitle text in the background and then starts the stream through the
 * owning activity. onPreExecute shows a cancellable progress dialog tied to
 * SubtitleCancelListener. doInBackground fetches the text, decoded with the file's subtitle
 * encoding. Then onPostExecute, or onCancelled after a cancel, dismisses the dialog and calls
 * launchStream. Both paths start playback, so cancelling drops only the subtitle.
 */
package tv.wpn.biokoda.android.emitfree;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.net.URLEncoder;

import tv.wpn.biokoda.android.emitfree.browser.EmitVideoFile;
import tv.wpn.biokoda.android.emitfree.util.HttpUtil;
import tv.wpn.biokoda.android.emitfree.util.SecureHttpUtil;

/**
 * Raw AsyncTask. It must be executed with one String[] of {base URL, path}. Separate arguments arrive
 * as Object[] and fail the cast.
 */
final class SubtitleLoadTask extends AsyncTask {
	/**
	 * Passed unchanged to launchStream on both the success path and the cancel path.
	 */
	private final boolean externalPlayer;
	private final EmitVideoFile file;
	private ProgressDialog progressDialog = null;
	private MkvSubtitleCheckTask owner;
	
	SubtitleLoadTask(MkvSubtitleCheckTask owner, 
			EmitVideoFile file, boolean externalPlayer) {
		this.owner = owner;
		this.file = file;
		this.externalPlayer = externalPlayer;
	}

	//执行异步任务最耗时的方法,此方法在后台线程执行，任务执行的结果作为参数传递到onPostExecute中
	protected final Object doInBackground(Object[] params) {
		String result = null;
		String baseUrl = ((String[])params)[0];
		String localPath = ((String[])params)[1];

		// The secure "/mkvsub/" route needs subtitles enabled and supported and a key. Otherwise
		// baseUrl and localPath are joined into one plain HTTP request.
		if (owner.activity.getEmitApp().secureConnection && 
				owner.activity.getEmitApp().secureSupported && 
				owner.activity.getEmitApp().key != null) {
			result = SecureHttpUtil.secureGetEncoded(baseUrl, "/mkvsub/" + localPath, 
					owner.activity.getEmitApp().key, 5, false, file.getSubtitleEncoding(BrowseActivity.instance));
		} else {
			// The local path is encoded with the one-argument URLEncoder.encode, which uses the
			// platform default charset, and is then appended directly to baseUrl.
			result = HttpUtil.getHttpEncoded(baseUrl + URLEncoder.encode(localPath), file.getSubtitleEncoding(BrowseActivity.instance));
		}

		return result;
	}
	
	//由ASyncTask.cancel()触发
	protected final void onCancelled() {
		super.onCancelled();
		if ((progressDialog != null) && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		// Cancelling still plays the file, but with a null subtitle and false for the flag that
		// onPostExecute sets to true.
		owner.activity.launchStream(file.getPath(), null, file.getSubtitleEncoding(BrowseActivity.instance), false, externalPlayer);
	}
	
	/** 
	 * 后台任务执行完之后会调用此方法，并且运行在UI主线程，均可以更新UI。参数是doInBackground方法的返回值 
	 * */
	protected final void onPostExecute(Object result) {
		// The string returned by doInBackground is passed on as the subtitle argument, with the
		// flag set to true.
		String subFilePath = (String) result;
		if ((progressDialog != null) && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		owner.activity.launchStream(file.getPath(), subFilePath, file.getSubtitleEncoding(BrowseActivity.instance), true, externalPlayer);
	}

	// 异步任务执行执行前的准备工作，由主线程执行，可以为用户显示一个进度条等。
	protected final void onPreExecute() {
		super.onPreExecute();
		// A second dialog is not opened while one is already showing for this task; the dialog
		// uses BrowseActivity.instance as its context.
		if (progressDialog == null || !progressDialog.isShowing()) {
			SubtitleCancelListener cancelListener = new SubtitleCancelListener(this);
			progressDialog = ProgressDialog
					.show(BrowseActivity.instance, "", owner.activity.getResources()
							.getString(R.string.mkvSubtitle), true, true,
							cancelListener);
		}
	}

}
