/*
 * Shows the templates of one group as a list and lets the user share, copy, duplicate, delete, add
 * and reorder them; non-premium users also see a banner ad. onCreate reads the group from the
 * intent extras, loads its templates through TemplateDAO into mListTemplates and hands that same
 * list instance to the adapter; later actions either mutate that instance or reload it with
 * createList. Each change ends in refreshList, which toggles the empty-state view and can notify
 * the widget provider. Reordering is a two-pick mode kept in public static fields that other
 * classes can read and set, with three broadcast actions that the inner receiver turns into list
 * refreshes or a call to sortItems.
 */
package com.belrorio.texttemplates;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belrorio.texttemplates.adapter.ListTemplatesAdapter;
import com.belrorio.texttemplates.dao.TemplateDAO;
import com.belrorio.texttemplates.model.Template;
import com.belrorio.texttemplates.util.AdsHelper;
import com.belrorio.texttemplates.util.Globals;
import com.belrorio.texttemplates.util.SortingHelper;
import com.belrorio.texttemplates.widget.FavoritesWidgetProvider;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.List;

/**
 * Acts as its own click and long-click listener for the list; initViews registers both, so a click
 * shares a template and a long click opens the options dialog.
 */
public class ListTemplatesActivity extends AppCompatActivity implements ActivityDynamics, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {

    public static final String TAG = "ListTemplatesActivity";
    public static final String EXTRA_SELECTED_GROUP_ID = "extra_key_selected_group_id";
    public static final String EXTRA_SELECTED_GROUP_NAME = "extra_key_selected_group_name";
    public static final String EXTRA_SELECTED_GROUP_COLOR = "extra_key_selected_group_color";
    public static final String EXTRA_NEW_TEMPLATE = "extra_key_new_template";
    public static final String EXTRA_TEMPLATE = "template";
    public static final String EXTRA_LIST_INDEX = "extra_list_index";
    public static final String EXTRA_LIST_SIZE = "extra_list_size";

    private Toolbar tTopBar;
    private ListTemplatesAdapter mAdapter;
    private ListView lTemplates;
    private TextView tEmptyListTemplates;
    private FrameLayout adContainerView;
    private AdView mAdView;
    Resources res;
    private BroadcastReceiver notificationReceiver;
    /**
     * A value of -1 means no group was passed; createList then loads nothing, leaving
     * mListTemplates and mAdapter null, which is why later code checks them for null.
     */
    private long mGroupId = -1;
    private String mGroupName = "";
    private String mGroupColor = "purple";
    private TemplateDAO mTemplateDao;
    private Activity activity;
    private List<Template> mListTemplates;
    private boolean updateWidgets = false;
    /**
     * Set only from onNewIntent, where any value other than -1 triggers a reload.
     */
    private long updatedTemplate = -1;
    /**
     * These three are static, so they are shared by every instance of this activity and outlive
     * it; releaseSortingContext resets them when the activity is destroyed.
     */
    public static boolean sortingContext;
    public static Template templateToMove;
    public static Template templateToReorder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Register receiver to be able to handle inner operations
        notificationReceiver = new Receiver();
        IntentFilter filter = new IntentFilter("com.belrorio.texttemplates.FAVORITE_STATUS_CHANGED");
        filter.addAction("com.belrorio.texttemplates.TEMPLATES_SORTING_CHANGED");
        filter.addAction("com.belrorio.texttemplates.TEMPLATE_TO_MOVE_SELECTED");
        // The receiver stays registered from here until releaseResources runs in onDestroy, so it
        // also gets broadcasts while the activity is paused.
        registerReceiver(notificationReceiver, filter);

