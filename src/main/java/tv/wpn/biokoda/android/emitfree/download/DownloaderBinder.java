/*
 * Holds a DownloaderService and hands it back through getService, so a bound client can call the
 * service directly.
 */
package tv.wpn.biokoda.android.emitfree.download;

import android.os.Binder;

public final class DownloaderBinder extends Binder {
	private DownloaderService service;
	
	public DownloaderBinder(DownloaderService service) {
		this.service = service;
	}
	
	public final DownloaderService getService(){
		return service;
	}
}
