/*
 * Screen that creates a new group, or edits one passed in through the "group" intent extra, using
 * a name field, a description field and a row of tappable color swatches. onCreate builds the
 * views, copies the edited group's values into the fields, then attaches text watchers. Edits and
 * color taps set dataChanged, which decides whether leaving asks for confirmation first. Saving
 * goes through validate, which fills currentName and currentDescription; addGroup or updateGroup
 * then writes them through GroupDAO and jumps back to ListGroupsActivity with the saved id. The
 * DAO opened in onCreate is closed in onDestroy through releaseResources.
 */
package com.belrorio.texttemplates;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belrorio.texttemplates.dao.GroupDAO;
import com.belrorio.texttemplates.model.Group;
import com.belrorio.texttemplates.util.Globals;

public class AddGroupActivity extends AppCompatActivity implements ActivityDynamics, View.OnClickListener {
	public static final String TAG = AddGroupActivity.class.getSimpleName();
	/**
	 * Set by the text watchers and color taps, and only read when leaving, to choose between
	 * finishing at once and asking first.
	 */
	boolean dataChanged = false;

	private Activity activity;
	private EditText eName, eDescription;
	Resources res;
	/**
	 * Filled only by a successful validate; the save methods read these rather than the fields, so
	 * validate must run before them.
	 */
	private String currentName = "", currentDescription = "";
	private HorizontalScrollView hColors;
	private LinearLayout lColors;
	private String currentColor = "purple";
	/**
	 * Position copied from the edited group and written back unchanged on update; new groups use
	 * mListIndex instead.
	 */
	private long currentIndex = 0;

	private GroupDAO mGroupDao;
	private Group mGroup;

	/**
	 * Both come from the launching intent and default to 0; mListSize is the count checked against
	 * the free limit of five groups.
	 */
	private long mListIndex;
	private int mListSize;

	//NEW TOOLBAR
	private Toolbar tTopBar;

	/**
	 * Stays -1 for a new group; validate compares duplicate-name hits against it so an edited
	 * group may keep its own name.
	 */
	private long mGroupId = - 1; //Id of the edited group

	//Check if group is new or edit
	boolean newGroup = true;

