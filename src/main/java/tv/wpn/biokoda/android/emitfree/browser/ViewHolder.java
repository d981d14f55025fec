/*
 * Holds a row's views for reuse. setVisible shows the container or removes it from layout with
 * GONE, and does nothing when no container is set.
 */
package tv.wpn.biokoda.android.emitfree.browser;

import android.view.View;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class ViewHolder {
		public CheckedTextView checkBox;
		public LinearLayout container;
		public TextView label;

		public final void setVisible(boolean isVisible) {
			if (container != null) container.setVisibility(isVisible ? View.VISIBLE : View.GONE);
		}
	}
