/*
 * Stores server passwords in private SharedPreferences as a single JSON object under
 * EmitPasswords. Each key is a server id, and each value is an object holding a password and a
 * pin. savePassword rewrites the whole object. getPasswordForServer looks an entry up by id, and
 * getPasswordForPin scans all entries for a matching pin. Missing or unparsable data yields an
 * empty string rather than an error.
 */
package tv.wpn.biokoda.android.emitfree.servers;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class ServerPasswords {

	/**
	 * Only a 9-character pin is looked up; a null or other-length pin returns an empty string. The
	 * first match in the object's key order wins. For example,
	 * {"s1":{"pin":"123456789","password":"x"}} with pin 123456789 returns x.
	 */
	public static String getPasswordForPin(final Context context, final String serverPin) {
		String pw = "";
		if (serverPin == null || serverPin.length() != 9) {
			return pw;
		}
		final SharedPreferences savedPreferences = context
				.getSharedPreferences("EMIT_STORED_PREFERENCES", Context.MODE_PRIVATE);
		final String serverPasswords = savedPreferences.getString("EmitPasswords", "{}");
		try
		{
			final JSONObject jsonObj = new JSONObject(serverPasswords);

			@SuppressWarnings("unchecked")
			final Iterator<String> iterator = jsonObj.keys();
			final ArrayList<String> keys = new ArrayList<String>();
			
			while (iterator.hasNext()) {
				keys.add(iterator.next());
		    }

			for (final String key: keys) {
				// getJSONObject throws if a value is not an object, which ends the scan and
				// returns an empty string.
				JSONObject oneServer = jsonObj.getJSONObject(key);
				if (oneServer.optString("pin", "").equals(serverPin)) {
					return oneServer.optString("password", "");
				}
			}
		}
		catch (final JSONException e) {
			e.printStackTrace();
		}
		return pw;
	}

	public static String getPasswordForServer(final Context context, final Server server) {
		String pw = "";
		// server must be non-null. A null or empty id returns an empty string without reading
		// preferences.
		if (server.id == null || server.id.length() <= 0) {
			return pw;
		}

		final SharedPreferences savedPreferences = context
				.getSharedPreferences("EMIT_STORED_PREFERENCES", Context.MODE_PRIVATE);
		final String serverPasswords = savedPreferences.getString("EmitPasswords", "{}");
		try {
			final JSONObject jsonObj = new JSONObject(serverPasswords);
			if (jsonObj.has(server.id)) {
				return jsonObj.getJSONObject(server.id).optString("password", "");
			}
		} catch (final JSONException e) {
			e.printStackTrace();
		}
		return pw;
	}

	/**
	 * Returns the pin stored for id, or an empty string when there is no entry or the text does
	 * not parse.
	 */
	private static String getPinForServer(final String storedPasswords, final String id) {
		try {
			final JSONObject jsonObj = new JSONObject(storedPasswords);
			if (jsonObj.has(id)) {
				return jsonObj.getJSONObject(id).optString("pin", "");
			}
		} catch (final JSONException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	public static void savePassword(final Context context, final String id, final String password, final String pin) {
		// A null or empty id or password saves nothing.
		if (id == null || id.length() == 0 || password == null || password.length() == 0) {
			return;			
		}
		final SharedPreferences savedPreferences = context
				.getSharedPreferences("EMIT_STORED_PREFERENCES",
						Context.MODE_PRIVATE);
		SharedPreferences.Editor preferencesEditor = savedPreferences.edit();
		final String serverPasswords = savedPreferences.getString("EmitPasswords", "{}");
		
		try {
			// An empty or null pin keeps the pin already stored for this id, so re-saving a
			// password without a pin does not erase it.
			String realPin = pin != null && pin.length() != 0 ? pin : getPinForServer(serverPasswords, id);
			final JSONObject jsonObj = new JSONObject(serverPasswords);
			JSONObject newPasswordJson = new JSONObject();
			newPasswordJson.put("password", password);
			newPasswordJson.put("pin", realPin);
			// Replaces any existing entry for this id.
			jsonObj.put(id, newPasswordJson);
			preferencesEditor.putString("EmitPasswords",
					jsonObj.toString());
			// commit writes the change synchronously on the calling thread.
			preferencesEditor.commit();
		} catch (final JSONException e) {
			e.printStackTrace();
		}
	}

}
