/*
 * Feeds the groups list from a list held by reference and numbers each group's position in
 * setItems. getView fills a row from its group and reads the group's template count from the DAO
 * each time a row is bound. It also wires the edit button, which opens AddGroupActivity, and the
 * move button, which writes the group into static fields of ListGroupsActivity and sends an
 * app-only broadcast. The row of the group selected to move is highlighted.
 */
package com.belrorio.texttemplates.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrorio.texttemplates.AddGroupActivity;
import com.belrorio.texttemplates.ListGroupsActivity;
import com.belrorio.texttemplates.R;
import com.belrorio.texttemplates.dao.GroupDAO;
import com.belrorio.texttemplates.model.Group;
import com.belrorio.texttemplates.util.Globals;

import java.util.List;

/**
 * Rows of the groups list: colour, name, description and template count, an edit button and,
 * while sorting, a move button.
 */
public class ListGroupsAdapter extends BaseAdapter {

	private final Context mContext;
	private final GroupDAO mGroupDao;
	/**
	 * The list is kept as passed, not copied, and setItems writes positions into the caller's
	 * Group objects.
	 */
	private List<Group> mItems;

	public ListGroupsAdapter(Context context, List<Group> items, GroupDAO groupDao) {
		mContext = context;
		mGroupDao = groupDao;
		setItems(items);
	}

	/**
	 * Each group's position is its place in this list, as sortItems reads it.
	 */
	public void setItems(List<Group> items) {
		mItems = items;
		// For example, three groups get positions 0, 1 and 2; an empty list sets none.
		for (int i = 0; i < mItems.size(); i++) {
			mItems.get(i).setPosition(i);
		}
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Group getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are the groups' database ids.
		return mItems.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is refilled in full, including listeners, visibility and background, so
		// nothing from its previous group remains.
		View row = convertView != null ? convertView
				: LayoutInflater.from(mContext).inflate(R.layout.list_item_group, parent, false);
		final Group group = mItems.get(position);
		// The count is queried every time the row is bound and kept on the group.
		group.setNoTemplates(mGroupDao.getTemplatesCount(group));

		((ImageView) row.findViewById(R.id.vColor)).setImageResource(mContext.getResources()
				.getIdentifier(group.getColor() + "_700_square_drawable", "drawable", mContext.getPackageName()));
		((TextView) row.findViewById(R.id.tName)).setText(group.getName());
		TextView tDescription = row.findViewById(R.id.tDescription);
		tDescription.setText(group.getDescription());
		// A null or empty description hides the line rather than leaving a blank gap.
		tDescription.setVisibility(Globals.isValidValue(group.getDescription()) ? View.VISIBLE : View.GONE);
		((TextView) row.findViewById(R.id.tCount)).setText(String.valueOf(group.getNoTemplates()));

		row.findViewById(R.id.bEdit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Bundle extras = new Bundle();
				extras.putSerializable(ListGroupsActivity.EXTRA_GROUP, group);
				extras.putInt(ListGroupsActivity.EXTRA_LIST_SIZE, mItems.size());
				// Along with the group, the edit screen receives the current list size and the
				// next index that ListGroupsActivity computes from this list.
				extras.putLong(ListGroupsActivity.EXTRA_LIST_INDEX, ListGroupsActivity.getNextListIndex(mItems));
				// setFlags replaces any other flags on the intent, so CLEAR_TOP is the only flag
				// the intent carries.
				Globals.startGenericActivity(mContext, extras, Intent.FLAG_ACTIVITY_CLEAR_TOP, AddGroupActivity.class);
			}
		});

		// While sorting, the first tapped row is the group to move, the next one its new place.
		Button bMove = row.findViewById(R.id.bMove);
		// The move button is shown only while ListGroupsActivity.sortingContext is on.
		bMove.setVisibility(ListGroupsActivity.sortingContext ? View.VISIBLE : View.GONE);
		bMove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String action;
				if (ListGroupsActivity.groupToMove == null) {
					ListGroupsActivity.groupToMove = group;
					action = "com.belrorio.texttemplates.GROUP_TO_MOVE_SELECTED";
				} else {
					ListGroupsActivity.groupToReorder = group;
					action = "com.belrorio.texttemplates.GROUPS_SORTING_CHANGED";
				}
				// setPackage limits the broadcast to this app. The action tells the receiver
				// whether a group was selected or a target was chosen.
				mContext.sendBroadcast(new Intent(action).setPackage(mContext.getPackageName()));
			}
		});
		// The comparison is by id, so a row is highlighted even when the list holds a different
		// object for the selected group.
		boolean toMove = ListGroupsActivity.groupToMove != null && ListGroupsActivity.groupToMove.getId() == group.getId();
		row.setBackgroundResource(toMove ? R.color.row_selected : android.R.color.transparent);
		return row;
	}
}
