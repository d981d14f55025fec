package tv.wpn.biokoda.android.emitfree.browser;

/**
 * psk, not pass, becomes getPassword(); pass goes to Request.
 */
public final class SecureRequest extends Request {
	private String password = "";
	private String nonce = "";
	/**
	 * The array is kept and returned by reference, so changes made by the caller show here.
	 */
	private byte[] payload;
	
	public SecureRequest(String reqType, String baseUrl, String data, String params, String username, String pass, 
			String psk, String n, byte[] d) {
		super(reqType, baseUrl, data, params, username, pass);
		this.password = psk;
		this.nonce = n;
		this.payload = d;
	}

	public final String getPassword() { return password; }

	public final String getNonce() { return nonce; }

	public final byte[] getPayload() { return payload; }
}
