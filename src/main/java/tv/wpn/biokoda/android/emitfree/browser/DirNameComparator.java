/*
 * Orders directories alphabetically by name, ignoring case. Any argument that is not an EmitDir
 * causes a ClassCastException.
 */
package tv.wpn.biokoda.android.emitfree.browser;

import java.util.Comparator;

final class DirNameComparator implements Comparator {
	private DirListingTask task;

	DirNameComparator(DirListingTask task) {
		this.task = task;
	}

	@Override
	public final int compare(Object anObj1, Object anObj2) {
		EmitDir dir1 = (EmitDir) anObj1;
		EmitDir dir2 = (EmitDir) anObj2;

		return dir1.getName().compareToIgnoreCase(dir2.getName());
	}
}