	//___________________________STANDARD METHODS___________________________
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_add_group);

		//NEW TOOLBAR
		tTopBar = findViewById(R.id.tTopBar);
		setSupportActionBar(tTopBar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		activity = this;
		res = getResources();

		// The views must exist before the edited group's values are written into them below.
		initViews();

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			mGroup = (Group) intent.getSerializableExtra("group");
			mListSize = extras.getInt("extra_list_size", 0);
			mListIndex = extras.getLong("extra_list_index", 0);
		}

		// mGroup is only set when extras exist and carry "group"; without it the screen stays in
		// add mode, with newGroup true and the purple default color.
		if (mGroup != null) {
			activity.setTitle(res.getString(R.string.edit_group));
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

			mGroupId = mGroup.getId();
			eName.setText(mGroup.getName());
			eDescription.setText(mGroup.getDescription());
			currentColor = mGroup.getColor();
			currentIndex = mGroup.getIndex();
			newGroup = false;
		}

		mGroupDao = new GroupDAO(this);

		// Watchers are attached after the fields are pre-filled, so the setText calls above do not
		// mark an untouched edited group as changed.
		setListeners();
	}

	//Mark data as changed whenever a text field is edited.
	public void setListeners () {
		eName.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				dataChanged = true;
			}
		});

		eDescription.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				dataChanged = true;
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		releaseResources();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {

			onKeyDownAction();

			// Consuming the back key stops the default finish, so unsaved edits can be confirmed
			// first.
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	//Called by both the back key and the Toolbar back button:
	public void onKeyDownAction() {
		//Ask for confirmation before discarding changes:
		if (dataChanged) {
			// Only the message differs between adding and editing; both paths show the same yes/no
			// dialog.
			if (newGroup) {
				showExitDialogConfirmation(res.getString(R.string.wizard_exit));
			} else {
				showExitDialogConfirmation(res.getString(R.string.service_changed_exit));
			}
		} else {
			finish();
		}
	}

	private void showExitDialogConfirmation(String message) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(res.getString(R.string.exit));
		alert.setMessage(message);

		alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				// Finishing here discards the fields without saving.
				finish();
			}
		});

		alert.setNeutralButton(android.R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Only dismisses, so the user stays on the screen with the edits intact.
				dialog.dismiss();
			}
		});
		alert.create().show();
	}

	//___________________________LAYOUT INITIALIZATION METHODS___________________________
	private void initViews () {
		eName = findViewById(R.id.eName);
		eDescription = findViewById(R.id.eDescription);

		initColorsView();
	}

	private void initColorsView() {
		hColors = findViewById(R.id.hColors);
		// The swatch row is built in code, one image per colors_array entry, and placed inside the
		// horizontal scroller.
		lColors = new LinearLayout(this);
		lColors.setOrientation(LinearLayout.HORIZONTAL);
		int circleRadius = res.getDimensionPixelSize(R.dimen.header_circle_radius);
		int paddingSmall = res.getDimensionPixelSize(R.dimen.notification_module_padding_small);
		final String[] colorsArray = res.getStringArray(R.array.colors_array);
		for (int i = 0; i < colorsArray.length; i++) {
			ImageView colorImage = new ImageView(this);
			// The array index is stored as the tag so the shared click handler can map a tapped
			// view back to its color name.
			colorImage.setTag(i);

			//Images have the color in their names:
			int imageResource = res.getIdentifier(colorsArray[i] +  "_700_square_drawable", "drawable", getPackageName());
			// The drawable is looked up by name; for example, the color "purple" gives
			// purple_700_square_drawable.
			colorImage.setImageResource(imageResource);

			colorImage.setLayoutParams(new android.view.ViewGroup.LayoutParams(circleRadius, circleRadius));
			colorImage.setPadding(paddingSmall, paddingSmall, paddingSmall, paddingSmall);
			colorImage.setOnClickListener(new ImageView.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Tapping swatch 2 sets currentColor to colorsArray[2] and shows that name in
					// a toast; it also counts as a change.
					int viewTag = (int) view.getTag();
					currentColor = colorsArray[viewTag];
					Globals.showToastMessage(currentColor, activity);
					dataChanged = true;
				}
			});
			lColors.addView(colorImage);
		}
		hColors.addView(lColors);
	}

	@Override
	public void onClick(View view) {}

	//___________________________TOOLBAR METHODS___________________________
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_add_group, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		//Handle item selection:
		switch (item.getItemId()) {
			//Toolbar back button behave like back physical button:
			case android.R.id.home:
				onKeyDownAction();
				break;
			case R.id.saveGroup:
				// Editing an existing group asks whether to update it or save the values as a new
				// group; without one, the group is added directly.
				if (mGroup != null) {
					showConfirmation(Globals.getStringFromResources(R.string.save, activity));
				} else {
					addGroup(newGroup);
				}
				break;
		}
		return false;
	}

	//___________________________ACTIONS METHODS___________________________
	private boolean validate(boolean addingNewGroup) {
		//Reset class variables
		currentName = "";
		currentDescription = "";

		Editable name = eName.getText();
		Editable description = eDescription.getText();

		if (TextUtils.isEmpty(name)) {
			Toast.makeText(this, R.string.empty_fields_message, Toast.LENGTH_LONG).show();
			return false;
		} else {
			//Check user does not have another existing group with same name (other than the group being edited)
			long foundGroupId = mGroupDao.groupExists(name.toString());
			// A found id of -1 means no group has that name. Adding rejects any hit; editing
			// rejects only a hit on another group. For example, when editing id 7, a hit on 7
			// passes and a hit on 3 fails.
			if ((addingNewGroup && (foundGroupId != - 1)) || (! addingNewGroup && (foundGroupId != - 1) && foundGroupId != mGroupId)) {
				Toast.makeText(this, "\"" + name.toString() + "\" " + res.getString(R.string.group_already_exists), Toast.LENGTH_LONG).show();
				return false;
			}

			//No errors, assign values to class variables
			currentName = name.toString();
			// Values are copied only after both checks pass, so a failed validate leaves the
			// current values empty.
			currentDescription = description.toString();
		}

		return true;
	}

	private void addGroup(boolean addingNewGroup) {
		// Non-premium users may add only while mListSize is below 5: a list of 4 proceeds, while a
		// list of 5 opens the premium screen instead. Any exception from the DAO or the navigation
		// is printed and swallowed, which leaves the screen open.
		try {
			//Check if current user is premium. Otherwise, check if he can save 5 groups:
			if (Globals.isPremiumUser(activity) || mListSize < 5) {

				//Check that fields aren't empty
				if (validate(addingNewGroup)) {

					//Create group
					Group group = mGroupDao.createGroup(currentName, currentDescription, currentColor, mListIndex, "");

					//Update list and show Services (with new group)
					Bundle extrasNewGroup = new Bundle();
					// The new row's id is handed to ListGroupsActivity under extra_key_new_group,
					// and that activity is started with CLEAR_TOP.
					extrasNewGroup.putLong("extra_key_new_group", group.getId());
					Globals.startGenericActivity(activity, extrasNewGroup, Intent.FLAG_ACTIVITY_CLEAR_TOP, ListGroupsActivity.class);

					// This screen is closed after navigating, so back does not return to the saved
					// form.
					finish();
				}
			} else {
				//User isn't premium and have 5 or more groups, show premium version activity so he can upgrade
				startPremiumActivity();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rewrites the edited row by mGroupId with its original index, then reopens the list pointing
	 * at that id; unlike addGroup, it applies no group-count limit.
	 */
	private void updateGroup() {
		// newGroup is false here, so the group may keep its own name.
		try {
			//Check that fields aren't empty
			if (validate(newGroup)) {

				//Update group
				mGroupDao.updateGroup(currentName, currentDescription, currentColor, currentIndex, mGroupId, "");

				//Update list and show groups (with updated group)
				Bundle extras = new Bundle();
				extras.putLong("extra_key_new_group", mGroupId);
				Globals.startGenericActivity(activity, extras, Intent.FLAG_ACTIVITY_CLEAR_TOP, ListGroupsActivity.class);

				finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void startPremiumActivity() {
		Bundle extras = new Bundle();
		extras.putString("PREMIUM_TITLE", res.getString(R.string.unlimited_services));
		extras.putString("PREMIUM_MESSAGE", res.getString(R.string.unlimited_groups_detail));
		// Passes a title and message under PREMIUM_TITLE and PREMIUM_MESSAGE and launches
		// PremiumActivity with NEW_TASK.
		Globals.startGenericActivity(activity, extras, Intent.FLAG_ACTIVITY_NEW_TASK, PremiumActivity.class);
	}

	public void showConfirmation(String title) {
		AlertDialog.Builder builderGroupSelect = new AlertDialog.Builder(this);
		builderGroupSelect.setTitle(title);

		CharSequence[] options = {Globals.getStringFromResources(R.string.update, activity), Globals.getStringFromResources(R.string.add_new_group, activity)};

		builderGroupSelect.setItems(options, new AlertDialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int option) {
				// Option 0 updates the edited group. Option 1 saves the form as a new group
				// through addGroup(true), so the limit applies, and any group with the same name,
				// the edited one included, blocks it.
				switch (option) {
					case 0: //Update
						updateGroup();
						break;
					case 1: //Add new
						addGroup(true);
						break;
				}
			}
		});

		//Show submenu
		builderGroupSelect.show();
	}

	//___________________________DYNAMICS METHODS___________________________
	@Override
	public void releaseResources() {
		// Closes the DAO opened in onCreate; it is called from onDestroy.
		mGroupDao.close();
	}
}
