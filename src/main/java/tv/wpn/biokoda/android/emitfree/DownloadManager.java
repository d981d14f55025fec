package tv.wpn.biokoda.android.emitfree;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.widget.Toast;

import java.util.ArrayList;

import tv.wpn.biokoda.android.emitfree.browser.EmitAudioFile;
import tv.wpn.biokoda.android.emitfree.browser.EmitEncodeFile;
import tv.wpn.biokoda.android.emitfree.browser.EmitFile;
import tv.wpn.biokoda.android.emitfree.browser.EmitItunesFile;
import tv.wpn.biokoda.android.emitfree.browser.EmitSubtitleFile;
import tv.wpn.biokoda.android.emitfree.browser.EmitVideoFile;
import tv.wpn.biokoda.android.emitfree.download.DownloaderService;
import tv.wpn.biokoda.android.emitfree.download.EmitDownloadFile;
import tv.wpn.biokoda.android.emitfree.util.HexCodec;
import tv.wpn.biokoda.android.emitfree.util.SecureHttpUtil;

public final class DownloadManager {
    private static DownloadManager instance = null;
    private final Character[] invalidChars = new Character[]{'/', '\n', '\r', '\t', '\u0000', '\f', '`', '?', '*', '\\', '<', '>', '|', '\"', ':'};
    private Emit app = null;
    private Context context;
    DownloaderService service = null;
    private boolean bound = false;
    volatile boolean serviceReady = false;
    boolean hasPending = false;
    ArrayList pendingFiles = null;
    EmitFile pendingFile = null;
    private ServiceConnection serviceConnection = new DownloaderServiceConnection(this);

    public DownloadManager(Context context) {
        this.context = context;
        this.app = (Emit) context.getApplicationContext();
        instance = this;
        if (!this.bound) {
            this.context.bindService(new Intent(this.context, DownloaderService.class), this.serviceConnection, Context.BIND_AUTO_CREATE);
            this.bound = true;
        }
    }

    private static String stripExtension(String file) {
        if (!file.contains(".")) {
            return file;
        } else {
            int idx = file.lastIndexOf(".");
            int length = file.length();
            if (length - idx <= 5)
                file = file.substring(0, idx);
        }

        return file;
    }

    private String buildUrl(String baseUrl, String file) {
        String url;
        if (this.app.secureConnection && this.app.secureSupported && this.app.key != null) {
            // On encrypted connections the file path travels hex-encoded inside the URL
            String encrypted = HexCodec.toHex(SecureHttpUtil.rc4Encrypt(file, this.app.key));
            url = baseUrl + String.format("/c/%s/", this.app.deviceId) + encrypted;
        } else {
            url = baseUrl + Uri.encode(file, "/");
        }
        return url;
    }

    private String sanitizeFileName(String name) {
        String result = name;
        if (name.length() > 255) {
            result = name.substring(0, 254);
        }

        for (Character c : invalidChars) {
            if (result.contains(c.toString())) {
                result = result.replace(c.charValue(), '_');
            }
        }

        return result;
    }

    private EmitDownloadFile toDownloadFile(EmitFile file) {
        EmitDownloadFile downloadFile = new EmitDownloadFile("", "", "", "", "", 0L, 0L, "", false, false, -1, false);

        if (file instanceof EmitItunesFile) {
            String downloadUrl = buildUrl("http://" + this.app.currentServer.ip + ":" + this.app.currentServer.port, "/file" + file.getPath());
            downloadFile.setUrl(downloadUrl);
            downloadFile.setTitle(sanitizeFileName(file.getName()));
            downloadFile.setExtension(".mp3");
            EmitItunesFile musicFile = (EmitItunesFile) file;
            String path = "/Emit/Music/" + sanitizeFileName(musicFile.getArtist()) + this.app.pathSeparator + sanitizeFileName(musicFile.getAlbum()) + this.app.pathSeparator;
            downloadFile.setDirectory(path);
        } else if (file instanceof EmitEncodeFile) {
            String downloadUrl = buildUrl("http://" + this.app.currentServer.ip + ":" + this.app.currentServer.port, "/file/" + file.getPath());
            downloadFile.setUrl(downloadUrl);
            // Encoder output "Film.emit.mp4" loses its whole ".emit.mp4" before ".emit" is added.
            downloadFile.setTitle(sanitizeFileName(stripExtension(file.getName()).replaceAll("\\.emit$", "")));
            downloadFile.markDone(true);
            downloadFile.setExtension(".emit");
            downloadFile.setDirectory("/Emit/Video/");
        } else if (file instanceof EmitSubtitleFile) {
            String downloadUrl = buildUrl("http://" + this.app.currentServer.ip + ":" + this.app.currentServer.port, "/file/" + file.getPath());
            downloadFile.setUrl(downloadUrl);
            downloadFile.setTitle(sanitizeFileName(stripExtension(file.getName())));
            downloadFile.setExtension(".srt");
            downloadFile.setDirectory("/Emit/Video/");
            downloadFile.markDone(true);
        } else if (file instanceof EmitAudioFile) {
            String downloadUrl = buildUrl("http://" + this.app.currentServer.ip + ":" + this.app.currentServer.port, "/file/" + file.getPath());
            downloadFile.setUrl(downloadUrl);
            downloadFile.setTitle(sanitizeFileName(stripExtension(file.getName())));

            String fileName = file.getName();
            String extension = "";
            if (fileName.contains(".")) {
                int idx = fileName.lastIndexOf(".");
                int length = fileName.length();
                if (length - idx <= 5) {
                    extension = fileName.substring(idx, length);
                }
            }
            downloadFile.setExtension(extension);
            downloadFile.setDirectory("/Emit/Music/");
        } else if (file instanceof EmitVideoFile) {
            String downloadUrl = buildUrl("http://" + this.app.currentServer.ip + ":" + this.app.currentServer.port, "/file/" + file.getPath());
            downloadFile.setUrl(downloadUrl);
            downloadFile.setTitle(sanitizeFileName(stripExtension(file.getName())));
            downloadFile.markDone(true);
            downloadFile.setExtension(".emit");
            downloadFile.setDirectory("/Emit/Video/");
        }

        return downloadFile;
    }

    private void showBusyError() {
        Toast.makeText(this.context, "Could not start downloading. Please retry!", Toast.LENGTH_SHORT).show();
    }

    public final void unbindDownloader() {
        if (this.bound) {
            this.context.unbindService(this.serviceConnection);
            this.bound = false;
        }
    }

    public final void queueFiles(ArrayList files) {
        if (this.serviceReady) {
            ArrayList downloadFiles = new ArrayList(files.size());
            for (EmitFile emitFile : (ArrayList<EmitFile>) files) {
                downloadFiles.add(toDownloadFile(emitFile));
            }
            this.service.enqueueAll(downloadFiles);
        } else if (this.hasPending) {
            showBusyError();
        } else {
            this.hasPending = true;
            this.pendingFiles = files;
        }
    }

    public final void queueFile(EmitFile file) {
        if (!this.serviceReady) {
            if (this.hasPending) {
                showBusyError();
            } else {
                this.hasPending = true;
                this.pendingFile = file;
            }
        } else {
            EmitDownloadFile downloadFile = toDownloadFile(file);
            service.enqueueFile(downloadFile);

        }
    }
}
