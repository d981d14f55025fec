/*
 * Shows each Server in a list for ConnectionActivity as one text row with icons. Row views are
 * reused through a ServerViewHolder stored in each view's tag. The list passed to the constructor
 * is shared with the ArrayAdapter base, and getCount, getItem and getView read it directly, so
 * they reflect its current contents.
 */
package tv.wpn.biokoda.android.emitfree.servers;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import tv.wpn.biokoda.android.emitfree.ConnectionActivity;
import tv.wpn.biokoda.android.emitfree.R;

public final class ServerListAdapter extends ArrayAdapter {
		private final ArrayList servers;
		private final ConnectionActivity activity;

		@SuppressWarnings("unchecked")
        public ServerListAdapter(final ConnectionActivity activity,
		    final ArrayList servers) {
			super(activity, R.layout.server_view_item, servers);
			this.activity = activity;
			this.servers = servers;
		}

		@Override
		public final int getCount() {
			return servers.size();
		}

		@Override
		public final Object getItem(final int position) {
			return servers.get(position);
		}

		@Override
		public final long getItemId(final int position) {
			// The position is used as the id, so an item's id changes when entries before it are
			// inserted or removed.
			return position;
		}

		@Override
		public final View getView(final int position, final View convertView,
		    final ViewGroup parent) {
			View view = convertView;
			ServerViewHolder holder = null;
			// A row is inflated only when no recycled view is supplied. The holder keeps the
			// TextView so that later reuse of the row skips findViewById.
			if (view == null) {
				view = activity.getLayoutInflater().inflate(
					R.layout.server_view_item, null, true);
				holder = new ServerViewHolder();
				holder.label = (TextView)view.findViewById(R.id.serverText);
				view.setTag(holder);
			} else {
				holder = (ServerViewHolder)view.getTag();
			}
			// A position past the end of the list leaves the row's text and icons unchanged.
			if (holder != null && holder.label != null && servers != null &&
				position < servers.size()) {
				holder.label.setText(((Server)servers.get(position)).name);
				// type must be non-null here. PIN entries get the remote-computer icon and all
				// others the plain computer icon, each followed by a right arrow.
				if (((Server)servers.get(position)).type.equals("PIN")) {
					holder.label.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.icon_computer_remote, 0,
						R.drawable.right_arrow, 0);
				} else {
					holder.label.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.icon_computer, 0,
						R.drawable.right_arrow, 0);
				}
			}
			return view;
		}
	}
