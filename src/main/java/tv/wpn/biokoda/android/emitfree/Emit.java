package tv.wpn.biokoda.android.emitfree;

import android.app.Application;

import tv.wpn.biokoda.android.emitfree.servers.Server;

/**
 * Application state shared by the screens: the server in use, the secure channel and the
 * features the server's version allows (set by NavigationController.applyFeatures).
 */
public class Emit extends Application {
	public Server currentServer;
	/** RC4 key of the secure channel, issued when pairing with a PIN server. */
	public byte[] key;
	/** The id in /c/<id>/ URLs of the secure channel. */
	public String deviceId;
	public boolean secureConnection;
	public boolean secureSupported;
	public int serverVersion;
	public boolean jsonSupported;
	public boolean cacheSupported;
	public boolean encodeSupported;
	public boolean subtitleSupported;
	public boolean downloadSupported;
	public boolean allowWakeLock;
	public boolean allowShadowCopy;
	public boolean hlsEnabled = true;
	public boolean useHlsPlaylist = true;
	public boolean disableBackgroundSync;
	public String pathSeparator = "/";
}