        setContentView(R.layout.activity_list_templates);
        tTopBar = findViewById(R.id.tTopBar);
        setSupportActionBar(tTopBar);
        // The toolbar was set as the action bar on the line above, so getSupportActionBar does not
        // return null here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activity = this;
        res = getResources();
        // initViews has to run before createList, which calls setAdapter on lTemplates.
        initViews();
        mTemplateDao = new TemplateDAO(this);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            updateWidgets = extras.getBoolean("UPDATE_WIDGETS", false);
            mGroupId = extras.getLong(EXTRA_SELECTED_GROUP_ID, -1);
            // Unlike the color, the name has no default, so a missing extra makes it null and the
            // title is set to null.
            mGroupName = extras.getString(EXTRA_SELECTED_GROUP_NAME);
            mGroupColor = extras.getString(EXTRA_SELECTED_GROUP_COLOR, "purple");
        }

        // Widgets are refreshed on the first load only if the caller asked for it with the
        // UPDATE_WIDGETS extra.
        createList(updateWidgets);

        initAds(AdsHelper.isPersonalizedAds(activity));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle extras = intent.getExtras();
        if (extras != null) {
            //Retrieve extra data included in the Intent
            updatedTemplate = extras.getLong(EXTRA_NEW_TEMPLATE, -1);
            // An intent without EXTRA_NEW_TEMPLATE, or one carrying -1, leaves the current list as
            // it is.
            if (updatedTemplate != -1) {
                createList(true);
            }
        }
    }

    public void initAds(boolean isPersonalized) {
        // Premium users skip ad setup completely, so mAdView stays null and refreshAd and onPause
        // do nothing with ads.
        if (Globals.isPremiumUser(activity))
            return;

        try {
            // The completion listener is empty, so the banner does not wait for initialization to
            // finish.
            MobileAds.initialize(this,
                    new OnInitializationCompleteListener() {
                        @Override
                        public void onInitializationComplete(InitializationStatus initializationStatus) {
                        }
                    });

            adContainerView = findViewById(R.id.ad_view_container);

            // Load the banner once the container has been laid out.
            adContainerView.setVisibility(View.VISIBLE);
            adContainerView.post(new Runnable() {
                @Override
                public void run() {
                    // isPersonalized is read inside the anonymous Runnable, which Java allows
                    // because the parameter is never reassigned.
                    loadBanner(isPersonalized);
                }
            });
        } catch (Exception e) {
            // Any failure during setup is only logged; the activity then runs without a banner,
            // and the container may already be visible.
            e.printStackTrace();
        }
    }

    /*
     * Method to load a banner ad.
     */
    private void loadBanner(boolean isPersonalized) {
        // Create a new ad view.
        mAdView = new AdView(this);
        mAdView.setAdUnitId(res.getString(R.string.ads_templates_banner_id));

        // Replace ad container with new ad view.
        adContainerView.removeAllViews();
        // Clearing the container first keeps at most one AdView inside it.
        adContainerView.addView(mAdView);

        // Calculate the width of the ad from the screen width.
        AdSize adSize = getAdSize();

        // Set the adaptive ad size to the ad view.
        mAdView.setAdSize(adSize);

        // Build the banner ad request.
        AdRequest adRequest = AdsHelper.getAdRequest(isPersonalized);

        // Start loading the ad in the background.
        mAdView.loadAd(adRequest);
    }

    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Converts pixels to density-independent units by truncating: a 1080-pixel-wide screen at
        // density 2.75 gives 392.
        int adWidth = (int) (widthPixels / density);

        // Return the AdSize object that we will use.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Called from onResume, this hides and destroys a banner if the user has become premium since
     * it loaded; otherwise it resumes the banner that onPause paused.
     */
    public void refreshAd() {
        try {
            if (mAdView != null) {
                if (Globals.isPremiumUser(activity)){
                    mAdView.destroy();
                    mAdView = null;
                    adContainerView.removeAllViews();
                    adContainerView.setVisibility(View.GONE);
                } else {
                    mAdView.resume();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void createList(boolean updateWidgets) {
        if (mGroupId != -1) {
            activity.setTitle(mGroupName);
            mListTemplates = mTemplateDao.getTemplatesOfGroup(mGroupId);
            // The adapter gets the same list object, so later remove and clear calls on
            // mListTemplates affect both.
            mAdapter = new ListTemplatesAdapter(this, mListTemplates, mTemplateDao);
            lTemplates.setAdapter(mAdapter);
            refreshList(updateWidgets);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseResources();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed here: in sorting mode it only leaves that mode, and otherwise it
        // finishes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onKeyDownAction();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onKeyDownAction() {
        if (sortingContext) {
            // Clears both picks and turns the mode off, then redraws the rows so any selection
            // state disappears.
            releaseSortingContext();
            refreshList(false);
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        } else
            finish();
    }

    private void initViews() {
        lTemplates = findViewById(R.id.lTemplates);
        tEmptyListTemplates = findViewById(R.id.tEmptyListTemplates);

        lTemplates.setOnItemClickListener(this);
        lTemplates.setOnItemLongClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_list_templates, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Bundle mBundle = new Bundle();
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
        } else if (itemId == R.id.sortTemplates) {
            // Sorting needs at least two templates; with zero or one, only a toast is shown and
            // the mode is not changed.
            if (mListTemplates != null && mListTemplates.size() > 1) {
                //Enable or disable sorting context
                sortingContext = !sortingContext;
                // Turning the mode off drops any half-finished pick, so the next session starts
                // with nothing selected.
                if (sortingContext == false) {
                    //Release sorting context resources
                    releaseSortingContextResources();
                } else {
                    //Inform the user
                    Globals.showToastMessage(Globals.getStringFromResources(R.string.select_item_to_move, activity), activity);
                }
                //Refresh list (also reset status of the rows)
                refreshList(false);
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
            } else {
                Globals.showToastMessage(Globals.getStringFromResources(R.string.not_enough_entries_to_enable_sorting, activity), activity);
            }
        } else if (itemId == R.id.deleteAllTemplates) {
            //Delete all templates
            if (Globals.isValidValue(mListTemplates)) {
                showDeleteAllDialogConfirmation();
            }
        } else if (itemId == R.id.addTemplate) {
            //Add a new template
            if (!Globals.isPremiumUser(activity) && mListTemplates != null && mListTemplates.size() >= 10){
                startPremiumActivity();
                return false;
            }
            //Prepare bundle
            mBundle.putLong(EXTRA_SELECTED_GROUP_ID, mGroupId);
            mBundle.putString(EXTRA_SELECTED_GROUP_NAME, mGroupName);
            mBundle.putString(EXTRA_SELECTED_GROUP_COLOR, mGroupColor);
            // The list size and the next index go to the add screen, with 0 for both when no list
            // was loaded.
            mBundle.putInt(EXTRA_LIST_SIZE, (mListTemplates != null) ? mListTemplates.size() : 0);
            mBundle.putLong(EXTRA_LIST_INDEX, getNextListIndex(mListTemplates));
            //Start activity
            Globals.startGenericActivity(activity, mBundle, Intent.FLAG_ACTIVITY_CLEAR_TOP, AddTemplateActivity.class);
        }
        // Returns false for every item, including those it handled.
        return false;
    }

    public void startPremiumActivity(){
        Bundle mBundle = new Bundle();
        mBundle.putString("PREMIUM_TITLE", res.getString(R.string.unlimited_services));
        mBundle.putString("PREMIUM_MESSAGE", res.getString(R.string.unlimited_templates_detail));
        Globals.startGenericActivity(activity, mBundle, Intent.FLAG_ACTIVITY_NEW_TASK, PremiumActivity.class);
    }

    /**
     * Updates only the visibility of the list and the empty-state view; callers that changed rows
     * must call notifyDataSetChanged themselves.
     */
    public void refreshList(boolean updateWidgets) {
        boolean empty = mListTemplates == null || mListTemplates.isEmpty();
        tEmptyListTemplates.setVisibility(empty ? View.VISIBLE : View.GONE);
        lTemplates.setVisibility(empty ? View.GONE : View.VISIBLE);
        if (updateWidgets) {
            updateWidgets();
        }
    }

    public void updateWidgets() {
        //Notify the widget provider so the widgets get refreshed
        Intent i = new Intent(this, FavoritesWidgetProvider.class);
        // An explicit intent with no action is sent straight to the widget provider class.
        sendBroadcast(i);
    }

    private class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // A broadcast with no action makes the switch on a null String throw a
                // NullPointerException, which the catch below logs.
                switch (intent.getAction()) {
                    case "com.belrorio.texttemplates.FAVORITE_STATUS_CHANGED": {
                        // POSITION indexes mListTemplates directly, so it must match the adapter
                        // row; an out-of-range value throws before anything changes, and the catch
                        // logs it.
                        int position = intent.getExtras().getInt("POSITION");
                        //Item's position in list
                        int favoriteStatus = intent.getExtras().getInt("FAVORITE_STATUS");
                        //Item's favorite status
                        mListTemplates.get(position).setFavorite(favoriteStatus);
                        // Passes true so the widgets are told about the new favorite status.
                        refreshList(true);
                        if (mAdapter != null) {
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                    break;
                    case "com.belrorio.texttemplates.TEMPLATES_SORTING_CHANGED": {
                        //Move items around
                        if (sortItems(templateToMove, templateToReorder)) {
                            //Release sorting context resources
                            releaseSortingContextResources();
                            //Refresh the list to fetch fresh data
                            createList(true);
                        } else {
                            //Inform the user
                            Globals.showToastMessage(Globals.getStringFromResources(R.string.error, activity), activity);
                        }
                    }
                    break;
                    case "com.belrorio.texttemplates.TEMPLATE_TO_MOVE_SELECTED": {
                        //Refresh list (and its rows) to be able to select new position
                        refreshList(false);
                        if (mAdapter != null) {
                            mAdapter.notifyDataSetChanged();
                        }
                        //Inform the user
                        Globals.showToastMessage(Globals.getStringFromResources(R.string.select_new_position, activity), activity);
                    }
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        //Start sharing activity and pass template retrieved from adapter
        Template mTemplate = mAdapter.getItem(position);
        String text = mTemplate.getText();
        Globals.startExternalActivity(text, activity);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        Template mTemplate = mAdapter.getItem(position);
        //Show list options selector
        showListOptionsSelector(mTemplate);
        return true;
    }

    private void showListOptionsSelector(Template clickedTemplate) {
        //Show list options selector
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The order of these four labels must match cases 0 to 3 in the click handler below.
        builder.setItems(new String[]{res.getString(R.string.share_text), res.getString(R.string.copy_text),
                res.getString(R.string.create_copy), res.getString(R.string.delete)}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0: {
                        //Share text
                        Globals.startExternalActivity(clickedTemplate.getText(), activity);
                        break;
                    }
                    case 1: {
                        //Copy text
                        Globals.copyToClipboard(clickedTemplate.getText(), activity);
                        break;
                    }
                    case 2: {
                        //Create a copy of the template
                        createTemplateCopy(clickedTemplate);
                        break;
                    }
                    case 3: {
                        //Show delete dialog confirmation
                        showDeleteDialogConfirmation(clickedTemplate);
                        break;
                    }
                }
            }
        });
        builder.create().show();
    }

    private void createTemplateCopy(Template template) {
        // Copying uses the same ten-template cap for free users as adding does.
        if (!Globals.isPremiumUser(activity) && mListTemplates != null && mListTemplates.size() >= 10){
            startPremiumActivity();
            return;
        }
        // Appending the current time in milliseconds in parentheses gives each copy a different
        // name, even when the same template is copied twice.
        String name = template.getName() + " (" + String.valueOf(System.currentTimeMillis()) + ")";
        mTemplateDao.createTemplateCopy(template, name, mGroupId);
        // Reloads from storage so the new copy appears, and refreshes the widgets.
        createList(true);
    }

    private void showDeleteDialogConfirmation(Template clickedTemplate) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(res.getString(R.string.delete_template));
        builder.setMessage(clickedTemplate.getName());
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                deleteTemplate(clickedTemplate);
                dialog.dismiss();
            }
        });
        builder.setNeutralButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private void deleteTemplate(Template template) {
        if (mTemplateDao != null) {
            // The row is deleted from storage first; the same object is then removed from the
            // shared list, which needs remove to find a matching element.
            mTemplateDao.deleteTemplate(template);
            //Refresh local list and make it reusable
            mListTemplates.remove(template);
            //Refresh list view
            refreshList(true);
            //Reset adapter
            mAdapter.setItems(mListTemplates);
            // With more than one template left, sorting mode may stay on and only the picks are
            // cleared; with one or none left, the mode is switched off, since nothing can be
            // reordered.
            if (mListTemplates != null && mListTemplates.size() > 1) {
                //Clear sorting context resources
                releaseSortingContextResources();
            } else {
                //Release sorting context resources until sorting is enabled again
                releaseSortingContext();
            }
            mAdapter.notifyDataSetChanged();
            //Inform the user
            Toast.makeText(this, R.string.template_deleted_successfully, Toast.LENGTH_SHORT).show();
        }
    }

    private void showDeleteAllDialogConfirmation() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(res.getString(R.string.delete_all));
        builder.setMessage(res.getString(R.string.delete_all_templates_confirmation));
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                //Delete all templates of current group
                mTemplateDao.deleteAllTemplates(mGroupId);
                //Clear list of templates and keep same instance
                mListTemplates.clear();
                //Refresh list view
                refreshList(true);
                //Reset adapter
                mAdapter.setItems(mListTemplates);
                //Release sorting context until sorting is enabled again
                releaseSortingContext();
                mAdapter.notifyDataSetChanged();
                //Inform the user
                Toast.makeText(ListTemplatesActivity.this, R.string.templates_deleted_successfully, Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            }
        });
        builder.setNeutralButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with resume in refreshAd so the banner stops while the activity is in the
        // background.
        if (mAdView != null)
            mAdView.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshAd();
    }

    @Override
    public void releaseResources() {
        // Resets the static sorting state so a later instance of this activity does not open in
        // sorting mode.
        releaseSortingContext();
        try {
            // unregisterReceiver throws if the receiver is not registered; that exception is
            // logged and cleanup goes on.
            unregisterReceiver(notificationReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mAdView != null)
            mAdView.destroy();
        // The DAO is closed last, so nothing in this activity can use it after this point.
        mTemplateDao.close();
    }

    public void releaseSortingContextResources() {
        //Restore the stored items
        templateToMove = null;
        templateToReorder = null;
    }

    public void releaseSortingContext() {
        //Restore sorting context flag
        releaseSortingContextResources();
        sortingContext = false;
    }

    /**
     * Moves fromTemplate into toTemplate's slot and shifts toTemplate one step toward
     * fromTemplate's old slot. For example, fromTemplate at 1 and toTemplate at 4 gives
     * fromTemplate 4 and toTemplate 3; in the other direction, 5 and 2 gives 2 and 3. Returns
     * false for fewer than two items, a null template, equal positions or any exception. Each
     * position is written to storage on its own, one update per row.
     */
    public boolean sortItems(Template fromTemplate, Template toTemplate) {
        try {
            if (mListTemplates != null && mListTemplates.size() > 1 && fromTemplate != null && toTemplate != null) {
                // The moved template takes toTemplate's position, and outerIndex is the slot next
                // to it on the side fromTemplate came from.
                long newPosition = toTemplate.getPosition();
                long outerIndex;
                if (fromTemplate.getPosition() < toTemplate.getPosition()) {
                    outerIndex = toTemplate.getPosition() - 1;
                } else if (fromTemplate.getPosition() > toTemplate.getPosition()) {
                    outerIndex = toTemplate.getPosition() + 1;
                } else {
                    // Picking the same position twice is not a move, and nothing is written.
                    return false;
                }
                //Save next available index
                long index = 0;
                // The loop walks the list in its current order; index counts the slots given to
                // the other rows, is passed to SortingHelper.getNewPosition along with both target
                // slots before each write, and goes up by one after each write.
                for (int i = 0; i < mListTemplates.size(); i++) {
                    Template mTemplate = mListTemplates.get(i);
                    //Update its position as it was selected by the user
                    if (mTemplate.getId() == fromTemplate.getId()) {
                        mTemplateDao.updateTemplate(newPosition, mTemplate.getId(), "position");
                        continue;
                    }
                    if (mTemplate.getId() == toTemplate.getId()) {
                        mTemplateDao.updateTemplate(outerIndex, mTemplate.getId(), "position");
                        continue;
                    }
                    //Adjust position
                    index = SortingHelper.getNewPosition(index, newPosition, outerIndex);
                    mTemplateDao.updateTemplate(index, mTemplate.getId(), "position");
                    index++;
                }
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static long getNextListIndex(List<Template> mList) {
        long nextIndex = 0;
        try {
            if (mList != null && mList.size() > 0) {
                int lastIndex = mList.size() - 1;
                // Uses the index of the last element, not the largest one, so the result depends
                // on the list order: a last template with index 7 gives 8, and an empty or null
                // list gives 0.
                nextIndex = mList.get(lastIndex).getIndex() + 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return nextIndex;
    }
}
