package tv.wpn.biokoda.android.emitfree;

import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import tv.wpn.biokoda.android.emitfree.browser.EmitVideoFile;
import tv.wpn.biokoda.android.emitfree.util.HttpUtil;
import tv.wpn.biokoda.android.emitfree.util.SecureHttpUtil;

final class MkvSubtitleCheckTask extends AsyncTask {
    final BrowseActivity activity;
    private final EmitVideoFile file;
    private final boolean autoPlay;
    private final String path;

    MkvSubtitleCheckTask(BrowseActivity activity, EmitVideoFile file, boolean autoPlay, String path) {
        this.activity = activity;
        this.file = file;
        this.autoPlay = autoPlay;
        this.path = path;
    }

    @Override
    protected final Object doInBackground(Object... params) {
        String[] args = (String[]) params;
        String baseUrl = args[0];
        String localPath = args[1];
        String response;
        if (this.activity.getApp().encryptionEnabled && this.activity.getApp().encryptionSupported && this.activity.getApp().encryptionKey != null) {
            new SecureHttpUtil();
            response = SecureHttpUtil.secureGet(baseUrl, "/mkvsubhas/" + localPath, this.activity.getApp().encryptionKey, 5, false);
        } else {
            new HttpUtil();
            response = HttpUtil.getHttp(String.valueOf(baseUrl) + localPath);
        }

        return response;
    }

    @Override
    protected final void onPostExecute(Object response) {
        String resultString = (String) response;
        super.onPostExecute(resultString);
        if (resultString == null || resultString.length() == 0) {
            this.activity.launchPlayer(this.file.getPath(), BrowseActivity.access$400(this.activity, this.file), this.file.getSubtitleEncoding(BrowseActivity.instance), false, this.autoPlay);
        } else {
            JSONObject json;
            boolean found = false;
            try {
                json = new JSONObject(resultString);
                if (json.has("subs")) {
                    found = json.getBoolean("subs");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (found) {
                String baseUrl;
                if (this.activity.getApp().encryptionEnabled && this.activity.getApp().encryptionSupported && this.activity.getApp().encryptionKey != null) {
                    String format = String.format("/c/%s/", this.activity.getApp().sessionId);
                    baseUrl = this.activity.server.host;
                    baseUrl = "http://" + baseUrl + ":" + this.activity.server.port + format;
                } else {
                    baseUrl = this.activity.server.host;
                    baseUrl = "http://" + baseUrl + ":" + this.activity.server.port + "/mkvsub/";
                }

                new MkvSubtitleFetchTask(this, this.file, this.autoPlay).execute(baseUrl, this.path);
            } else {
                this.activity.launchPlayer(this.file.getPath(), BrowseActivity.access$400(this.activity, this.file), this.file.getSubtitleEncoding(BrowseActivity.instance), false, this.autoPlay);
            }
        }
    }
}
