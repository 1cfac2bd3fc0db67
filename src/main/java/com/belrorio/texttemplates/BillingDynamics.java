package com.belrorio.texttemplates;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * The billing steps of a screen that talks to the billing client: connect, query the products and
 * purchases, buy and acknowledge, disconnect.
 */
public interface BillingDynamics {
	void startBillingConnection(Runnable executeOnSuccess);

	void executeBillingRequest(Runnable runnable);

	void getBillingProducts();

	void querySkuDetailsAsync(String itemType, List<String> skuList);

	void queryPurchases(String itemType);

	void endBillingConnection();

	void handlePurchase(Purchase purchase);

	void initiatePurchaseFlow(String purchaseType);

	void consumePurchase(String purchaseToken);

	void acknowledgePurchase(String purchaseToken, AcknowledgePurchaseResponseListener listener);
}
