/*
 * Offers the premium in-app product and records its purchase. onCreate shows the title and message
 * from the extras and, for a user not yet premium, builds a billing client and connects; once
 * connected it queries the premium product's details, and their arrival enables the buy button. A
 * tap launches the billing flow with those details, and results come back through
 * onPurchasesUpdated, which hands each purchase to handlePurchase. Product queries, the purchase
 * flow and acknowledgements all go through executeBillingRequest, which reconnects first when the
 * connection flag is down, and onDestroy ends the connection.
 */
package com.belrorio.texttemplates;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.belrorio.texttemplates.util.Globals;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows why premium is offered (the "PREMIUM_TITLE" and "PREMIUM_MESSAGE" extras) and buys the
 * premium product. A completed purchase is acknowledged, then the premium flag is saved.
 */
public class PremiumActivity extends AppCompatActivity implements PurchasesUpdatedListener, BillingDynamics, ActivityDynamics {

	public static final String TAG = "PremiumActivity";
	/**
	 * Used both as the product id that is queried and matched in purchases and as the preference
	 * key of the premium flag, the same key Globals.isPremiumUser reads.
	 */
	public static final String SKU_PREMIUM = "com.belrorio.texttemplates.inapp.premium";

	/**
	 * Built only for a user who is not premium yet, so it stays null for a premium user;
	 * endBillingConnection sets it back to null.
	 */
	private BillingClient mBillingClient;
	/**
	 * Set true by a successful setup and false when the service disconnects; executeBillingRequest
	 * reads it to decide whether to reconnect before running a request.
	 */
	private boolean mIsBillingServiceConnected;
	/**
	 * Details of the premium product from the last successful query; it is null until they arrive,
	 * and while it is null initiatePurchaseFlow launches nothing.
	 */
	private SkuDetails mSkuDetails;

