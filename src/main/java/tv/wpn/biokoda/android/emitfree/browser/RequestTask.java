/*
 * Background task that performs one Request over HTTP, choosing a plain or encrypted get, probe or
 * post by the request's type. It stores the reply on the request and hands the request back on the
 * UI thread. Each public constructor sets one receiver, and onPostExecute delivers the result to
 * whichever receivers are non-null.
 */
package tv.wpn.biokoda.android.emitfree.browser;

import android.os.AsyncTask;

import tv.wpn.biokoda.android.emitfree.ConnectionActivity;
import tv.wpn.biokoda.android.emitfree.PasswordActivity;
import tv.wpn.biokoda.android.emitfree.util.HttpUtil;
import tv.wpn.biokoda.android.emitfree.util.SecureHttpUtil;

public final class RequestTask extends AsyncTask {
	private HttpUtil plainClient = null;
	private NavigationController browser = null;
	private ConnectionActivity connectionActivity = null;
	private PasswordActivity passwordActivity = null;
	private SecureHttpUtil secureClient = null;

	public RequestTask(ConnectionActivity connectionActivity) {
		this();
		this.connectionActivity = connectionActivity;
	}

	public RequestTask(PasswordActivity passwordActivity) {
		this();
		this.passwordActivity = passwordActivity;
	}

	public RequestTask(NavigationController browser) {
		this();
		this.browser = browser;
	}

	/**
	 * Every public constructor calls this first and then sets its one receiver.
	 */
	private RequestTask() {
		plainClient = new HttpUtil();
		secureClient = new SecureHttpUtil();
	}

	@Override
	protected final Object doInBackground(Object... args) {
		String result = null;
		
		Request r = ((Request[]) args)[0];
		// The recognised types are "get", "secureGet", "test", "secureTest"/"secureCheck" and
		// "securePost"; any other type is sent as a plain POST. A secure type on a plain Request
		// falls back to the matching plain call.
		if (r.getType().equals("get")) {
			result = HttpUtil.getHttp(r.getUrl()); 
		} else if (r.getType().equals("secureGet")) {
			if (r instanceof SecureRequest) {
				SecureRequest sr = (SecureRequest) r;
				result = SecureHttpUtil.secureGet(sr.getUrl(), sr.getSecurePath(), sr.getKey(), 21, false);
			} else {
				result = HttpUtil.getHttp(r.getUrl());
			}
		} else if (r.getType().equals("test")) {
			result = HttpUtil.testHttp(r.getUrl());
		} else if (r.getType().equals("secureTest") || r.getType().equals("secureCheck")) {
			if (r instanceof SecureRequest) {
				SecureRequest sr = (SecureRequest) r;
				result = SecureHttpUtil.secureProbe(sr.getUrl(), sr.getSecurePath(), sr.getKey(), 21, false);
			} else { 
				result = HttpUtil.testHttp(r.getUrl());
			}
		} else if (r.getType().equals("securePost")) {
			if (r instanceof SecureRequest) {
				SecureRequest sr = (SecureRequest) r;
				result = SecureHttpUtil.securePost(sr.getUrl(), sr.getData(), sr.getSecurePath(), sr.getSecureBody(), sr.getKey(), 18, false);
			} else {
				result = HttpUtil.postHttp(r.getUrl(), r.getData());
			}
		} else {
			result = HttpUtil.postHttp(r.getUrl(), r.getData());			
		}

		// The response is stored even when it is null. The same request object is returned so
		// onPostExecute can read its response.
		r.setResponse(result);
		return r;
	}

	@Override
	protected final void onPostExecute(Object response) {
		Request r = (Request) response;

		if (browser != null) {
			browser.onResult(r);
		}

		if (connectionActivity != null) {
			connectionActivity.handleBrowserResult(r);
		}

		if (passwordActivity != null) {
			String resp = r.getResponse();
			// Only null counts as empty here; an empty string still goes to onPinPasswordEntered.
			if (resp == null) {
				passwordActivity.promptPasswordForPin();
			} else {
				passwordActivity.onPinPasswordEntered(resp);
			}
		}
	}
}
