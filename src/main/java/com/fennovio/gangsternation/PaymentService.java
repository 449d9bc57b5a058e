/*
 * Connects the page to Google Play Billing for one-time (INAPP) products. One BillingClient is
 * built and its connection started in the constructor. querySkus, queryPurchases, purchase and
 * consume each send an asynchronous request and answer later on their own "payments.*" event. The
 * listener given to the builder reports purchase changes as "payments.purchase_update". Every
 * reply is JSON with a success flag, and a failure is posted as just {"success":false}. teardown
 * ends the connection and is called from MainActivity.onDestroy.
 */
package com.fennovio.gangsternation;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentService {
    private final MainActivity mainActivity;
    private final WebViewService webViewService;
    private final BillingClient billingClient;

    private static final String TAG = PaymentService.class.getName();
    /**
     * Each request method posts only to its own event. purchase's event tells only whether the
     * flow launched; what the user then bought or cancelled comes through
     * JS_EVENT_PURCHASE_UPDATE.
     */
    private static final String JS_EVENT_PURCHASES = "payments.purchases";
    private static final String JS_EVENT_PURCHASE = "payments.purchase";
    private static final String JS_EVENT_CONSUME = "payments.consume";
    private static final String JS_EVENT_AVAILABLE = "payments.skus";
    private static final String JS_EVENT_PURCHASE_UPDATE = "payments.purchase_update";

    public PaymentService(MainActivity mainActivity, WebViewService webViewService) {
        this.mainActivity = mainActivity;
        this.webViewService = webViewService;

        // Receives purchase outcomes from the billing client, including those started by purchase.
        // A non-OK code, for example a user cancel, or a null list ends in a failure event.
        // Otherwise each purchase's original JSON is parsed back into an object, so the page gets
        // the fields Play returned.
        PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Log.w(TAG,  "purchaseUpdatedListener received error (" + billingResult.getResponseCode() + "): " + billingResult.getDebugMessage());
                    webViewService.triggerJsEvent(JS_EVENT_PURCHASE_UPDATE, "{\"success\":false}");
                    return;
                }

                if (purchases == null) {
                    Log.w(TAG,  "purchaseUpdatedListener received null purchases list.");
                    webViewService.triggerJsEvent(JS_EVENT_PURCHASE_UPDATE, "{\"success\":false}");
                    return;
                }

                try {
                    JSONArray purchasesArray = new JSONArray();
                    for(Purchase purchase: purchases) {
                        Log.d(TAG, "Received purchase update: " + purchase.getOriginalJson());
                        // Parsing instead of putting the string nests each purchase as an object,
                        // not a quoted string. Malformed JSON falls to the catch and its failure
                        // event.
                        purchasesArray.put(new JSONObject(purchase.getOriginalJson()));
                    }

                    JSONObject resultJSON = new JSONObject();
                    resultJSON.put("success", true);
                    resultJSON.put("purchases", purchasesArray);
                    webViewService.triggerJsEvent(JS_EVENT_PURCHASE_UPDATE, resultJSON);
                } catch (JSONException e) {
                    Log.e(TAG, "JSON failure in purchasesUpdatedListener", e);
                    webViewService.triggerJsEvent(JS_EVENT_PURCHASE_UPDATE, "{\"success\":false}");
                }
            }
        };

        // enablePendingPurchases lets purchases that are paid later be delivered to the listener
        // as pending.
        this.billingClient = BillingClient.newBuilder(this.mainActivity)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();

        // Setup finishes asynchronously. Its outcome and any later disconnect are only logged, so
        // the page learns of a missing connection only through a request's failure event.
        this.billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    Log.i(TAG, "billingClient connected.");
                } else {
                    Log.i(TAG, "billingClient setup finished with error (" + billingResult.getResponseCode() + "): " + billingResult.getDebugMessage());
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                Log.i(TAG, "billingClient disconnected.");
            }
        });
    }

    public void teardown() {
        this.billingClient.endConnection();
    }

    /**
     * Looks up store details for the given ids, all as INAPP products, and posts them as
     * "payments.skus". For example, ["coins_100"] yields {success:true, skus:[{type, productId,
     * title, name, description, price, price_amount_micros, price_currency_code}]}.
     */
    public void querySkus(ArrayList<String> skus) {
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String sku: skus) {
            products.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(sku)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build()
            );
        }

        QueryProductDetailsParams queryProductDetailsParams =
            QueryProductDetailsParams.newBuilder()
                .setProductList(products)
                .build();

        ProductDetailsResponseListener productDetailsResponseListener = new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Log.e(TAG, "Error on queryProductDetailsAsync (" + billingResult.getResponseCode() + "): " + billingResult.getDebugMessage());
                    webViewService.triggerJsEvent(JS_EVENT_AVAILABLE, "{\"success\":false}");
                    return;
                }

                // An OK reply with no products, such as when none of the ids exist in the store,
                // is reported as a failure, not as an empty list.
                if (productDetailsList.isEmpty()) {
                    Log.e(TAG, "Empty productDetailsList on queryProductDetailsAsync");
                    webViewService.triggerJsEvent(JS_EVENT_AVAILABLE, "{\"success\":false}");
                    return;
                }

                try {
                    JSONArray skusJSON = new JSONArray();
                    for (ProductDetails productDetail : productDetailsList) {
                        JSONObject productJSON = new JSONObject();
                        productJSON.put("type", productDetail.getProductType());
                        productJSON.put("productId", productDetail.getProductId());
                        productJSON.put("title", productDetail.getTitle());
                        productJSON.put("name", productDetail.getName());
                        productJSON.put("description", productDetail.getDescription());
                        ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = productDetail.getOneTimePurchaseOfferDetails();
                        // A product without a one-time offer has no price, and put with null
                        // removes the key, so these three fields are then absent.
                        // price_amount_micros is the price times 1,000,000, so 1990000 with code
                        // USD means 1.99 USD; price is the store's formatted text.
                        productJSON.put("price", (oneTimePurchaseOfferDetails != null) ? oneTimePurchaseOfferDetails.getFormattedPrice() : null);
                        productJSON.put("price_amount_micros", (oneTimePurchaseOfferDetails != null) ? oneTimePurchaseOfferDetails.getPriceAmountMicros() : null);
                        productJSON.put("price_currency_code", (oneTimePurchaseOfferDetails != null) ? oneTimePurchaseOfferDetails.getPriceCurrencyCode() : null);

                        skusJSON.put(productJSON);
                    }

                    JSONObject resultJSON = new JSONObject();
                    resultJSON.put("success", true);
                    resultJSON.put("skus", skusJSON);
                    webViewService.triggerJsEvent(JS_EVENT_AVAILABLE, resultJSON);
                } catch (JSONException e) {
                    Log.e(TAG, "JSON failure on querySkus", e);
                    webViewService.triggerJsEvent(JS_EVENT_AVAILABLE, "{\"success\":false}");
                }
            }
        };
        this.billingClient.queryProductDetailsAsync(queryProductDetailsParams, productDetailsResponseListener);
    }

    /**
     * Requests all existing purchases for the INAPP product type.
     *
     * Result:
     * { success: <Boolean>, purchases: [ PurchaseData ... ] }
     */
    public void queryPurchases() {
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();

        // An OK reply with an empty list still counts as success and posts an empty purchases
        // array.
        PurchasesResponseListener purchasesResponseListener = new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Log.w(TAG,  "queryPurchasesAsync received error (" + billingResult.getResponseCode() + "): " + billingResult.getDebugMessage());
                    webViewService.triggerJsEvent(JS_EVENT_PURCHASES, "{\"success\":false}");
                    return;
                }

                try {
                    JSONArray purchasesArray = new JSONArray();
                    for(Purchase purchase: list) {
                        Log.d(TAG, "Received purchase: " + purchase.getOriginalJson());
                        purchasesArray.put(new JSONObject(purchase.getOriginalJson()));
                    }

                    JSONObject resultJSON = new JSONObject();
                    resultJSON.put("success", true);
                    resultJSON.put("purchases", purchasesArray);
                    webViewService.triggerJsEvent(JS_EVENT_PURCHASES, resultJSON);
                } catch (JSONException e) {
                    Log.e(TAG, "JSON failure in queryPurchasesAsync", e);
                    webViewService.triggerJsEvent(JS_EVENT_PURCHASES, "{\"success\":false}");
                }
            }
        };

        this.billingClient.queryPurchasesAsync(
                params,
                purchasesResponseListener);
    }

    /**
     * Runs in two asynchronous steps. The details are fetched first because the billing flow needs
     * a ProductDetails object, not just an id, and the flow is launched from the details callback.
     * productId is final so the callback can use it.
     */
    public void purchase(final String productId) {
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(
                                Collections.singletonList(
                                        QueryProductDetailsParams.Product.newBuilder()
                                                .setProductId(productId)
                                                .setProductType(BillingClient.ProductType.INAPP)
                                                .build()))
                        .build();

        ProductDetailsResponseListener productDetailsResponseListener = new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                // Both checks share one failure event. Because isEmpty is checked second, the ||
                // short-circuit reads the list only on an OK code.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || productDetailsList.isEmpty()) {
                    Log.e(TAG, "Error retrieving ProductDetails for " + productId + " (" + billingResult.getResponseCode() + "): " + billingResult.getDebugMessage());
                    webViewService.triggerJsEvent(JS_EVENT_PURCHASE, "{\"success\":false}");
                    return;
                }

                // Only one product was requested, so the first entry is the one to buy.
                ProductDetails productDetails = productDetailsList.get(0);
                BillingFlowParams.ProductDetailsParams billingParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .build();
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(Collections.singletonList(billingParams))
                        .build();
                BillingResult result = billingClient.launchBillingFlow(mainActivity, billingFlowParams);
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Log.e(TAG, "Error launching purchase flow (" + result.getResponseCode() + "): " + result.getDebugMessage());
                    webViewService.triggerJsEvent(JS_EVENT_PURCHASE, "{\"success\":false}");
                    return;
                }
                // Success here means only that the purchase screen opened. Whether the user paid
                // arrives later on JS_EVENT_PURCHASE_UPDATE through the builder's listener.
                webViewService.triggerJsEvent(JS_EVENT_PURCHASE, "{\"success\":true}");
            }
        };
        this.billingClient.queryProductDetailsAsync(queryProductDetailsParams, productDetailsResponseListener);
    }

    /**
     * Rebuilds a Purchase from its original JSON text (metadata) and signature, then consumes it
     * by purchase token so the product can be bought again. Text that is not valid JSON ends in a
     * failure event before any billing call.
     */
    public void consume(String metadata, String signature) {

        Purchase purchase;
        try {
            purchase = new Purchase(metadata, signature);
        } catch(JSONException e) {
            Log.e(TAG, "JSON exception when consuming purchase", e);
            webViewService.triggerJsEvent(JS_EVENT_CONSUME, "{\"success\":false}");
            return;
        }
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(
                    BillingResult billingResult, String outToken) {
                // The returned token is not used; only the response code decides which event is
                // posted.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Log.w(TAG,  "Consume listener received error (" + billingResult.getResponseCode() + "): " + billingResult.getDebugMessage());
                    webViewService.triggerJsEvent(JS_EVENT_CONSUME, "{\"success\":false}");
                } else {
                    webViewService.triggerJsEvent(JS_EVENT_CONSUME, "{\"success\":true}");
                }
            }
        };
        this.billingClient.consumeAsync(consumeParams, listener);
    }
}
