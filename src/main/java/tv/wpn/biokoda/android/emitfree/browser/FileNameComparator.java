/*
 * Orders files by name, ignoring case, so "b.mp4" sorts after "A.mp4". Any argument that is not an
 * EmitFile causes a ClassCastException.
 */
package tv.wpn.biokoda.android.emitfree.browser;

import java.util.Comparator;

final class FileNameComparator implements Comparator {

	private DirListingTask task;

	FileNameComparator(DirListingTask task) {
		this.task = task;
	}

	@Override
	public final int compare(Object anObj1, Object anObj2) {
		EmitFile file1 = (EmitFile) anObj1;
		EmitFile file2 = (EmitFile) anObj2;

		return file1.getName().compareToIgnoreCase(file2.getName());
	}
}
