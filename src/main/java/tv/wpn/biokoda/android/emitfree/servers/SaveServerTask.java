/*
 * Registers this device with a server and passes the server's reply to the calling screen.
 * doInBackground builds a small JSON body from the device model and Android ID, then posts it
 * through SecureHttpUtil.securePost using a password supplied in hex. onPostExecute parses the
 * reply as a JSON object and hands its name, id and k values to the activity. A reply that does
 * not parse leads to a failure message instead.
 */
package tv.wpn.biokoda.android.emitfree.servers;

import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import tv.wpn.biokoda.android.emitfree.ConnectionActivity;
import tv.wpn.biokoda.android.emitfree.CustomServerActivity;
import tv.wpn.biokoda.android.emitfree.util.HexCodec;
import tv.wpn.biokoda.android.emitfree.util.SecureHttpUtil;

public final class SaveServerTask extends AsyncTask {
    private SecureHttpUtil api = null;
    private CustomServerActivity customActivity = null;
    private ConnectionActivity connectionActivity = null;
    /**
     * Read once when the task object is created and sent as the name field.
     */
    private String deviceModel = Build.MODEL;

    public SaveServerTask(ConnectionActivity activity) {
        api = new SecureHttpUtil();
        this.connectionActivity = activity;
    }

	@Override
	protected final Object doInBackground(Object... args) {
		String[] values = (String[]) args;

		// in [0] is the URL
		String postUrl = values[0];
		// in [1] is the password in hexadecimal format
		byte[] password = HexCodec.fromHex(values[1]);
        // With model Pixel 7 and Android ID abc, the finished body is {"name":"Pixel 7",
        // "id":"abc"}.
        String postData = "{\"name\":\"" + deviceModel + "\"";
        // Stays empty when neither activity field is set.
        String androidId = "";
        if (customActivity != null) {
            androidId = Settings.Secure.getString(customActivity.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }
        else if (connectionActivity != null) {
            androidId = Settings.Secure.getString(connectionActivity.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }
        postData += ", \"id\":\"" + androidId + "\"}";

        // The same JSON string is passed in two argument positions. The returned value is cast to
        // String in onPostExecute, so it must be the reply text.
        return SecureHttpUtil.securePost(postUrl, postData, "", postData,
                password, 2, true);
	}

	@Override
	protected final void onPostExecute(Object result) {
		String response = (String) result;

        try {
            // A reply that is not a JSON object throws JSONException and takes the failure branch
            // below.
            JSONObject jObject = new JSONObject(response);
            String key = jObject.optString("k");
            String id = jObject.optString("id");
            // optString gives an empty string for a missing k or id, and name falls back to the id
            // when the reply has no name.
            String name = jObject.optString("name", id);
            if (customActivity != null) {
                customActivity.savePinServer(name, id, key);
            } else if (connectionActivity != null) {
                connectionActivity.handlePairingResult(name, id, key);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // On a parse failure, the custom screen shows a toast and the connection screen gets
            // showServerUnavailable().
            if (customActivity != null) {
                Toast.makeText(customActivity, "Failed!", Toast.LENGTH_SHORT).show();
            } else if (connectionActivity != null) {
                connectionActivity.showServerUnavailable();
            }
        }

        // hideProgress() runs whether or not the reply parsed.
        if (customActivity != null) {
            customActivity.hideProgress();
        }
	}

	@Override
	protected final void onPreExecute() {
		super.onPreExecute();
		if (customActivity != null) {
			customActivity.showProgress("Saving server. Please wait ...");
		}
	}
}
