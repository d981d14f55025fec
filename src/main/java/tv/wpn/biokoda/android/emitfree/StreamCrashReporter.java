/*
 * Posts a crash report JSON as text over HTTPS to the stream crash script; VideoErrorListener runs
 * it on a new thread, which keeps the network call off the UI thread.
 */
package tv.wpn.biokoda.android.emitfree;

import org.json.JSONObject;

import tv.wpn.biokoda.android.emitfree.util.SecureHttpUtil;

/**
 * 将报错设备和一般信息传送到server
 * */
final class StreamCrashReporter implements Runnable {
	private VideoErrorListener owner;
	private final JSONObject report;
	
	StreamCrashReporter(VideoErrorListener owner, JSONObject report) {
		this.owner = owner;
		this.report = report;
	}

	public final void run() {
		//把用户错误报告传到服务端的文件
		SecureHttpUtil.httpsPost("https://reports.example/script/streamcrash", report.toString());
	}

}
