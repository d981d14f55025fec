package tv.wpn.biokoda.android.emitfree.browser;

/**
 * One request to the server and, once RequestTask has run it, its response.
 */
public class Request {
	private String type;
	private String url;
	private String data;
	private String path;
	private String response;

	public Request(String type, String url, String data, String path, String params) {
		this(type, url, data, path, params, null);
	}

	/**
	 * params is not read by any caller; response is the reply when it is already known.
	 */
	public Request(String type, String url, String data, String path, String params, String response) {
		this.type = type;
		this.url = url;
		this.data = data;
		this.path = path;
		this.response = response;
	}

	public final String getType() { return type; }

	public final String getUrl() { return url; }

	public final String getData() { return data; }

	public final String getPath() { return path; }

	public final String getResponse() { return response; }

	public final void setResponse(String response) { this.response = response; }
}
