/*
 * Asks the media server, off the UI thread, whether a video holds embedded subtitles, then either
 * starts the stream or hands off to SubtitleLoadTask. execute needs a String array holding a base
 * URL and the file's server path. The path given to the constructor is the one passed on to
 * SubtitleLoadTask. An empty reply, bad JSON or a false "subs" flag all fall back to launchStream
 * with the locally found subtitle path and encoding.
 */
package tv.wpn.biokoda.android.emitfree;

import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;

import tv.wpn.biokoda.android.emitfree.browser.EmitVideoFile;
import tv.wpn.biokoda.android.emitfree.util.HttpUtil;
import tv.wpn.biokoda.android.emitfree.util.SecureHttpUtil;

final class MkvSubtitleCheckTask extends AsyncTask {
    final BrowseActivity activity;
    private final EmitVideoFile file;
    private final boolean externalPlayer;
    private final String path;

    MkvSubtitleCheckTask(BrowseActivity activity, EmitVideoFile file, boolean externalPlayer, String path) {
        this.activity = activity;
        this.file = file;
        this.externalPlayer = externalPlayer;
        this.path = path;
    }

    @Override
    protected final Object doInBackground(Object... params) {
        String[] args = (String[]) params;
        String baseUrl = args[0];
        String localPath = args[1];
        String response;
        // The encrypted route sends the path under /mkvsubhas/ through SecureHttpUtil with the app
        // key. The plain route appends the path to baseUrl, so baseUrl must already hold
        // everything that comes before the path.
        if (this.activity.getEmitApp().secureConnection && this.activity.getEmitApp().secureSupported && this.activity.getEmitApp().key != null) {
            response = SecureHttpUtil.secureGet(baseUrl, "/mkvsubhas/" + localPath, this.activity.getEmitApp().key, 5, false);
        } else {
            // The one-argument URLEncoder.encode uses the platform default charset and also
            // escapes slashes, so "a/b c" becomes "a%2Fb+c".
            response = HttpUtil.getHttp(baseUrl + URLEncoder.encode(localPath));
        }

        return response;
    }

    @Override
    protected final void onPostExecute(Object response) {
        String resultString = (String) response;
        super.onPostExecute(resultString);
        if (resultString == null || resultString.length() == 0) {
            this.activity.launchStream(this.file.getPath(), this.activity.findSubtitlePath(this.file), this.file.getSubtitleEncoding(BrowseActivity.instance), false, this.externalPlayer);
        } else {
            JSONObject json;
            boolean found = false;
            try {
                json = new JSONObject(resultString);
                if (json.has("subs")) {
                    // A missing key, or a value that getBoolean rejects, leaves found false; the
                    // exception is only printed.
                    found = json.getBoolean("subs");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (found) {
                String baseUrl;
                if (this.activity.getEmitApp().secureConnection && this.activity.getEmitApp().secureSupported && this.activity.getEmitApp().key != null) {
                    String securePath = String.format("/c/%s/", this.activity.getEmitApp().deviceId);
                    baseUrl = "http://" + this.activity.server.ip + ":" + this.activity.server.port + securePath;
                } else {
                    baseUrl = "http://" + this.activity.server.ip + ":" + this.activity.server.port + "/mkvsub/";
                }

                new SubtitleLoadTask(this, this.file, this.externalPlayer).execute(new String[] { baseUrl, this.path });
            } else {
                this.activity.launchStream(this.file.getPath(), this.activity.findSubtitlePath(this.file), this.file.getSubtitleEncoding(BrowseActivity.instance), false, this.externalPlayer);
            }
        }
    }
}