	private TextView tMessage;
	private Button bBuy;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_premium);

		Toolbar tTopBar = findViewById(R.id.tTopBar);
		setSupportActionBar(tTopBar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		tMessage = findViewById(R.id.tMessage);
		bBuy = findViewById(R.id.bBuy);
		// Without extras, the title and message stay as the layout sets them. With extras, a
		// missing title falls back to go_premium and a missing message to an empty text.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			setTitle(extras.getString("PREMIUM_TITLE", getString(R.string.go_premium)));
			tMessage.setText(extras.getString("PREMIUM_MESSAGE", ""));
		}
		bBuy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// INAPP must equal the stored details' type, or initiatePurchaseFlow launches
				// nothing.
				initiatePurchaseFlow(BillingClient.SkuType.INAPP);
			}
		});

		// Buying is offered once the product's details have arrived, and only to free users.
		bBuy.setEnabled(false);
		// The saved flag skips billing entirely: the button is hidden and no client is built.
		if (Globals.isPremiumUser(this)) {
			showPremium();
		} else {
			// The activity itself is the purchases listener, so the results of the billing flow
			// arrive in onPurchasesUpdated.
			mBillingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build();
			// The product query runs from the setup callback, so it runs only after a successful
			// setup.
			startBillingConnection(new Runnable() {
				@Override
				public void run() {
					getBillingProducts();
				}
			});
		}
	}

	private void showPremium() {
		tMessage.setText(R.string.already_premium);
		bBuy.setVisibility(View.GONE);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		releaseResources();
	}

	@Override
	public void releaseResources() {
		endBillingConnection();
	}

	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		// A canceled or failed flow, and an OK result that carries no purchase list, both show the
		// not-completed message.
		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
			for (Purchase purchase : purchases) {
				handlePurchase(purchase);
			}
		} else {
			Globals.showToastMessage(getString(R.string.purchase_not_completed), this);
		}
	}

	@Override
	public void startBillingConnection(final Runnable executeOnSuccess) {
		mBillingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				Log.d(TAG, "Setup finished. Response code: " + billingResult.getResponseCode());
				// Only an OK setup sets the flag and runs the waiting work. On any other code the
				// work is dropped and the flag keeps its value.
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					mIsBillingServiceConnected = true;
					if (executeOnSuccess != null) {
						executeOnSuccess.run();
					}
				}
			}

			@Override
			public void onBillingServiceDisconnected() {
				// Only the flag is cleared; the next request made through executeBillingRequest
				// reconnects.
				mIsBillingServiceConnected = false;
			}
		});
	}

	@Override
	public void executeBillingRequest(Runnable runnable) {
		// When disconnected, the work is handed to startBillingConnection and runs only if that
		// setup succeeds.
		if (mIsBillingServiceConnected) {
			runnable.run();
		} else {
			startBillingConnection(runnable);
		}
	}

	@Override
	public void getBillingProducts() {
		List<String> skusInApp = new ArrayList<>();
		skusInApp.add(SKU_PREMIUM);
		querySkuDetailsAsync(BillingClient.SkuType.INAPP, skusInApp);
	}

	/**
	 * Keeps the premium product's details for the purchase flow and offers the purchase.
	 */
	@Override
	public void querySkuDetailsAsync(final String itemType, final List<String> skuList) {
		executeBillingRequest(new Runnable() {
			@Override
			public void run() {
				SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(itemType).build();
				mBillingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
					@Override
					public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
						// Only the premium product is kept and enables the button. An error result
						// or a null list leaves the button disabled.
						if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
							for (SkuDetails skuDetails : skuDetailsList) {
								if (SKU_PREMIUM.equals(skuDetails.getSku())) {
									mSkuDetails = skuDetails;
									bBuy.setEnabled(true);
								}
							}
						}
					}
				});
			}
		});
	}

	/**
	 * The purchases are read at start by the groups screen; this screen learns of them through
	 * onPurchasesUpdated.
	 */
	@Override
	public void queryPurchases(String itemType) {}

	@Override
	public void endBillingConnection() {
		// The null check covers a premium user, for whom no client was built, and a second call;
		// clearing the field keeps the client from being ended twice.
		if (mBillingClient != null) {
			mBillingClient.endConnection();
			mBillingClient = null;
		}
	}

	/**
	 * A purchased premium product is acknowledged if it is not yet, then the premium flag is saved
	 * where Globals.isPremiumUser reads it.
	 */
	@Override
	public void handlePurchase(Purchase purchase) {
		// Purchases of other products are skipped, as are purchases not in the PURCHASED state, so
		// the flag is saved only for a completed premium purchase.
		if (!purchase.getSkus().contains(SKU_PREMIUM) || purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
			return;
		}
		// An acknowledged purchase needs no second acknowledgement, so the flag is saved at once.
		// Otherwise it is saved only after an OK acknowledgement.
		if (purchase.isAcknowledged()) {
			savePremium();
		} else {
			acknowledgePurchase(purchase.getPurchaseToken(), new AcknowledgePurchaseResponseListener() {
				@Override
				public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
					// If the acknowledgement fails, nothing is saved and the buy button stays
					// shown.
					if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
						savePremium();
					}
				}
			});
		}
	}

	private void savePremium() {
		// The flag is stored under SKU_PREMIUM in the "inapp" preferences, where isPremiumUser
		// looks, and then the screen switches to its premium state.
		Globals.savePreferences(SKU_PREMIUM, true, "inapp", this);
		showPremium();
	}

	@Override
	public void initiatePurchaseFlow(final String purchaseType) {
		executeBillingRequest(new Runnable() {
			@Override
			public void run() {
				// A tap made before the details arrive does nothing, since both the details and a
				// matching type are needed.
				if (mSkuDetails != null && purchaseType.equals(mSkuDetails.getType())) {
					BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(mSkuDetails).build();
					// The outcome of the flow is not returned here; it arrives later through
					// onPurchasesUpdated.
					mBillingClient.launchBillingFlow(PremiumActivity.this, params);
				}
			}
		});
	}

	/**
	 * Premium is not consumed: it is bought once and kept.
	 */
	@Override
	public void consumePurchase(String purchaseToken) {}

	@Override
	public void acknowledgePurchase(final String purchaseToken, final AcknowledgePurchaseResponseListener listener) {
		executeBillingRequest(new Runnable() {
			@Override
			public void run() {
				AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build();
				// The result goes to the given listener; the listener from handlePurchase saves
				// the flag only on OK.
				mBillingClient.acknowledgePurchase(params, listener);
			}
		});
	}
}
