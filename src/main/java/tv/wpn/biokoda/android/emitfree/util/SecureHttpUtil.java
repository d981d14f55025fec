package tv.wpn.biokoda.android.emitfree.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

/**
 * Handles encrypted network communication using RC4 or HttpsUrlConnection.
 */
public final class SecureHttpUtil {

	/**
	 * Reads an InputStream and returns the input as a String. The stream will
	 * be read using the character encoding that is passed into this method.
	 * {@code readStream(inputStream, "UTF-8")}
	 *
	 * @param inputStream InputStream containing data to read.
	 * @param encoding String character encoding to use for stream decoding.
	 * @return String representation of the passed in inputStream.
	 */
	private static String readStream(final InputStream inputStream,
			                         final String encoding) {
		BufferedReader reader;
		try {
			reader = new BufferedReader(new InputStreamReader(inputStream,
					encoding));
		} catch (UnsupportedEncodingException e) {
			reader = new BufferedReader(new InputStreamReader(inputStream));
			e.printStackTrace();
		}
		final StringBuilder writer = new StringBuilder();
		String temp;
		try {
			while ((temp = reader.readLine()) != null) {
				writer.append(temp + "\n");
			}
		} catch (IOException e) {
			// a body cut short is no response
			writer.setLength(0);
			e.printStackTrace();
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return writer.toString();
	}

	/**
	 * Post information to a url using HTTPS.
	 * @param strURL URL to use.
	 * @param strPOST information to post to the url.
	 * @return response
	 */
	public static String httpsPost(final String strURL, final String strPOST) {
		String response;
		try {
			final HttpsURLConnection httpscon = (HttpsURLConnection) new URL(
					strURL).openConnection();
			httpscon.setDoOutput(true);
			httpscon.setConnectTimeout(5000);
			final OutputStreamWriter writer = new OutputStreamWriter(
					httpscon.getOutputStream());
			writer.write(strPOST);
			writer.flush();
			response = readText(httpscon.getInputStream());
		} catch (Exception e) {
			Log.d("SecureHTTPUtil", "HTTPUtil: post Exception: " + e.toString());
			e.printStackTrace();
			response = "";
		}
		return response;
	}

	/**
	 * Secure post of information to a url.
	 * @param strURL URL to use.
	 * @param strPOSTNORMAL unencrypted post text.
	 * @param strPOSTENCRYPT string that needs to be "encrypted" before being
	 * appended to the url
	 * @param strBODYENCRYPT post body that is encrypted before sending when
	 * flag 2 is set.
	 * @param strREQUESTKEY Key to use to encrypt the query and post strings
	 * @param iFlags flags to direct the appropriate post
	 * @param decrypt whether or not we should decrypt the resultant output.
	 * @return response
	 */
	public static String securePost(final String strURL,
			final String strPOSTNORMAL, final String strPOSTENCRYPT,
			final String strBODYENCRYPT, final byte[] strREQUESTKEY,
			final int iFlags, final boolean decrypt) {
		Log.d("SecureHTTPUtil", "HTTPUtil: postSecureHttp");
		HttpURLConnection httpcon = null;
		byte[] encrypted = null;
		String ascii = null;
		byte[] encryptedPost = null;
		String asciiPost = null;
		try {
			/*
			* ENCRYPTION FLAG = 1
			* ASCII OUTPUT FLAG = 4
			* POST VAR ENCRYPTION = 2
			* for GET = 1 | 4
			* POST = 2 | 8
			* BOTH = 1 | 2 | 4 | 8 == 15
			*/
			if ((0x01 & iFlags) == 0x01) {
				encrypted = rc4Encrypt(strPOSTENCRYPT, strREQUESTKEY);
			}
			if ((0x04 & iFlags) == 0x04) {
				//ascii encode
				ascii = HexCodec.toHex(encrypted);
			}
			if ((0x02 & iFlags) == 0x02) {
				encryptedPost = rc4Encrypt(strBODYENCRYPT, strREQUESTKEY);
			}
			if ((0x08 & iFlags) == 0x08) {
				asciiPost = HexCodec.toHex(encryptedPost);
			}
			URL toParse;
			if (ascii != null) {
				toParse = new URL(strURL + ascii);
			} else if (encrypted != null) {
				toParse = new URL(strURL + new String(encrypted));
			} else {
				toParse = new URL(strURL);
			}
			httpcon = (HttpURLConnection) toParse.openConnection();
			httpcon.setDoOutput(true);
			httpcon.setConnectTimeout(2000);
			if (encryptedPost != null) {
				final ByteArrayOutputStream encryptedBAOS = new ByteArrayOutputStream(encryptedPost.length);
				encryptedBAOS.write(encryptedPost);
				encryptedBAOS.writeTo(httpcon.getOutputStream());
			} else {
				final OutputStreamWriter writer = new OutputStreamWriter(httpcon.getOutputStream());
				writer.write(asciiPost != null ? asciiPost : strPOSTNORMAL);
				writer.flush();
			}
			if (decrypt) {
				final byte[] response = readBytes(httpcon.getInputStream());
				final boolean outputAscii = ((0x10 & iFlags) == 0x10);
				final Rc4Cipher newCipher = new Rc4Cipher(strREQUESTKEY);
				if (outputAscii) {
					return HexCodec.toHex(newCipher.crypt(response));
				} else {
					return new String(newCipher.crypt(response));
				}
			} else {
				return readText(httpcon.getInputStream());
			}
		} catch (Exception e) {
			Log.d("SecureHTTPUtil", "HTTPUtil: secure post exception: " + e.toString());
			if (httpcon != null) {
				try {
					if (httpcon.getResponseCode() == 403) {
						return null;
					}
				} catch (IOException ioex) {
					ioex.printStackTrace();
				}
			}
			return "";
		}
	}

	/**
	 * Secure get for a url.
	 * @param strURL URL to use.
	 * @param strPOST RC4 encrypted information to pass in along with the URL.
	 * @param strKEY RC4 encryption key.
	 * @param iFlags Flags to direct the secure get appropriately.
	 * @param decrypt unused.
	 * @return response returned by server.
	 */
	public static String secureGet(final String strURL, final String strPOST,
			final byte[] strKEY, final int iFlags, final boolean decrypt) {
		Log.d("SecureHTTPUtil", "HTTPUtil: getSecureHttp");
		HttpURLConnection httpcon = null;
		try {
			/*
			* ENCRYPTION = 1
			* ASCII OUTPUT = 4
			* for GET = 1 | 4
			*/
			byte[] encrypted = null;
			String ascii = null;
			if ((0x01 & iFlags) == 0x01) {
				encrypted = rc4Encrypt(strPOST, strKEY);
			}
			if ((0x04 & iFlags) == 0x04) {
				ascii = HexCodec.toHex(encrypted);
			}
			URL toParse;
			if (ascii != null) {
				toParse = new URL(strURL + ascii);
			} else if (encrypted != null) {
				toParse = new URL(strURL + new String(encrypted));
			} else {
				toParse = new URL(strURL);
			}
			httpcon = (HttpURLConnection) toParse.openConnection();
			httpcon.setConnectTimeout(2000);
			return readText(httpcon.getInputStream());
		} catch (Exception e) {
			Log.d("SecureHTTPUtil", "HTTPUtil: secure post exception: " + e.toString());
			if (httpcon != null) {
				try {
					if (httpcon.getResponseCode() == 403) {
						return null;
					}
				} catch (IOException ioex) {
					ioex.printStackTrace();
				}
			}
			return "";
		}
	}

	/**
	 * Does a securet get.
	 * @param strURL URL to use.
	 * @param strPOST post information.
	 * @param strKEY RC4 encryption key.
	 * @param iFlags unused.
	 * @param decrypt unused.
	 * @param encoding the character encoding used to read the response.
	 * @return response from server.
	 */
	public static String secureGetEncoded(final String strURL,
			final String strPOST, final byte[] strKEY, final int iFlags,
			final boolean decrypt, final String encoding) {
		Log.d("SecureHTTPUtil", "HTTPUtil: getSecureEncodedHttp url: " + strURL);
		HttpURLConnection httpcon = null;
		try {
			final byte[] encrypted = rc4Encrypt(strPOST, strKEY);
			// ascii encode
			final String ascii = HexCodec.toHex(encrypted);
			URL toParse;
			if (ascii != null) {
				toParse = new URL(strURL + ascii);
			} else if (encrypted != null) {
				toParse = new URL(strURL + new String(encrypted));
			} else {
				toParse = new URL(strURL);
			}
			httpcon = (HttpURLConnection) toParse.openConnection();
			httpcon.setConnectTimeout(2000);
			return readStream(httpcon.getInputStream(), encoding);
		} catch (Exception e) {
			Log.d("SecureHTTPUtil", "HTTPUtil: getHTTP Exception: " + e.toString());
			if (httpcon != null) {
				try {
					if (httpcon.getResponseCode() == 403) {
						return null;
					}
				} catch (IOException ioex) {
					ioex.printStackTrace();
				}
			}
			return "";
		}
	}

	/**
	 * Read the passed in InputStream to a byte array.
	 * @param inputStream InputStream to read.
	 * @return bytes of the InputStream, or null on a read error.
	 */
	private static byte[] readBytes(final InputStream inputStream) {
		// this dynamically extends to take the bytes you read
		final ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
		// this is storage overwritten on each iteration with bytes
		final int bufferSize = 8192;
		final byte[] buffer = new byte[bufferSize];
		// we need to know how many bytes were read to write them to the byteBuffer
		int len;
		try {
			while ((len = inputStream.read(buffer, 0, buffer.length)) != -1) {
				byteBuffer.write(buffer, 0, len);
				byteBuffer.flush();
			}
			return byteBuffer.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Encrypt using RC4.
	 * @param data String data to encrypt.
	 * @param key RC4 key.
	 * @return encrypted bytes
	 */
	public static byte[] rc4Encrypt(final String data,
			final byte[] key) {
		return new Rc4Cipher(key).crypt(data);
	}

	/**
	 * Read in the data from an inputStream and return it as a String.
	 * @param inputStream InputStream to read in.
	 * @return InputStream data as String.
	 */
	private static String readText(final InputStream inputStream) {
		final BufferedReader reader = new BufferedReader(new InputStreamReader(
				inputStream));
		final StringBuilder writer = new StringBuilder();
		String temp;
		try {
			while ((temp = reader.readLine()) != null) {
				writer.append(temp);
			}
		} catch (IOException e) {
			// a body cut short is no response
			writer.setLength(0);
			e.printStackTrace();
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return writer.toString();
	}

	/**
	 * Probe a URL using a secure get.
	 * @param strURL URL to connect with.
	 * @param strPOST encrypted data to pass in.
	 * @param strKEY RC4 Key for encryption.
	 * @param iFlags unused.
	 * @param decrypt unused.
	 * @return secureGet response.
	 */
	public static String secureProbe(final String strURL,
			final String strPOST, final byte[] strKEY, final int iFlags,
			final boolean decrypt) {
		Log.d("SecureHTTPUtil", "HTTPUtil: testSecureHttp");
		try {
			final byte[] encrypted = rc4Encrypt(strPOST, strKEY);
			final String ascii = HexCodec.toHex(encrypted);
			URL toParse;
			if (ascii != null) {
				toParse = new URL(strURL + ascii);
			} else if (encrypted != null) {
				toParse = new URL(strURL + new String(encrypted));
			} else {
				toParse = new URL(strURL);
			}
			final URLConnection httpcon = toParse.openConnection();
			httpcon.setConnectTimeout(2000);
			return readText(httpcon.getInputStream());
		} catch (Exception e) {
			Log.d("SecureHTTPUtil", "HTTPUtil: secure post exception: " + e.toString());
			return "";
		}
	}
}
