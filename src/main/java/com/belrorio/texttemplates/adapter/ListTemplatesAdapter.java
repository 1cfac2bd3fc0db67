/*
 * Feeds a group's template list from a list held by reference and numbers each template's position
 * in setItems. getView fills a row from its template and wires three buttons. The favourite button
 * flips the stored favourite value through the DAO and broadcasts the row position with the new
 * value. The edit button opens AddTemplateActivity with the template, its group's id, name and
 * colour, the list size and the next index. The move button writes the template into static fields
 * of ListTemplatesActivity and broadcasts which sorting step happened.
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

import com.belrorio.texttemplates.AddTemplateActivity;
import com.belrorio.texttemplates.ListTemplatesActivity;
import com.belrorio.texttemplates.R;
import com.belrorio.texttemplates.dao.DBHelper;
import com.belrorio.texttemplates.dao.TemplateDAO;
import com.belrorio.texttemplates.model.Template;
import com.belrorio.texttemplates.util.Globals;

import java.util.List;

/**
 * Rows of a group's templates: colour, name and text, a favourite toggle, an edit button and,
 * while sorting, a move button.
 */
public class ListTemplatesAdapter extends BaseAdapter {

	private final Context mContext;
	private final TemplateDAO mTemplateDao;
	/**
	 * The list is kept as passed, not copied, and setItems writes positions into the caller's
	 * Template objects.
	 */
	private List<Template> mItems;

	public ListTemplatesAdapter(Context context, List<Template> items, TemplateDAO templateDao) {
		mContext = context;
		mTemplateDao = templateDao;
		setItems(items);
	}

	/**
	 * Each template's position is its place in this list, as sortItems reads it.
	 */
	public void setItems(List<Template> items) {
		mItems = items;
		for (int i = 0; i < mItems.size(); i++) {
			// For example, four templates get positions 0 to 3; an empty list sets none.
			mItems.get(i).setPosition(i);
		}
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Template getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are the templates' database ids.
		return mItems.get(position).getId();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A recycled row is refilled in full, including texts, listeners, visibility and
		// background, so nothing from its previous template remains.
		View row = convertView != null ? convertView
				: LayoutInflater.from(mContext).inflate(R.layout.list_item_template, parent, false);
		final Template template = mItems.get(position);

		((ImageView) row.findViewById(R.id.vColor)).setImageResource(mContext.getResources()
				.getIdentifier(template.getColor() + "_500_circle_drawable", "drawable", mContext.getPackageName()));
		((TextView) row.findViewById(R.id.tName)).setText(template.getName());
		((TextView) row.findViewById(R.id.tText)).setText(template.getText());

		// The stored value is changed here; the screen's receiver updates its list and the widgets.
		Button bFavorite = row.findViewById(R.id.bFavorite);
		// Only the value 1 counts as favourite; any other value shows the button as unmarked.
		boolean favorite = template.getFavorite() == 1;
		bFavorite.setText(favorite ? R.string.favorite : R.string.mark_favorite);
		bFavorite.setBackgroundResource(favorite ? R.color.favorite_on : R.color.favorite_off);
		bFavorite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// For example, a favourite value of 1 becomes 0, and any other value becomes 1.
				int favoriteStatus = template.getFavorite() == 1 ? 0 : 1;
				// Only the database column is written here; the Template object in the list keeps
				// its old value.
				mTemplateDao.updateTemplate(favoriteStatus, template.getId(), DBHelper.COLUMN_TEMPLATE_FAVORITE);
				Intent intent = new Intent("com.belrorio.texttemplates.FAVORITE_STATUS_CHANGED").setPackage(mContext.getPackageName());
				// This is the position the row had when it was bound, captured by the final
				// parameter.
				intent.putExtra("POSITION", position);
				intent.putExtra("FAVORITE_STATUS", favoriteStatus);
				mContext.sendBroadcast(intent);
			}
		});

		row.findViewById(R.id.bEdit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Bundle extras = new Bundle();
				extras.putSerializable(ListTemplatesActivity.EXTRA_TEMPLATE, template);
				// The group's id, name and colour are read from the template's group at tap time
				// and passed as separate extras.
				extras.putLong(ListTemplatesActivity.EXTRA_SELECTED_GROUP_ID, template.getGroup().getId());
				extras.putString(ListTemplatesActivity.EXTRA_SELECTED_GROUP_NAME, template.getGroup().getName());
				extras.putString(ListTemplatesActivity.EXTRA_SELECTED_GROUP_COLOR, template.getGroup().getColor());
				extras.putInt(ListTemplatesActivity.EXTRA_LIST_SIZE, mItems.size());
				// The edit screen also receives the current list size and the next index that
				// ListTemplatesActivity computes from this list.
				extras.putLong(ListTemplatesActivity.EXTRA_LIST_INDEX, ListTemplatesActivity.getNextListIndex(mItems));
				// setFlags replaces any other flags on the intent, so CLEAR_TOP is the only flag
				// the intent carries.
				Globals.startGenericActivity(mContext, extras, Intent.FLAG_ACTIVITY_CLEAR_TOP, AddTemplateActivity.class);
			}
		});

		// While sorting, the first tapped row is the template to move, the next one its new place.
		Button bMove = row.findViewById(R.id.bMove);
		// The move button is shown only while ListTemplatesActivity.sortingContext is on.
		bMove.setVisibility(ListTemplatesActivity.sortingContext ? View.VISIBLE : View.GONE);
		bMove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String action;
				if (ListTemplatesActivity.templateToMove == null) {
					ListTemplatesActivity.templateToMove = template;
					action = "com.belrorio.texttemplates.TEMPLATE_TO_MOVE_SELECTED";
				} else {
					ListTemplatesActivity.templateToReorder = template;
					action = "com.belrorio.texttemplates.TEMPLATES_SORTING_CHANGED";
				}
				// setPackage limits the broadcast to this app. The action tells the receiver
				// whether a template was selected or a target was chosen.
				mContext.sendBroadcast(new Intent(action).setPackage(mContext.getPackageName()));
			}
		});
		// The comparison is by id, so a row is highlighted even when the list holds a different
		// object for the selected template.
		boolean toMove = ListTemplatesActivity.templateToMove != null && ListTemplatesActivity.templateToMove.getId() == template.getId();
		row.setBackgroundResource(toMove ? R.color.row_selected : android.R.color.transparent);
		return row;
	}
}
