package tv.wpn.biokoda.android.emitfree.browser;

/**
 * securePath and secureBody are the texts sent encrypted with key; response goes to Request.
 */
public final class SecureRequest extends Request {
	private String securePath = "";
	private String secureBody = "";
	/**
	 * The array is kept and returned by reference, so changes made by the caller show here.
	 */
	private byte[] key;
	
	public SecureRequest(String type, String url, String data, String path, String params, String response, 
			String securePath, String secureBody, byte[] key) {
		super(type, url, data, path, params, response);
		this.securePath = securePath;
		this.secureBody = secureBody;
		this.key = key;
	}

	public final String getSecurePath() { return securePath; }

	public final String getSecureBody() { return secureBody; }

	public final byte[] getKey() { return key; }
}
