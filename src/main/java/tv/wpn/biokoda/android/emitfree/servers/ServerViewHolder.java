/*
 * Caches a server row's label TextView so that a recycled row does not need to look it up again.
 */
package tv.wpn.biokoda.android.emitfree.servers;

import android.widget.TextView;

final class ServerViewHolder {
    public TextView label;
}
