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
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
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

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.belrorio.texttemplates.adapter.ListGroupsAdapter;
import com.belrorio.texttemplates.dao.GroupDAO;
import com.belrorio.texttemplates.dao.TemplateDAO;
import com.belrorio.texttemplates.model.Group;
import com.belrorio.texttemplates.model.Template;
import com.belrorio.texttemplates.util.AdsHelper;
import com.belrorio.texttemplates.util.BackupHelper;
import com.belrorio.texttemplates.util.Globals;
import com.belrorio.texttemplates.util.SortingHelper;
import com.belrorio.texttemplates.widget.FavoritesWidgetProvider;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ListGroupsActivity extends AppCompatActivity implements PurchasesUpdatedListener, BillingDynamics, ActivityDynamics, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {

    //Extras
    public static final String EXTRA_GROUP = "group";
    public static final String EXTRA_NEW_GROUP                       = "extra_key_new_group";
    public static final String EXTRA_LIST_INDEX = "extra_list_index";
    public static final String EXTRA_LIST_SIZE = "extra_list_size";

    //Miscellaneous
    public static final String TAG = "ListGroupsActivity";
    /**
     * Static, so other classes can read and set the sorting state. GROUPS_SORTING_CHANGED uses
     * groupToMove and groupToReorder as the pair to swap, and both are nulled whenever sorting
     * ends.
     */
    public static boolean sortingContext;
    public static Group groupToMove;
    public static Group groupToReorder;
    /**
     * Setting this to true makes the next onResume clear sorting mode, rebuild the list from the
     * database and refresh the widgets.
     */
    public static boolean dataChanged;
    private boolean mIsBillingServiceConnected;
    /**
     * Set in onCreate; billing, consent and dialog callbacks use it as their Context.
     */
    public Activity activity;
    Resources res;

    //Billing Client
    private BillingClient mBillingClient;

    //Broadcasts
    private BroadcastReceiver notificationReceiver;

    //Components
    private ListView lGroups;
    private TextView tEmptyListGroups;
    private Toolbar tTopBar;
    private List<Group> mListGroups;
    private List<Template> mListTemplates;
    private ListGroupsAdapter mAdapter;

    //Management
    private GroupDAO mGroupDao;
    private TemplateDAO mTemplateDao;

    //Sharing context
    private boolean sharingContext = false;
    private String sharingText;
    /**
     * -1 means no group id was received through onNewIntent.
     */
    private long updatedGroup = -1;

    //Consent
    private ConsentForm consentForm;

    //Ad
    private AdView mAdView;
    /**
     * The {@link FrameLayout} in the layout is where the banner is placed.
     */
    private FrameLayout adContainerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        //Broadcast receiver:
        //we have to unregister the broadcasts when we're done or we'll leak the receiver
        notificationReceiver = new Receiver();

        // Only these two actions reach Receiver. The registration is undone in releaseResources,
        // which onDestroy calls.
        IntentFilter iFilter = new IntentFilter("com.belrorio.texttemplates.GROUPS_SORTING_CHANGED");
        iFilter.addAction("com.belrorio.texttemplates.GROUP_TO_MOVE_SELECTED");
        registerReceiver(notificationReceiver, iFilter);


        setContentView(R.layout.activity_list_groups);

        //Retrieve references
        tTopBar = this.findViewById(R.id.tTopBar);

        //Set the top bar as the action bar
        setSupportActionBar(tTopBar);

        //Get the resources object to reference the strings.xml
        res = this.getResources();

        //Init the activity reference
        activity = this;

        //Init the management objects
        mGroupDao = new GroupDAO(this);
        mTemplateDao = new TemplateDAO(this);


        //Init every element in the layout
        initViews();

        //Create the initial list
        createList(false);

        String action;
        String type;

        Intent intent = getIntent();
        action = intent.getAction();
        type = intent.getType();

        //Check if it is a sharing intent
        if (Intent.ACTION_SEND.equals(action) && type != null) {

            //Check for text only
            if ("text/plain".equals(type)) {

                //Handle the incoming text
                handleSendText(intent);
            }
        }

        //Initialize the billing client
        initBillingClient();

        // Both flags are cleared after the first load, so the onResume that follows onCreate does
        // not rebuild the list a second time.
        dataChanged = false;
        BackupHelper.dataChanged = false;
    }


    /**
     * Initialize the billing client
     */
    public void initBillingClient(){

        //CreateIAB
        mBillingClient = BillingClient.newBuilder(activity).enablePendingPurchases().setListener(this).build();

        //Start the IAB connection
        startBillingConnection(new Runnable() {
            @Override
            public void run() {

                Log.d(TAG, "Setup successful. Querying inventory.");
                // Start of the chain: connect, query SKU details, query purchases, then initAds.
                // Each step runs only when the step before it succeeds.
                getBillingProducts();
            }
        });
    }


    /**
     * PurchasesUpdatedListener overridden method
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {}

    /**
     * BillingDynamics overridden method
     * This will be called in case we successfully connect to Google Play's billing client or if we could not connect at all.
     * @param executeOnSuccess Method to run once the connection has been established
     */
    @Override
    public void startBillingConnection(final Runnable executeOnSuccess) {
        // On a non-OK setup result executeOnSuccess is not run, so the chain stops at this point.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d(TAG, "Setup finished. Response code: " + billingResult.getResponseCode());
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    mIsBillingServiceConnected = true;
                    if (executeOnSuccess != null){
                        executeOnSuccess.run();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Clearing the flag makes the next executeBillingRequest reconnect before it runs
                // its request.
                mIsBillingServiceConnected = false;
            }
        });
    }

    /**
     * BillingDynamics overridden method
     * We want to make sure the service is connected before run the original method
     * @param runnable Method to run
     */
    @Override
    public void executeBillingRequest(Runnable runnable){

        // The request either runs now or waits until the new connection reports OK. A failed
        // reconnect drops the request.
        if (mIsBillingServiceConnected){
            runnable.run();
        }else {
            startBillingConnection(runnable);
        }
    }


    /**
     * BillingDynamics overridden method
     * Build the list of available SKUs
     */
    @Override
    public void getBillingProducts(){

        List<String> skusInApp = new ArrayList<>();

        skusInApp.add("com.belrorio.texttemplates.inapp.premium");

        // Only the premium SKU is queried, as an in-app product.
        querySkuDetailsAsync(BillingClient.SkuType.INAPP, skusInApp);
    }


    /**
     * BillingDynamics overridden method
     * Retrieve the available products
     * @param itemType Type of product
     * @param skuList List of available SKUs
     */
    @Override
    public void querySkuDetailsAsync(final String itemType, final List<String> skuList) {

        //Execute the request if the service is connected
        executeBillingRequest(new Runnable() {
            @Override
            public void run() {

                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(itemType);

                //Query Sequence
                mBillingClient.querySkuDetailsAsync(params.build(),
                        new SkuDetailsResponseListener() {
                            // Purchases are queried only when the details call succeeds with a
                            // non-null list. Otherwise initAds is never reached from this path.
                            @Override
                            public void onSkuDetailsResponse(BillingResult billingResult,
                                                             List<SkuDetails> skuDetailsList) {

                                //Process the result
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                        && skuDetailsList != null) {

                                    //Retrieve purchases
                                    queryPurchases(itemType);
                                }
                            }
                        });
            }
        });
    }


    /**
     * BillingDynamics overridden method
     * Retrieve the purchases
     * @param itemType Type of product
     */
    @Override
    public void queryPurchases(final String itemType) {

        //Execute the request if the service is connected
        executeBillingRequest(new Runnable() {
            @Override
            public void run() {

                //Reset premium
                Globals.savePreferences("com.belrorio.texttemplates.inapp.premium", false, "inapp", activity);

                //Query sequence - we reference the specific purchase type so we don't have to filter
                mBillingClient.queryPurchasesAsync(itemType, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {

                        // The premium flag was reset to false just before this query. A non-OK
                        // result therefore leaves the user as free, and initAds runs after this
                        // block whatever the result.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                            //Process purchases
                            for (Purchase purchase : purchases) {
                                ArrayList<String> skus = purchase.getSkus();
                                int purchaseState = purchase.getPurchaseState();

                                //Process each item in the list
                                if (skus.contains("com.belrorio.texttemplates.inapp.premium")) {

                                    // A pending purchase stores false; only PURCHASED grants
                                    // premium. When several purchases contain the SKU, the last
                                    // one processed decides the flag.
                                    Globals.savePreferences("com.belrorio.texttemplates.inapp.premium", purchaseState == Purchase.PurchaseState.PURCHASED, "inapp", activity);
                                }
                            }
                        }

                        //Rebuild the menu so the premium item shows the saved flag
                        invalidateOptionsMenu();

                        //Launch the ad sequence
                        initAds();
                    }
                });
            }
        });
    }


    /**
     * BillingDynamics overridden method
     * When the activity is destroyed, we need to disconnect from the Google Play's billingClient
     */
    @Override
    public void endBillingConnection() {

        // The client is ended and nulled whether it is connected, still connecting or disconnected.
        if (mBillingClient != null) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    /**
     * BillingDynamics overridden method
     */
    @Override
    public void handlePurchase(Purchase purchase) {}

    /**
     * BillingDynamics overridden method
     */
    @Override
    public void initiatePurchaseFlow(String purchaseType) {}


    /**
     * BillingDynamics overridden method
     */
    @Override
    public void consumePurchase(String purchaseToken){}


    /**
     * BillingDynamics overridden method
     */
    @Override
    public void acknowledgePurchase(String purchaseToken, AcknowledgePurchaseResponseListener listener) {}


    /**
     * Consent form
     */
    public void getConsentStatus(){

        //Retrieve the consent information status
        ConsentInformation consentInformation = ConsentInformation.getInstance(activity);
        String[] publisherIds = {"pub-0000000000000000"};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {

                //User's consent status successfully updated
                //-->Check for out of European Economic Area users
                boolean isInEea = ConsentInformation.getInstance(activity).isRequestLocationInEeaOrUnknown();

                // Stored for onCreateOptionsMenu, which uses it to show the change-consent item.
                // invalidateOptionsMenu rebuilds the menu with the new value.
                Globals.savePreferences("is_eea_or_unknown", isInEea, "preferences", activity);

                invalidateOptionsMenu();
                // Inside the EEA, only UNKNOWN asks the user. A stored personalized or
                // non-personalized status starts ads directly. Outside the EEA, ads are always
                // personalized.
                if (isInEea){

                    //EEA!
                    switch (consentStatus){

                        case UNKNOWN:
                            displayConsentForm();
                            break;
                        case PERSONALIZED:
                            initAds(true);
                            break;
                        case NON_PERSONALIZED:
                            initAds(false);
                            break;
                    }
                }else{

                    //Start the ads engine personalized
                    initAds(true);
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // On failure the last stored consent status decides the ad type.
                Log.e(TAG, "Error updating consent info: " + errorDescription);

                //Fall back to the stored consent configuration
                initDefaultAdsConfiguration();
            }
        });
    }


    /**
     * This method displays the consent form to the user
     */
    public void displayConsentForm(){

        URL privacyUrl = null;
        try {
            //Set the url for the privacy policy
            privacyUrl = new URL("https://privacy.example/p/privacy-policy-general.html");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        consentForm = new ConsentForm.Builder(this, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        // Consent form loaded successfully.
                        try{

                            // show can throw, for example when the activity is no longer in a
                            // state to display a dialog. Ads then fall back to non-personalized.
                            consentForm.show();
                        }catch (Exception e){

                            e.printStackTrace();

                            //Default to non personalized
                            initAds(false);
                        }
                    }

                    @Override
                    public void onConsentFormOpened() {
                        // Consent form was displayed.
                    }

                    @Override
                    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {

                        // Choosing ad-free opens the premium screen. Until a purchase is
                        // confirmed, non-personalized ads are still shown.
                        if (userPrefersAdFree){

                            //Offer the premium version
                            startPremiumActivity(res.getString(R.string.go_premium_be_happy), res.getString(R.string.go_premium));

                            //Default to non personalized
                            initAds(false);
                        }else{

                            //Set consent result
                            boolean personalized = AdsHelper.isPersonalizedAds(consentStatus);

                            // Persisted so that initDefaultAdsConfiguration can reuse the choice
                            // when the consent update fails later.
                            AdsHelper.setConsentStatus(activity, personalized);

                            //Start the ads engine
                            initAds(personalized);
                        }
                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                        // A load error starts no ads at all.
                        Log.e(TAG, "Error loading consent form: " + errorDescription);
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .withAdFreeOption()
                .build();

        consentForm.load();
    }

    /**
     * Initialize the default ads configuration - if the user's consent status is unknown, display non personalized ads
     */
    public void initDefaultAdsConfiguration(){

        //Default - if the consent status is unknown, display non personalized ads
        ConsentStatus consentStatus = AdsHelper.getConsentStatus(activity);
        boolean personalized = AdsHelper.isPersonalizedAds(consentStatus);

        // An unknown stored status always yields non-personalized ads.
        if (consentStatus.equals(ConsentStatus.UNKNOWN)){

            initAds(false);
        }else{

            initAds(personalized);
        }
    }

    /**
     * Google Ads start method - initialize the ads engine
     */
    public void initAds(){

        // Premium users skip the whole consent and ads sequence.
        if (!Globals.isPremiumUser(activity)){

            getConsentStatus();
        }
    }


    /**
     * Google Ads start method - initialize the ads engine
     * @param personalized If true, then set the request personalized
     */
    public void initAds(final boolean personalized){

        //Initialize the Google Mobile Ads SDK
        try{

            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {}
            });

            //Start the banner
            adContainerView = findViewById(R.id.ad_view_container);

            adContainerView.setVisibility(View.VISIBLE);
            // Since we're loading the banner based on the adContainerView size, we need to wait until this
            // view is laid out before we can get the width.
            adContainerView.post(new Runnable() {
                @Override
                public void run() {

                    loadBanner(personalized);
                }
            });
        }catch (Exception e){

            e.printStackTrace();
        }
    }

    /**
     * This method start the ads banner
     * @param personalized If true, then set the request personalized
     */
    private void loadBanner(boolean personalized){

        // Destroy the banner that this one replaces, then create the ad view.
        if (mAdView != null) mAdView.destroy();
        mAdView = new AdView(this);
        mAdView.setAdUnitId(res.getString(R.string.ads_groups_banner_id));
        // Clearing the container first means that repeated initAds calls, for example after a
        // consent change, leave a single banner.
        adContainerView.removeAllViews();
        adContainerView.addView(mAdView);

        // Determine the screen width (less decorations) to use for the ad width.
        AdSize adSize = getAdSize();

        // Set the adSize (width and height) for the banner.
        mAdView.setAdSize(adSize);

        // Start loading the ad in the background.
        mAdView.loadAd(AdsHelper.getAdRequest(personalized));
    }

    /**
     * We should load an adaptive-sized banner ad to provide the best user experience.
     * Adaptive banner ads will change height depending on the device and will be the same
     * size or near the same size as a standard sized banner (320 x 50) ad. Making the height of the
     * ad vary for different devices and screen sizes allows us to fill that space with ad content
     * instead of blank space. We can achieve this by using the maximum width of the ad size in code and
     * letting the height be adjusted dynamically by the SDK.
     */
    private AdSize getAdSize() {

        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Converts pixels to dp, which is the width the adaptive size expects. Example: 1080 px at
        // density 2.75 gives 392.7, which the cast truncates to 392 dp.
        int adWidth = (int) (widthPixels / density);

        // Return the ad size adjustable in height
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }


    public void refreshAd(){

        try{

            if(mAdView != null){

                // A user who became premium while this screen was in the background loses the
                // banner on the next resume. Otherwise the paused banner resumes.
                if (Globals.isPremiumUser(activity)) {

                    mAdView.destroy();
                    mAdView = null;

                    adContainerView.removeAllViews();
                    adContainerView.setVisibility(View.GONE);
                }else{

                    mAdView.resume();
                }
            }
        }catch (Exception e){

            e.printStackTrace();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseResources();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // The back key is always consumed. In sorting mode it only leaves sorting mode;
            // otherwise it finishes the activity.
            onKeyDownAction();

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onKeyDownAction(){

        if (sortingContext){

            releaseSortingContext();

            //Re-create the list
            refreshList(false);

            //Notify the changes
            if (mAdapter != null){

                mAdapter.notifyDataSetChanged();
            }

        }else{

            finish();
        }
    }

    private void initViews(){

        lGroups = findViewById(R.id.lGroups);
        tEmptyListGroups = findViewById(R.id.tEmptyListGroups);

        //Event Handlers
        lGroups.setOnItemClickListener(this);
        lGroups.setOnItemLongClickListener(this);
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Bundle extras = intent.getExtras();

        String action;
        String type;

        action = intent.getAction();
        type = intent.getType();

        //Check if it is a sharing intent
        if (Intent.ACTION_SEND.equals(action) && type != null) {

            //Check for text only
            if ("text/plain".equals(type)) {

                //Handle the incoming text
                handleSendText(intent);
            }
        }

        // EXTRA_NEW_GROUP defaults to -1, so the list and widgets are rebuilt only when a group id
        // was actually sent.
        if (extras != null){

            //Get the touched group id
            updatedGroup = extras.getLong(EXTRA_NEW_GROUP, -1);

            if (updatedGroup != -1){

                //Refresh list
                createList(true);
            }
        }
    }


    /**
     * This method handles text sharing
     * @param intent Incoming intent with the included text
     */
    private void handleSendText(Intent intent) {

        String incomingText = intent.getStringExtra(Intent.EXTRA_TEXT);

        // A missing text leaves sharing mode off. Otherwise the text waits until the user taps a
        // group.
        if (incomingText != null){

            //Start sharing context
            sharingContext = true;

            //Keep the shared text
            sharingText = incomingText;

            //Display a message to the user
            Globals.showToastMessage(Globals.getStringFromResources(R.string.select_group, activity), activity);
        }
    }


    /**
     * This method creates a new template for a shared text
     * @param name Name of the new template
     * @param incomingText Incoming text
     * @param selectedGroup Selected group by the user
     */
    public boolean createNewTemplate(String name, String incomingText, Group selectedGroup){

        //Check for empty text...
        if (Globals.isValidValue(incomingText)){

            // The selected group's templates are used both for the free limit and for the next
            // list index of the new template.
            mListTemplates = mTemplateDao.getTemplatesOfGroup(selectedGroup.getId());

            //Check if the resulting list will be valid (Free users can only have 10 templates maximum)
            if (!Globals.isPremiumUser(activity)){

                //Free user
                if (mListTemplates != null && mListTemplates.size() >= 10){

                    // For free users the limit is 10 templates in the selected group. The sharing
                    // mode ends and false stops onItemClick from opening any screen.
                    startPremiumActivity(res.getString(R.string.unlimited_services), res.getString(R.string.unlimited_templates_detail));

                    //Finish the sharing context
                    releaseSharingContext();

                    return false;
                }
            }

            //Create the new template
            mTemplateDao.createTemplate(name, "", selectedGroup.getColor(), incomingText,
                    "", "", "PHONE_NUMBER", -1, selectedGroup.getId(), ListTemplatesActivity.getNextListIndex(mListTemplates), "", 0);

            //Notify back to the user
            Globals.showToastMessage(Globals.getStringFromResources(R.string.text_saved_successfully, activity), activity);
        }

        //Finish the sharing context
        releaseSharingContext();

        // Also returns true when isValidValue rejects the text; nothing is saved, but the group
        // still opens.
        return true;
    }


    public void createList(boolean updateAppWidgets){

        //Retrieve the list of Groups
        mListGroups = mGroupDao.getAllGroups();

        //Set the adapter
        mAdapter = new ListGroupsAdapter(this, mListGroups, mGroupDao);
        // A new adapter is built on every call, so no positions from the previous adapter carry
        // over.
        lGroups.setAdapter(mAdapter);

        //Update the screen depending on the result
        refreshList(updateAppWidgets);
    }


    @Override
    public void onPause() {
        super.onPause();

        if(mAdView != null){

            mAdView.pause();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        //Check if the data changed
        if (ListGroupsActivity.dataChanged || BackupHelper.dataChanged){

            // A restore replaced the database underneath the DAOs, so they must be reopened before
            // createList reads from them. The flag is cleared only after the reopen.
            if (BackupHelper.dataChanged){

                //DB Instances needs to be refreshed
                refreshDb();

                BackupHelper.dataChanged = false;
            }

            // Any pending move pair refers to the old data, so sorting mode is dropped before the
            // list is rebuilt.
            releaseSortingContext();

            //Recreate the list
            createList(true);

            dataChanged = false;
        }

        //Check if there is an adapter defined
        if (mAdapter != null){

            mAdapter.notifyDataSetChanged();
        }

        //A purchase made on the premium screen shows in the menu on return
        invalidateOptionsMenu();

        refreshAd();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_list_groups, menu);

        //Premium stuff
        MenuItem itemGoPremium = menu.findItem(R.id.goPremium);
        MenuItem itemChangeConsent = menu.findItem(R.id.changeConsent);

        boolean isPremium = Globals.isPremiumUser(this);
        boolean isInEea = Globals.isRequestLocationInEeaOrUnknown(this);

        // The title shows the premium state. Change-consent is offered only to free users whose
        // location is in the EEA or unknown.
        itemGoPremium.setTitle(isPremium ? R.string.premium_user : R.string.go_premium);
        itemChangeConsent.setVisible(isInEea && !isPremium);


        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Bundle b = new Bundle();
        int i = item.getItemId();

        //Back button functionality
        if (i == android.R.id.home){

            finish();
            return false;
        }

        //Privacy Policy
        if (i == R.id.privacyPolicy){

            if (Globals.isConnected(activity)){

                Globals.startExternalActivity("https://privacy.example/p/privacy-policy-general.html", Intent.ACTION_VIEW, activity);
            }else{

                Globals.showToastMessage(Globals.getStringFromResources(R.string.not_online, activity), activity);
            }
            return false;
        }

        //Change consent
        if (i == R.id.changeConsent){

            displayConsentForm();

        }

        //Settings
        if (i == R.id.settings){
            Globals.startGenericActivity(activity, null, Intent.FLAG_ACTIVITY_NEW_TASK, SettingsActivity.class);
            return false;
        }


        //Sort Groups
        if (i == R.id.sortGroups){

            // Sorting needs at least two groups. Each tap toggles the mode, and turning it off
            // clears the pending pair.
            if (mListGroups != null && mListGroups.size() > 1){

                //Invert value for switching
                 sortingContext = !sortingContext;

                if (!sortingContext){

                    //Sorting has finished
                    releaseSortingContextResources();

                }else{

                    //When the user opts for sorting, display a message notification of the sorting context
                    Globals.showToastMessage(Globals.getStringFromResources(R.string.select_item_to_move, activity), activity);
                }

                //Re-create the list
                refreshList(false);

                //Notify the changes
                if (mAdapter != null){

                    mAdapter.notifyDataSetChanged();
                }
            }else{

                Globals.showToastMessage(Globals.getStringFromResources(R.string.not_enough_entries_to_enable_sorting, activity), activity);
            }

            return false;
        }


        //Go Premium
        if (i == R.id.goPremium) {

            startPremiumActivity(res.getString(R.string.go_premium_be_happy), res.getString(R.string.go_premium));

            return false;
        }


        //Delete All
        if (i == R.id.deleteAllGroups){

            showDialogConfirmation(new Runnable() {
                @Override
                public void run() {

                    deleteAllGroups();
                }
            }, res.getString(R.string.delete_all), res.getString(R.string.delete_all_groups_confirmation));

            return false;
        }

        //Add Group
        if (i == R.id.addGroup){

            //Check if the user can add more groups (Free users can only add 5 groups)
            if (!Globals.isPremiumUser(activity)){

                //Free user
                if (mListGroups != null && mListGroups.size() >= 5){

                    // Free users are limited to 5 groups. createGroupCopy applies the same check.
                    startPremiumActivity(res.getString(R.string.unlimited_services), res.getString(R.string.unlimited_groups_detail));

                    return false;
                }
            }

            //Build the bundle with the retrieved parameters
            b.putInt(EXTRA_LIST_SIZE, (mListGroups != null ? mListGroups.size() : 0));

            // The new group's index follows the last group in the list; see getNextListIndex.
            b.putLong(EXTRA_LIST_INDEX, getNextListIndex(mListGroups));

            //Declare and build the intent
            Globals.startGenericActivity(activity, b, Intent.FLAG_ACTIVITY_CLEAR_TOP, AddGroupActivity.class);

            return false;
        }


        //Rate!
        if (i == R.id.rate){

            if (Globals.isConnected(activity)){

                Globals.startExternalActivity("market://details?id=com.belrorio.texttemplates", Intent.ACTION_VIEW, activity);
            }else{

                Globals.showToastMessage(Globals.getStringFromResources(R.string.not_online, activity), activity);
            }
            return false;
        }

        //Share!
        if (i == R.id.share){

            Globals.startExternalActivity("https://play.google.com/store/apps/details?id=com.belrorio.texttemplates", activity);
            return false;
        }


        //Our other apps
        if (i == R.id.moreApps){

            if (Globals.isConnected(activity)){

                Globals.startExternalActivity("https://play.google.com/store/apps/dev?id=0000000000000000000", Intent.ACTION_VIEW, activity);
            }else{

                Globals.showToastMessage(Globals.getStringFromResources(R.string.not_online, activity), activity);
            }
            return false;
        }


        //Email Support
        if (i == R.id.emailSupport){

            if (Globals.isConnected(activity)){

                Globals.startEmailActivity(activity, new String[]{"support@mail.example"}, Globals.getSupportEmailSubject(activity), "");
            }else{

                Globals.showToastMessage(Globals.getStringFromResources(R.string.not_online, activity), activity);
            }
            return false;
        }
        return false;
    }



    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        //What was clicked?
        Group selectedGroup = mAdapter.getItem(position);

        //If the sharing context was activated, create a new template with the shared text
        boolean needToIncludeATemplate = false;
        if (sharingContext){

            // The template name is the current time in milliseconds. A false return means the
            // limit was hit and the premium screen is already showing.
            if (!createNewTemplate(String.valueOf(System.currentTimeMillis()), sharingText, selectedGroup)){

                return;
            }else{

                needToIncludeATemplate = true;
            }
        }

        Intent intent;

        Bundle b = new Bundle();
        b.putLong("extra_key_selected_group_id", selectedGroup.getId());
        b.putString("extra_key_selected_group_name", selectedGroup.getName());
        b.putString("extra_key_selected_group_color", selectedGroup.getColor());

        //If the group has no templates yet, lead the user straight to the template creation screen
        if (selectedGroup.getNoTemplates() > 0 || needToIncludeATemplate){

            // A group with templates, or one that just got the shared template, opens its list. An
            // empty group goes straight to template creation.
            intent = new Intent(this, ListTemplatesActivity.class);
        }else{

            intent = new Intent(this, AddTemplateActivity.class);
        }

        intent.putExtras(b);

        startActivity(intent);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        //What was clicked?
        Group selectedGroup = mAdapter.getItem(position);

        showItemOptionsSelector(selectedGroup, position);
        return true;
    }


    /**
     * Launches an alert dialog with contextual information for the selected item. <br>
     * Provide actions such as delete
     *
     * @param clickedGroup   Group that was clicked
     * @param clickedGroupPosition    Position of the clicked group
     */
    private void showItemOptionsSelector(final Group clickedGroup, int clickedGroupPosition) {

        //Create the alert dialog to show the multiple choice list of options
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(clickedGroup.getName());
        builder.setItems(new String[]{res.getString(R.string.create_copy), res.getString(R.string.delete)}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // which follows the order of the item array: 0 is copy, 1 is delete.
                switch (which){

                    case 0:

                        //Create a copy
                        createGroupCopy(clickedGroup);
                        break;
                    case 1:

                        //Delete the current group
                        showDialogConfirmation(new Runnable() {
                            @Override
                            public void run() {

                                deleteGroup(clickedGroup);
                            }
                        }, res.getString(R.string.delete), clickedGroup.getName());
                        break;
                }
            }
        });

        //After the alert dialog is set up, create the dialog object and show it
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }


    /**
     * This method creates a copy of the clicked group
     * @param clickedGroup Group to make the copy
     */
    private void createGroupCopy(Group clickedGroup) {

        //Check if the user can create more groups
        if (!Globals.isPremiumUser(activity)){

            //Free user
            if (mListGroups != null && mListGroups.size() >= 5){

                startPremiumActivity(res.getString(R.string.unlimited_services), res.getString(R.string.unlimited_groups_detail));

                return;
            }
        }

        //Create an exact copy of the touched group
        String name = clickedGroup.getName() + " (" + String.valueOf(System.currentTimeMillis()) + ")";

        // The copy reuses the source group's index rather than the next free one, so two groups
        // share that index until they are resorted. The name gets a millisecond suffix, for
        // example "Work (<millis>)".
        Group newGroup = mGroupDao.createGroup(name, clickedGroup.getDescription(), clickedGroup.getColor(), clickedGroup.getIndex(), clickedGroup.getIcon());

        //Create a copy of the templates
        List<Template> templates = mTemplateDao.getTemplatesOfGroup(clickedGroup.getId());

        //Create a copy in the database
        mTemplateDao.createTemplatesCopy(templates, newGroup.getId());

        //Notify the changes to the user
        createList(true);
    }


    /**
     * This method deletes a certain group from the DB, if it exists
     *
     * @param groupToDelete Group to delete
     */
    private void deleteGroup(Group groupToDelete){

        if (mGroupDao != null){
            // The group is removed from mListGroups by equality after the database delete. The
            // empty-list view is updated before the adapter gets the list.
            mGroupDao.deleteGroup(groupToDelete);

            //Update the list and notify the adapter of the change
            mListGroups.remove(groupToDelete);

            //Notify the change to the user
            refreshList(true);

            mAdapter.setItems(mListGroups);

            //Check if the sorting context needs to be finished
            if (mListGroups != null && mListGroups.size() > 1){

               // With two or more groups left, sorting mode stays on and only the pending pair is
               // cleared. With one or none, sorting mode ends because a move needs two groups.
               releaseSortingContextResources();
            }else{

               releaseSortingContext();
            }
            mAdapter.notifyDataSetChanged();

            //Notify the changes to the user
            Toast.makeText(this, R.string.group_deleted_successfully, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * This method deletes all groups from the DB, if they exist
     */
    private void deleteAllGroups(){

        // A null or empty list skips the delete and the toast.
        if (mListGroups != null && !mListGroups.isEmpty()){

            mGroupDao.deleteAllGroups();

            //Update the list and notify the adapter of the change
            mListGroups.clear();

            //Notify the change to the user
            refreshList(true);

            mAdapter.setItems(mListGroups);

            releaseSortingContext();

            mAdapter.notifyDataSetChanged();

            //Notify the changes to the user
            Toast.makeText(this, R.string.groups_deleted_successfully, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * This method start the PremiumActivity with the message values included
     * @param premiumTitle Title to display in the PremiumActivity
     * @param premiumMessage Message to display in the PremiumActivity
     */
    public void startPremiumActivity(String premiumTitle, String premiumMessage){

        Bundle b = new Bundle();
        b.putString("PREMIUM_TITLE", premiumTitle);
        b.putString("PREMIUM_MESSAGE", premiumMessage);

        Globals.startGenericActivity(activity, b, Intent.FLAG_ACTIVITY_NEW_TASK, PremiumActivity.class);
    }



    public void refreshList(boolean updateWidgets){

        //Update the screen depending on the result
        boolean isListEmpty = (mListGroups == null || mListGroups.isEmpty());
        tEmptyListGroups.setVisibility(isListEmpty ? View.VISIBLE : View.GONE);
        lGroups.setVisibility(isListEmpty ? View.GONE : View.VISIBLE);

        if (updateWidgets){

            updateWidgets();
        }
    }


    /**
     * This method releases the contexts, receivers, database instances, billing connection and ad
     */
    @Override
    public void releaseResources() {

        //Finish the sorting context?
        releaseSortingContext();

        //Also wrap up the sharing context (if needed)
        releaseSharingContext();

        //Unregister broadcast receivers
        try{

            // unregisterReceiver throws when the receiver is not registered. The exception is
            // caught so the DAOs, billing and ad are still released.
            unregisterReceiver(notificationReceiver);
        }catch (Exception e){

            e.printStackTrace();
        }

        //Dispose management objects
        mGroupDao.close();
        mTemplateDao.close();

        //Release billing connection
        endBillingConnection();

        //Destroy ad
        if (mAdView != null){
            mAdView.destroy();
        }
    }


    /**
     * This method release the sharing context
     */
    public void releaseSharingContext(){

        //Reset the sharing context
        sharingContext = false;
        sharingText = null;

    }


    /**
     * This method releases the temporal elements of the sorting context
     */
    public void releaseSortingContextResources(){

        groupToMove = null;
        groupToReorder = null;
    }


    /**
     * This method finish with the sorting context
     */
    public void releaseSortingContext(){

        //On finish, release the temporal elements
        releaseSortingContextResources();

        sortingContext = false;
    }


    /**
     * This method stores the new positions of the groups in the DB
     * @param fromGroup Group to move
     * @param toGroup Group to be in the new position
     *
     */
    public boolean sortItems(Group fromGroup, Group toGroup){

        //Find out how to sort the list
        try{
            if (mListGroups != null && mListGroups.size() > 1){

                if (fromGroup != null && toGroup != null){

                    // Example: dragging a group at position 1 onto the group at position 4 moves
                    // down, so the dragged group takes 4 and the target takes 3. Dragging from 4
                    // onto 1 moves up, so the dragged group takes 1 and the target takes 2. Equal
                    // positions return false before any database write.
                    long newPosition = toGroup.getPosition();
                    long outerIndex = newPosition;

                    //Up or down?
                    if (fromGroup.getPosition() < toGroup.getPosition()){

                        //Going down
                        outerIndex = newPosition - 1;
                    }else if (fromGroup.getPosition() > toGroup.getPosition()){

                        //Going up
                        outerIndex = newPosition + 1;
                    }else{

                        //Same place, finish the method
                        return false;
                    }


                    //Now calculate the new position of each of the items involved
                    long index = 0;
                    // Walks mListGroups in its current order. Every group other than the pair is
                    // renumbered from 0 upward through SortingHelper.getNewPosition, which is
                    // given both reserved positions. index only advances for those other groups.
                    for (int i = 0; i < mListGroups.size(); i++) {

                        Group iGroup = mListGroups.get(i);

                        if (iGroup.getId() == fromGroup.getId()){

                            //Update the position of the dragged item
                            mGroupDao.updateGroup(newPosition, iGroup.getId(), "position");

                        }else if (iGroup.getId() == toGroup.getId()){

                            //Update the position of the hovered item
                            mGroupDao.updateGroup(outerIndex, iGroup.getId(), "position");

                        }else{

                            //Update any other different item
                            index = SortingHelper.getNewPosition(index, newPosition, outerIndex);
                            mGroupDao.updateGroup(index, iGroup.getId(), "position");

                            index++;
                        }
                    }

                    // True means the positions were written to the database; mListGroups itself is
                    // not reordered, so the caller has to rebuild the list.
                    return true;
                }
            }
        }catch (Exception e){

            e.printStackTrace();
            return false;
        }

        return false;
    }


    /**
     * This method declares the logic for an incoming notification
     */
    private class Receiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            try
            {
                switch(intent.getAction()){

                    case "com.belrorio.texttemplates.GROUP_TO_MOVE_SELECTED":

                        //Got the incoming notification, refresh the list
                        refreshList(false);

                        //Notify the changes
                        if (mAdapter != null){

                            mAdapter.notifyDataSetChanged();
                        }

                        //Show a message notification to the user
                        Globals.showToastMessage(Globals.getStringFromResources(R.string.select_new_position, activity), activity);
                        break;

                    // groupToMove and groupToReorder must both be set by now. On success the pair
                    // is cleared but sortingContext stays on, so the user can make another move.
                    // Any other outcome only shows the error toast.
                    case "com.belrorio.texttemplates.GROUPS_SORTING_CHANGED":

                        //Sort the item in the original list
                        if (sortItems(groupToMove, groupToReorder)){

                            //Recreate the list
                            releaseSortingContextResources();
                            createList(true);
                        }else{

                            //Create an error message
                            Globals.showToastMessage(Globals.getStringFromResources(R.string.error, activity), activity);
                        }
                        break;
                }
            }catch (Exception e){

                e.printStackTrace();
            }
        }
    }


    /**
     * This method returns the next available index of the list
     * @param existingListGroups List whose next available index is going to be calculated
     * @return The next available index of the provided list
     */
    public static long getNextListIndex(List<Group> existingListGroups){

        long result = 0;

        try{

            if (existingListGroups != null && existingListGroups.size() > 0){

                // The next index is taken from the last element, not the largest index, so this
                // relies on the list's order. Example: if the last group's index is 7, the result
                // is 8. An empty or null list gives 0.
                result = existingListGroups.get(existingListGroups.size() - 1).getIndex() + 1;
            }
        }catch (Exception e){

            e.printStackTrace();
        }

        return result;
    }


    /**
     * This method shows an alert dialog asking the user to confirm an action
     * @param action Action to run on confirmation
     */
    private void showDialogConfirmation(final Runnable action, String title, String message) {

        //Create the alert dialog to ask for the user's permission
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(title);

        builder.setMessage(message);
        // Yes runs the action and then dismisses; No only dismisses.
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                //Execute the confirmed action
                if (action != null){

                    action.run();
                }

                dialog.dismiss();
            }
        });
        builder.setNeutralButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });

        //After the dialog is all set up, we create the dialog object and display it to the user
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }


    /**
     * This method updates all the widgets, use it to call the onReceive method of the Widget Provider
     */
    public void updateWidgets(){

        // An explicit broadcast with no action, sent straight to FavoritesWidgetProvider.
        Intent intentUpdateAllWidgets = new Intent(this, FavoritesWidgetProvider.class);

        sendBroadcast(intentUpdateAllWidgets);
    }


    /**
     * This method refreshes the DB instances - Backup and Restore function
     */
    public void refreshDb(){

        //init DAOs
        mGroupDao.close();
        // Both DAOs are closed and reopened so they read the restored database. Each open has its
        // own try, so one failure does not skip the other.
        mTemplateDao.close();

        try{

            mGroupDao.open();
        }catch (SQLException e){

            e.printStackTrace();
        }
        try{

            mTemplateDao.open();
        }catch (SQLException e){

            e.printStackTrace();
        }
    }
}
