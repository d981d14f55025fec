/*
 * Builds an SrtParser for the video player from one of four subtitle sources, then asks the UI
 * thread to show it. When useSubtitleInString is set, the subtitle field is the SRT text itself.
 * Otherwise a value not starting with "http" is a local file. An http value is fetched through
 * SecureHttpUtil with the app key when useSecureSubtitle is set, and through HttpUtil otherwise.
 * An IOException or SubtitleFormatException is printed and ends the run before showSubtitleTask is
 * posted.
 */
package tv.wpn.biokoda.android.emitfree;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import tv.wpn.biokoda.android.emitfree.subtitle.SrtParser;
import tv.wpn.biokoda.android.emitfree.subtitle.SubtitleFormatException;
import tv.wpn.biokoda.android.emitfree.util.HttpUtil;
import tv.wpn.biokoda.android.emitfree.util.SecureHttpUtil;

final class PlayerSubtitleLoader implements Runnable {
    private PlayerVideoActivity activity;
    private final Emit emit;

    PlayerSubtitleLoader(PlayerVideoActivity activity, Emit emit) {
        this.activity = activity;
        this.emit = emit;
    }

    @Override
    public final void run() {
        try {
            if (this.activity.useSubtitleInString) {
                this.activity.subtitleParser = new SrtParser(this.activity.subtitle);
            } else {
                // The prefix test also sends https addresses to the network branches.
                if (!this.activity.subtitle.startsWith("http")) {
                    String subtitle = this.activity.subtitle;
                    String encoding = this.activity.encoding;
                    StringBuffer buffer = new StringBuffer(1000);
                    FileInputStream input = new FileInputStream(subtitle);
                    try {
                        // The file is decoded with the activity's encoding name. An unknown name
                        // throws UnsupportedEncodingException, which is an IOException and is
                        // handled below.
                        BufferedReader reader = new BufferedReader(
                                new InputStreamReader(input, encoding));
                        char[] buf = new char[1024];
                        while (true) {
                            int numRead = reader.read(buf);
                            if (numRead == -1) {
                                break;
                            } else {
                                String readData = String.valueOf(buf, 0, numRead);
                                buffer.append(readData);
                                buf = new char[1024];
                            }
                        }
                    } finally {
                        // The finally block closes the underlying stream, releasing the file even
                        // when decoding fails part way.
                        input.close();
                    }
                    this.activity.subtitleParser = new SrtParser(buffer.toString());
                } else if (this.activity.useSecureSubtitle) {
                    String subtitle = this.activity.subtitle;
                    String encoding = this.activity.encoding;
                    String secureSubtitle = this.activity.secureSubtitle;
                    byte[] key = this.emit.key;
                    String subtitleContent = SecureHttpUtil.secureGetEncoded(subtitle, secureSubtitle, key, 5, false, encoding);
                    this.activity.subtitleParser = new SrtParser(subtitleContent);
                } else {
                    String subtitle = this.activity.subtitle;
                    String encoding = this.activity.encoding;
                    String subtitleFile = HttpUtil.getHttpEncoded(subtitle, encoding);
                    this.activity.subtitleParser = new SrtParser(subtitleFile);
                }
            }
            // Posted only after subtitleParser is set. runOnUiThread runs it at once when already
            // on the UI thread and queues it otherwise.
            this.activity.runOnUiThread(this.activity.showSubtitleTask);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SubtitleFormatException e) {
            e.printStackTrace();
        }
    }
}
