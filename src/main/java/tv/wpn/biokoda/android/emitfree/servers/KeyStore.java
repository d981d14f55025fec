/*
 * Keeps key and pin pairs, one per id, as a single JSON string under "EmitKeys" in the private
 * "EMIT_STORED_PREFERENCES" store. saveKey merges an entry {"key","pin"} into that object, and
 * both getKey overloads parse it back and read the "key" field. For example, saveKey(ctx, "abc",
 * "k1", "1234") leaves {"abc":{"key":"k1","pin":"1234"}}, and getKey(ctx, "abc") then returns
 * "k1".
 */
package tv.wpn.biokoda.android.emitfree.servers;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public final class KeyStore
{
    /**
     * Returns stored key.
     */
    public static String getKey(final Context context, final String id)
    {
        // The empty string is returned for a null or empty id, an unknown id, or stored JSON that
        // fails to parse.
        String key = "";

        if ((id != null) && (id.length() > 0))
        {
            SharedPreferences prefs = context.getSharedPreferences("EMIT_STORED_PREFERENCES", Context.MODE_PRIVATE);
            String json = prefs.getString("EmitKeys", "{}");

            try
            {
                JSONObject keys = new JSONObject(json);

                if (keys.has(id))
                {
                    // getJSONObject throws if the entry is not an object, and the catch below
                    // turns that into the empty result.
                    key = keys.getJSONObject(id).optString("key", "");
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        return key;
    }

    /**
     * Returns stored key.
     */
    public static String getKey(final Context context, final Server server)
    {
        String key = "";

        // Same lookup as the String overload, keyed by server.id; server itself must not be null.
        if ((server.id != null) && (server.id.length() > 0))
        {
            SharedPreferences prefs = context.getSharedPreferences("EMIT_STORED_PREFERENCES", Context.MODE_PRIVATE);
            String json = prefs.getString("EmitKeys", "{}");

            try
            {
                JSONObject keys = new JSONObject(json);

                if (keys.has(server.id))
                {
                    key = keys.getJSONObject(server.id).optString("key", "");
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        return key;
    }

    /**
     * Save key to shared prefs.
     */
    public static void saveKey(final Context context, final String id, final String key, final String pin)
    {
        // Any null or empty argument makes the call do nothing, and no error is reported.
        if ((id != null) && (id.length() != 0) && (key != null) && (key.length() != 0) && (pin != null)
                && (pin.length() != 0))
        {
            SharedPreferences prefs = context.getSharedPreferences("EMIT_STORED_PREFERENCES", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            String json = prefs.getString("EmitKeys", "{}");

            try
            {
                JSONObject keys = new JSONObject(json);
                JSONObject keySettings = new JSONObject();

                keySettings.put("key", key);
                keySettings.put("pin", pin);
                // put replaces an existing entry for the same id, so saving again overwrites both
                // key and pin while other ids stay untouched.
                keys.put(id, keySettings);

                editor.putString("EmitKeys", keys.toString());
                // commit writes synchronously, so a getKey right after sees the new entry.
                editor.commit();
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }
}
