/*
 * Keeps a list of EmitDirCache entries keyed by path. Each lookup walks the list to read or
 * replace the name stored for a path.
 */
package tv.wpn.biokoda.android.emitfree.browser;

import java.util.ArrayList;
import java.util.Iterator;

public final class DirCacheList {
	private ArrayList entries = null;
	
	public DirCacheList()	{
		entries = new ArrayList();
	}
	
	/**
	 * Returns the index of the entry whose path equals key, -1 if none, or -2 when setEntries has
	 * left the list null.
	 */
	private int indexOfKey(String key) {
		if (entries != null)
		{
			int loc = 0;

			Iterator i = this.entries.iterator();
			EmitDirCache entry;
			while (i.hasNext()) {
				entry = (EmitDirCache) i.next();
				if (entry.getPath().equals(key)) { return loc; }
				
				loc++;
			}
			
			return -1;
		}
		
		return -2;
	}
	
	public final String getValue(String key) {
		int index = indexOfKey(key);
		// A missing key (-1) and a null list (-2) both give the empty string, because index < 0
		// short-circuits before the list is touched.
		return (index < 0 || index >= entries.size()) ? "" : ((EmitDirCache) this.entries.get(index)).getName();
	}
	
	public final ArrayList getEntries() { return this.entries; }
	
	public final void putEntry(String key, String value) {
		int index = indexOfKey(key);
		// An existing path is replaced where it stands, so order is kept, and a new path is
		// appended. When setEntries has left the list null (-2), nothing is stored.
		if (index >= 0) {
			entries.set(index, new EmitDirCache(key, value));
		} else if (index == -1) {
			entries.add(new EmitDirCache(key, value));
		}
	}
	
	public final void setEntries(ArrayList entries) { this.entries = entries; }
}
