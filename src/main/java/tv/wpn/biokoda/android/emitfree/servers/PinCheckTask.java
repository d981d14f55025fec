/*
 * Looks up a server configuration by PIN over HTTPS off the main thread and reports the result to
 * whichever of two screens created the task. checkPin fills the responseBody field and returns a
 * status code; onPostExecute then reads that same field on the main thread. Status 2 hands the
 * body on, 1 leads to a password prompt, and anything else reports failure. Only the
 * CustomServerActivity path shows and hides a progress message.
 */
package tv.wpn.biokoda.android.emitfree.servers;

import android.os.AsyncTask;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import tv.wpn.biokoda.android.emitfree.ConnectionActivity;
import tv.wpn.biokoda.android.emitfree.CustomServerActivity;

public final class PinCheckTask extends AsyncTask {
    /**
     * Written by checkPin on the background thread and read by onPostExecute after checkPin has
     * returned.
     */
    private StringBuilder responseBody = new StringBuilder();
    /**
     * Each constructor sets just one of these two fields. Every callback checks customActivity
     * first and then falls back to connectionActivity.
     */
    private ConnectionActivity connectionActivity = null;
    private CustomServerActivity customActivity = null;

    public PinCheckTask(ConnectionActivity activity) {
        this.connectionActivity = activity;
    }

    public PinCheckTask(CustomServerActivity activity) {
        this.customActivity = activity;
    }

    // Returns 2 on a response, 1 on HTTP 403 and 0 on any other failure.
    private Integer checkPin(String... params) {
        HttpsURLConnection urlConnection = null;
        // Reset at the start so the body holds only this request's reply.
        responseBody = new StringBuilder();
        try {
            // params[0] is the PIN, inserted into the path without encoding.
            final URL url = new URL(String.format(
                    "https://www.streaming-service.example/script/getsrvnew/%s", params[0]));
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(2000);
            final BufferedInputStream in = new BufferedInputStream(
                    urlConnection.getInputStream());

            final BufferedReader br = new BufferedReader(
                    new InputStreamReader(in));
            String line;
            try {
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
            // Also reached when reading failed partway, because that IOException is caught inside.
            // The partial body is then reported with status 2.
            return 2;
        } catch (final MalformedURLException e) {
            e.printStackTrace();
        } catch (final IOException e) {
            e.printStackTrace();
            if (urlConnection != null) {
                try {
                    // onPostExecute turns this status into a password prompt on either screen.
                    if (urlConnection.getResponseCode() == 403) {
                        return 1;
                    }
                } catch (final IOException e1) {
                    e1.printStackTrace();
                }
            }
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        // Reached for a malformed URL, a connection that failed before any status was read, or any
        // error status other than 403.
        return 0;
    }


	@Override
	protected final Object doInBackground(final Object... values) {
		return checkPin((String[]) values);
	}

	@Override
	protected final void onPostExecute(final Object result) {
        Integer res = (Integer) result;
        super.onPostExecute(res);

        // checkPin only returns 0, 1 or 2, so the default branch handles exactly status 0.
        switch (res) {
        case 1:
            if (customActivity != null) {
                customActivity.openPasswordDialog();
            } else if (connectionActivity != null) {
                connectionActivity.openPinPassword();
            }
            break;
        case 2:
            if (customActivity != null) {
                customActivity.loadServerFromJson(responseBody.toString());
            } else if (connectionActivity != null) {
                connectionActivity.handleServerConfig(responseBody.toString());
            }
            break;
        default:
            if (customActivity != null) {
                Toast.makeText(customActivity, "Wrong PIN or no internet connection", Toast.LENGTH_SHORT).show();
            } else if (connectionActivity != null) {
                connectionActivity.showServerUnavailable();
            }
            break;
        }
        // hideProgress() runs for every result.
        if (customActivity != null) {
            customActivity.hideProgress();
        }
    }

	@Override
	protected final void onPreExecute() {
		super.onPreExecute();
        if (customActivity != null) {
            customActivity.showProgress("Checking PIN. Please wait ...");
        }
	}
}
