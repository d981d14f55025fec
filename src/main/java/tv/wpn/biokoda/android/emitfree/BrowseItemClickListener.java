/*
 * Handles taps on rows of the browse list. In multiple-choice mode a tap only toggles the row's
 * check mark. Otherwise the tapped item's runtime type picks the action, tested in a fixed order:
 * iTunes file, subtitle, encoder output, video, audio, downloaded folder, encoded folder, then any
 * other folder. Playback and navigation are left to BrowseActivity, and the left-edge test reads
 * the touchX that BrowseTouchListener records.
 */
package tv.wpn.biokoda.android.emitfree;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import tv.wpn.biokoda.android.emitfree.browser.EmitAudioFile;
import tv.wpn.biokoda.android.emitfree.browser.EmitDir;
import tv.wpn.biokoda.android.emitfree.browser.EmitDownloadedDir;
import tv.wpn.biokoda.android.emitfree.browser.EmitEncodeFile;
import tv.wpn.biokoda.android.emitfree.browser.EmitEncodedDir;
import tv.wpn.biokoda.android.emitfree.browser.EmitItunesFile;
import tv.wpn.biokoda.android.emitfree.browser.EmitSubtitleFile;
import tv.wpn.biokoda.android.emitfree.browser.EmitVideoFile;

final class BrowseItemClickListener implements AdapterView.OnItemClickListener {
    private BrowseActivity activity;

    BrowseItemClickListener(BrowseActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        // This is checked before the item is read, so in multiple-choice mode a tap never plays or
        // opens anything.
        if (this.activity.listView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
            this.activity.browserAdapter.toggleChecked(position);
        } else {
            // An item that matches none of the types below is ignored.
            Object listItem = parent.getAdapter().getItem(position);
            if (listItem instanceof EmitItunesFile) {
                EmitItunesFile file = (EmitItunesFile) listItem;
                this.activity.playItunesFile(file);
            } else if (listItem instanceof EmitSubtitleFile) {
                EmitSubtitleFile file = (EmitSubtitleFile) listItem;
                String videoPath = this.activity.findVideoForSubtitle(file);
                // A null or empty path means no video was matched, and the tap does nothing. The
                // empty third argument sits where other calls pass the subtitle encoding.
                if (videoPath != null && videoPath.length() > 0) {
                    this.activity.playFile(videoPath, file.getPath(), "");
                }
            } else if (listItem instanceof EmitEncodeFile) {
                EmitEncodeFile file = (EmitEncodeFile) listItem;
                // Only encoder output whose state is exactly "finished" is played, through
                // playFileInPlayer. Any other state, including null, makes the tap do nothing.
                if ("finished".equals(file.getState())) {
                    this.activity.playFileInPlayer(file.getPath(), this.activity.findSubtitlePath(file), file.getSubtitleEncoding(BrowseActivity.instance));
                }
            } else if (listItem instanceof EmitVideoFile) {
                EmitVideoFile file = (EmitVideoFile) listItem;
                EmitSubtitleFile subtitle = this.activity.findSubtitleFor(file);

                // A tap near the left edge expands the item instead of playing it
                if (this.activity.touchX < 60) {
                    file.setSubtitle(subtitle);
                    file.toggleExpanded();
                    this.activity.browserAdapter.notifyDataSetChanged();
                } else {
                    // Plays at once when the desktop app lacks subtitle support or the file is not
                    // encoded. Only encoded files on a supporting server reach the mkv_subtitle
                    // setting.
                    if (!this.activity.getEmitApp().subtitleSupported || !file.getEncoded()) {
                        this.activity.playFile(file.getPath(), this.activity.findSubtitlePath(file), file.getSubtitleEncoding(BrowseActivity.instance));
                    } else {
                        this.activity.prefs = this.activity.getPrefs();
                        // Preferences are re-read first so that a recent change is honoured. With
                        // the flag unset (default false), playback is the same as above.
                        if (!this.activity.prefs.getBoolean("mkv_subtitle", false)) {
                            this.activity.playFile(file.getPath(), this.activity.findSubtitlePath(file), file.getSubtitleEncoding(BrowseActivity.instance));
                        } else {
                            this.activity.loadSubtitlesFor(file);
                        }
                    }
                }
            } else if (listItem instanceof EmitAudioFile) {
                EmitAudioFile file = (EmitAudioFile) listItem;
                this.activity.playAudioFile(file.getPath());
            } else if (listItem instanceof EmitDownloadedDir) {
                // The downloaded and encoded folders open only when the desktop app reports
                // support; otherwise a short toast asks the user to update.
                if (!this.activity.getEmitApp().downloadSupported) {
                    Toast.makeText(BrowseActivity.instance, "Please update your Emit desktop application!", Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent();
                    intent.setClass(this.activity, DownloadedActivity.class);
                    this.activity.startActivity(intent);
                }
            } else if (listItem instanceof EmitEncodedDir) {
                if (!this.activity.getEmitApp().encodeSupported) {
                    Toast.makeText(BrowseActivity.instance, "Please update your Emit desktop application!", Toast.LENGTH_SHORT).show();
                } else {
                    EmitDir dir = (EmitDir) listItem;
                    this.activity.navigateTo(dir, true);
                }
            } else if (listItem instanceof EmitDir) {
                EmitDir dir = (EmitDir) listItem;
                this.activity.navigateTo(dir, true);
            }
        }
    }
}
