/*
 * Holds the label TextView of one download list row.
 */
package tv.wpn.biokoda.android.emitfree.download;

import android.widget.TextView;

final class DownloadItemHolder {

	public TextView label;

}
