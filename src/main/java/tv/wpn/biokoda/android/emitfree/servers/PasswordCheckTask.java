/*
 * Checks a PIN and password against a remote HTTPS endpoint off the main thread and reports the
 * outcome to a PasswordActivity. onPreExecute shows a progress message. doInBackground passes the
 * execute arguments to fetchServerInfo. onPostExecute sends a non-empty reply body to
 * onPasswordEntered and anything else to promptPassword, then hides the progress message.
 */
package tv.wpn.biokoda.android.emitfree.servers;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import tv.wpn.biokoda.android.emitfree.PasswordActivity;

public final class PasswordCheckTask extends AsyncTask {
    /**
     * Set by the constructor and used by every main-thread callback; it must be non-null, or the
     * callbacks fail on their first call.
     */
    private PasswordActivity activity = null;

    public PasswordCheckTask(PasswordActivity activity) {
        this.activity = activity;
    }

	/**
	 * Expects params[0] as the PIN and params[1] as the password. For example, a password of a b/c
	 * is encoded as a%20b%2Fc. Returns the body with line breaks dropped, or null on HTTP 403. On
	 * any other failure it returns whatever was read before the failure, which is an empty string
	 * if the URL or connection failed.
	 */
	private static String fetchServerInfo(String... params) {
		StringBuilder responseBody = new StringBuilder();
		HttpsURLConnection urlConnection = null;
		try {
			// The PIN goes into the path as given; the password is URL-encoded as one path segment.
			final URL url = new URL(String.format("https://www.streaming-service.example/script/getsrvnew/%s/%s",
					params[0], Uri.encode(params[1])));
			urlConnection = (HttpsURLConnection) url.openConnection();
			// The 2000 ms limit applies only to setting up the connection, not to reading the
			// body.
			urlConnection.setConnectTimeout(2000);
			final BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());

			final BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String line;
			try {
				// readLine strips line terminators, so a body with the two lines a and b is kept
				// as ab.
				while ((line = br.readLine()) != null) {
					responseBody.append(line);
				}
			} catch (final IOException e) {
				e.printStackTrace();
			} finally {
				try {
					in.close();
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}

        } catch (final MalformedURLException e) {
            e.printStackTrace();
        } catch (final IOException e) {
            e.printStackTrace();
            // getInputStream throws for error statuses, so the status is read here to tell a 403
            // apart from other failures. urlConnection is still null when openConnection itself
            // threw.
            if (urlConnection != null) {
                try {
                    if (urlConnection.getResponseCode() == 403) {
                        // a 403 response is reported as null
						return null;
                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        } finally {
            if (urlConnection != null) {
                // Runs on every path, including the early null return for a 403.
                urlConnection.disconnect();
            }
        }
		return responseBody.toString();
    }


    @Override
    protected final Object doInBackground(Object... values) {
        return fetchServerInfo((String[]) values);
    }

    @Override
    protected final void onPostExecute(final Object result) {
        String rawServerInfo = (String) result;

        // Null and "" both lead to promptPassword(), so a 403 and a network failure look the same
        // to the activity.
        if (rawServerInfo != null && rawServerInfo.length() != 0) {
            activity.onPasswordEntered(rawServerInfo);
        } else {
			activity.promptPassword();
        }
        // hideProgress() runs on every outcome.
        activity.hideProgress();
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
        activity.showProgress("Checking password. Please wait ...");
    }
}
