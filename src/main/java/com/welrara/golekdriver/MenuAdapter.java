/*
 * Adapts a list of MenuItem groups for an ExpandableListView: each group row is a plain TextView
 * with the item's name, and each child row shows a Record's title beside a drawable found by the
 * Record's icon name. Group ids are positions, while child ids are the Records' own ids, which
 * hasStableIds declares stable.
 */
package com.welrara.golekdriver;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Side menu adapter: one group per MenuItem, whose entries are the rows. A row shows the drawable
 * named by its entry and its title; its child id is the entry's id.
 */
final class MenuAdapter extends BaseExpandableListAdapter {
	private final Context context;
	private final List<MenuItem> items;

	MenuAdapter(Context context, List<MenuItem> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getGroupCount() {
		return items.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return items.get(groupPosition).entries.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return items.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return items.get(groupPosition).entries.get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Returning the Record id rather than the position keeps an entry's id unchanged if the
		// list is reordered.
		return items.get(groupPosition).entries.get(childPosition).id;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// convertView is reused only when it is a TextView; any other recycled view is replaced.
		TextView groupView = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
		groupView.setText(items.get(groupPosition).name);
		return groupView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		TextView childView = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
		Record entry = items.get(groupPosition).entries.get(childPosition);
		// getIdentifier returns 0 when no drawable has that name, and a 0 resource below leaves
		// the row without an icon.
		int icon = context.getResources().getIdentifier(entry.icon, "drawable", context.getPackageName());
		childView.setText(entry.title);
		childView.setGravity(Gravity.CENTER_VERTICAL);
		// Padding is in raw pixels, not dp.
		childView.setPadding(24, 16, 24, 16);
		childView.setCompoundDrawablePadding(24);
		childView.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
		return childView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
