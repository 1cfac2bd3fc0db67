/*
 * Screen that creates a template inside a selected group, or edits one passed as the "template"
 * extra, with name, description and text fields and a row of color swatches. The group id, name
 * and color arrive as extras and travel with the result back to ListTemplatesActivity, together
 * with the UPDATE_WIDGETS flag. Edits and swatch taps set dataChanged, which decides whether
 * leaving asks for confirmation. Saving runs validate to fill currentName, currentDescription and
 * currentText; createNewTemplate or updateExistingTemplate then writes them through TemplateDAO.
 * The send menu item hands the text field to Globals.startExternalActivity, and the DAO opened in
 * onCreate is closed in onDestroy.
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

import com.belrorio.texttemplates.dao.TemplateDAO;
import com.belrorio.texttemplates.model.Template;
import com.belrorio.texttemplates.util.Globals;

public class AddTemplateActivity extends AppCompatActivity implements ActivityDynamics {
	public static final String TAG = AddTemplateActivity.class.getSimpleName();
	/**
	 * Raised by any text edit or color tap, and only read when leaving.
	 */
	boolean dataChanged = false;

	private Activity activity;
	private EditText eName, eDescription, eText;
	Resources res;
	/**
	 * Set only by a successful validate and read by the save methods, so validate must run before
	 * them.
	 */
	private String currentName = "", currentDescription = "", currentText = "";
	private HorizontalScrollView hColors;
	private LinearLayout lColors;
	private String currentColor = "purple";
	/**
	 * Favorite and index are copied from an edited template and written back unchanged on update.
	 */
	private int currentFavorite = 0;
	private long currentIndex = 0;

	private TemplateDAO mTemplateDao;

	private Template mTemplate;

	private long mListIndex;
	private int mListSize;

	private Toolbar tTopBar;

	/**
	 * Selected group id, -1 when the extra is missing; it scopes the duplicate-name check and is
	 * stored with created and updated rows.
	 */
	private long mGroupId = - 1;
	private String mGroupName = "";
	private String mGroupColor = "purple";
	/**
	 * Stays -1 for a new template; it lets validate accept a name hit on the template being
	 * edited.
	 */
	private long mTemplateId = - 1; //Id of the edited template
	/**
	 * Flag received from the launching intent and passed on unchanged to ListTemplatesActivity
	 * after each save.
	 */
	private boolean updateWidgets = false;

	//Check if template is new or edit
	boolean newTemplate = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_add_template);

		//NEW TOOLBAR
		tTopBar = findViewById(R.id.tTopBar);
		setSupportActionBar(tTopBar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		activity = this;
		res = getResources();
		// Opened before anything else so validate and the save methods can use it; it is closed in
		// releaseResources.
		mTemplateDao = new TemplateDAO(this);

		initViews();

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			updateWidgets = extras.getBoolean("UPDATE_WIDGETS", false);
			mGroupId = extras.getLong("extra_key_selected_group_id", - 1);
			mGroupName = extras.getString("extra_key_selected_group_name", "");
			mGroupColor = extras.getString("extra_key_selected_group_color", "purple");
			mTemplate = (Template) intent.getSerializableExtra("template");
			mListSize = extras.getInt("extra_list_size", 0);
			mListIndex = extras.getLong("extra_list_index", 0);
			// A new template starts with its group's color; editing replaces this with the
			// template's own color below.
			currentColor = mGroupColor;
		}

		//Edit Template!
		if (mTemplate != null) {
			activity.setTitle(res.getString(R.string.edit_template) + " (" + mGroupName + ")");

			mTemplateId = mTemplate.getId();
			eName.setText(mTemplate.getName());
			eDescription.setText(mTemplate.getDescription());
			eText.setText(mTemplate.getText());
			currentColor = mTemplate.getColor();
			currentFavorite = mTemplate.getFavorite();
			currentIndex = mTemplate.getIndex();
			// The keyboard stays hidden when opening an existing template.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

			newTemplate = false;
		} else {
			//Add New Template!
			activity.setTitle(res.getString(R.string.add_new_template) + " (" + mGroupName + ")");
		}

		// Attached after pre-filling, so loading an existing template does not count as a change.
		setListeners();
	}

	@Override
	protected void onResume() {
		super.onResume();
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

		eText.addTextChangedListener(new TextWatcher() {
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

			// Returning true consumes back so onKeyDownAction can ask before discarding edits.
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	//Called by both the back key and the Toolbar back button:
	public void onKeyDownAction() {
		//Ask for confirmation before discarding changes:
		if (dataChanged) {
			// The same dialog serves both modes; only the message differs.
			if (newTemplate) {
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
				finish();
			}
		});

		alert.setNeutralButton(android.R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		alert.create().show();
	}

	//___________________________LAYOUT INITIALIZATION METHODS___________________________
	private void initViews () {
		eName = findViewById(R.id.eName);
		eDescription = findViewById(R.id.eDescription);
		eText = findViewById(R.id.eText);

		initColorsView();
	}

	private void initColorsView() {
		hColors = findViewById(R.id.hColors);
		lColors = new LinearLayout(this);
		lColors.setOrientation(LinearLayout.HORIZONTAL);
		int circleRadius = res.getDimensionPixelSize(R.dimen.header_circle_radius);
		int paddingSmall = res.getDimensionPixelSize(R.dimen.notification_module_padding_small);

		// One swatch per colors_array entry; tapping a swatch stores that name in currentColor.
		final String[] colorsArray = res.getStringArray(R.array.colors_array);
		for (int i = 0; i < colorsArray.length; i++) {
			ImageView colorImage = new ImageView(this);
			colorImage.setTag(i);

			//Images have the color in their names:
			int imageResource = res.getIdentifier(colorsArray[i] +  "_500_circle_drawable", "drawable", getPackageName());
			// Found by name; for example, the color "purple" gives purple_500_circle_drawable.
			colorImage.setImageResource(imageResource);

			colorImage.setLayoutParams(new android.view.ViewGroup.LayoutParams(circleRadius, circleRadius));
			colorImage.setPadding(paddingSmall, paddingSmall, paddingSmall, paddingSmall);
			colorImage.setOnClickListener(new ImageView.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The tag holds the array index, so tapping swatch 3 sets currentColor to
					// colorsArray[3].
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

	//___________________________TOOLBAR MENU METHODS___________________________
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_add_template, menu);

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
			case R.id.sendTemplate:
				sendTemplate();
				break;
			case R.id.saveTemplate:
				// An existing template offers update or save-as-new; otherwise the template is
				// added directly.
				if (mTemplate != null) {
					showConfirmation(Globals.getStringFromResources(R.string.save, activity));
				} else {
					addTemplate(newTemplate);
				}
				break;
		}
		return false;
	}

	//___________________________ACTIONS METHODS___________________________
	private void sendTemplate() {
		try {
			//Get current text
			Editable textToSend = eText.getText();
			// Empty text shows the empty-fields toast instead of sending; name and description are
			// not needed for sending.
			if (! TextUtils.isEmpty(textToSend)) {
				String text = textToSend.toString();
				Globals.startExternalActivity(text, activity);
			} else {
				Toast.makeText(this, R.string.empty_fields_message, Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private boolean validate(boolean addingNewTemplate) {
		//Reset class variables
		currentName = "";
		currentDescription = "";
		currentText = "";

		Editable name = eName.getText();
		Editable description = eDescription.getText();
		Editable text = eText.getText();

		// Name and text are required, while the description may be empty; for example, a name with
		// no text fails here.
		if (TextUtils.isEmpty(name) || TextUtils.isEmpty(text)) {
			Toast.makeText(this, R.string.empty_fields_message, Toast.LENGTH_LONG).show();
			return false;
		} else {
			//Check user does not have another template with same name in the selected group (other than the template being edited)
			long foundTemplateId = mTemplateDao.templateExists(name.toString(), mGroupId);
			// A found id of -1 means no template has that name in mGroupId. Adding rejects any
			// hit; editing rejects only a hit on another template. For example, when editing
			// template 12, a hit on 12 passes and a hit on 15 fails.
			if ((addingNewTemplate && (foundTemplateId != - 1)) || (! addingNewTemplate && (foundTemplateId != - 1) && foundTemplateId != mTemplateId)) {
				Toast.makeText(this, "\"" + name.toString() + "\" " + res.getString(R.string.template_already_exists), Toast.LENGTH_LONG).show();
				return false;
			}
			//No errors, assign values to class variables
			currentName = name.toString();
			// Copied only after both checks pass, so a failed validate leaves the current values
			// empty.
			currentDescription = description.toString();
			currentText = text.toString();
		}

		return true;
	}

	private void addTemplate(boolean addingNewTemplate) {
		// Non-premium users may add only while mListSize is below 10: 9 proceeds, while 10 opens
		// PremiumActivity. Any exception is printed and swallowed, which leaves the screen open.
		try {
			//Check if current user is premium. Otherwise, check if he can save 10 templates:
			if (Globals.isPremiumUser(activity) || mListSize < 10) {

				//Check that fields aren't empty
				if (validate(addingNewTemplate)) {
					// Runs only after validate has filled the current values.
					createNewTemplate();
				}
			} else {
				//User isn't premium and have 10 or more templates, show premium version activity so he can upgrade
				startPremiumActivity();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the validated values with fixed extra arguments, the group id and the list index. It
	 * then reopens ListTemplatesActivity with CLEAR_TOP, pointing at the new id, and closes this
	 * screen.
	 */
	public void createNewTemplate () {
		//Create template
		Template template = mTemplateDao.createTemplate(currentName, currentDescription, currentColor, currentText, "", "", "PHONE_NUMBER", -1, mGroupId, mListIndex, "", 0);

		//Update list and show templates (with new template)
		Bundle extrasNewTemplate = new Bundle();
		// The group id, name and color are sent back so the list reopens on the same group.
		extrasNewTemplate.putLong("extra_key_new_template", template.getId());
		extrasNewTemplate.putLong("extra_key_selected_group_id", mGroupId);
		extrasNewTemplate.putString("extra_key_selected_group_name", mGroupName);
		extrasNewTemplate.putString("extra_key_selected_group_color", mGroupColor);
		extrasNewTemplate.putBoolean("UPDATE_WIDGETS", updateWidgets);
		Globals.startGenericActivity(activity, extrasNewTemplate, Intent.FLAG_ACTIVITY_CLEAR_TOP, ListTemplatesActivity.class);

		finish();
	}

	/**
	 * Exceptions are printed and swallowed, and no template-count limit applies to updates.
	 */
	private void updateTemplate() {
		// newTemplate is false here, so the template may keep its own name.
		try {
			//Check that fields aren't empty
			if (validate(newTemplate)) {
				updateExistingTemplate();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keeps the favorite value, index and family id read from the edited template.
	 */
	public void updateExistingTemplate () {
		//Update template
		mTemplateDao.updateTemplate(currentName, currentDescription, currentColor, currentText, "", "", "PHONE_NUMBER", currentFavorite, currentIndex, mTemplate.getFamilyId(), mTemplateId, mGroupId, "", 0);

		//Update list and show templates (with updated template)
		Bundle extrasNewTemplate = new Bundle();
		// The result carries the edited id, the group id and name, and the widget flag.
		extrasNewTemplate.putLong("extra_key_new_template", mTemplateId);
		extrasNewTemplate.putLong("extra_key_selected_group_id", mGroupId);
		extrasNewTemplate.putString("extra_key_selected_group_name", mGroupName);
		extrasNewTemplate.putBoolean("UPDATE_WIDGETS", updateWidgets);
		Globals.startGenericActivity(activity, extrasNewTemplate, Intent.FLAG_ACTIVITY_CLEAR_TOP, ListTemplatesActivity.class);

		finish();
	}

	public void startPremiumActivity() {
		Bundle extras = new Bundle();
		extras.putString("PREMIUM_TITLE", res.getString(R.string.unlimited_services));
		extras.putString("PREMIUM_MESSAGE", res.getString(R.string.unlimited_templates_detail));
		// The NEW_TASK launch carries the template-specific message under PREMIUM_MESSAGE.
		Globals.startGenericActivity(activity, extras, Intent.FLAG_ACTIVITY_NEW_TASK, PremiumActivity.class);
	}

	public void showConfirmation(String title) {
		AlertDialog.Builder builderGroupSelect = new AlertDialog.Builder(this);
		builderGroupSelect.setTitle(title);

		CharSequence[] options = {Globals.getStringFromResources(R.string.update, activity), Globals.getStringFromResources(R.string.add_new_template, activity)};

		builderGroupSelect.setItems(options, new AlertDialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int option) {
				// Option 1 saves the form as another template through addTemplate(true), so the
				// limit applies, and an unchanged name matches the edited template and blocks the
				// save.
				switch (option) {
					case 0: //Update
						updateTemplate();
						break;
					case 1: //Add new
						addTemplate(true);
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
		mTemplateDao.close();
	}
}
