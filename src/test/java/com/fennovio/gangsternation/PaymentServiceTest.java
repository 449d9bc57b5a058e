/*
 * Checks the payment bridge in two setups. In a plain start every call, including a consume with
 * unreadable metadata, answers with a failure event. With the app restarted under a static mock of
 * BillingClient.newBuilder, each query is answered by invoking the listener captured from the
 * mocked client, and each call must give a success event of a fixed shape. The purchase-update
 * listener is caught from the mocked builder and replayed once to check the separate
 * purchase_update event.
 */
package com.fennovio.gangsternation;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.RETURNS_SELF;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;

public class PaymentServiceTest extends AppTest {
    /**
     * A purchase's JSON as the page passes it to consume and as purchase events must pass it back
     * unchanged; token-1 is the token the consume answer carries.
     */
    private static final String PURCHASE = "{\"orderId\":\"GPA.1\",\"productId\":\"gold\","
            + "\"purchaseState\":0,\"purchaseToken\":\"token-1\"}";
    private static final String FAILED = "{\"success\":false}";

    @Test
    public void withoutGooglePlayEveryPaymentCallAnswersUnpaid() {
        // Consume with text that is not JSON still answers the page, with a failure event rather
        // than nothing.
        page().consume("not json", "signature");
        assertEquals(event("payments.consume", FAILED), lastEvent());
        page().querySkus("[\"gold\"]");
        assertEquals(event("payments.skus", FAILED), lastEvent());
        page().queryPurchases();
        assertEquals(event("payments.purchases", FAILED), lastEvent());
        page().purchase("gold");
        assertEquals(event("payments.purchase", FAILED), lastEvent());
        page().consume(PURCHASE, "signature");
        assertEquals(event("payments.consume", FAILED), lastEvent());
    }

    @Test
    public void paidBillingAnswersEachCallWithSuccess() throws Exception {
        BillingClient client = mock(BillingClient.class);
        // RETURNS_SELF lets the app chain the builder's setters on the mock, while build hands
        // back the mocked client.
        BillingClient.Builder builder = mock(BillingClient.Builder.class, RETURNS_SELF);
        when(builder.build()).thenReturn(client);
        // The static mock lasts only inside this block, so the app is restarted within it,
        // replacing the activity from the base setup.
        try (MockedStatic<BillingClient> billing = mockStatic(BillingClient.class)) {
            billing.when(() -> BillingClient.newBuilder(any(Context.class))).thenReturn(builder);
            startApp();
        }
        ArgumentCaptor<PurchasesUpdatedListener> updates = ArgumentCaptor.forClass(PurchasesUpdatedListener.class);
        // The listener the app registers on the builder receives purchases outside any query; it
        // is kept to replay one update later.
        verify(builder).setListener(updates.capture());
        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
        // ProductDetails is built from its JSON through its declared String constructor, reached
        // by reflection and made accessible.
        Constructor<ProductDetails> details = ProductDetails.class.getDeclaredConstructor(String.class);
        details.setAccessible(true);
        // The price is 1990000 micros; the skus event must pass it on as price_amount_micros
        // beside the formatted price, currency code and text fields.
        List<ProductDetails> gold = Collections.singletonList(details.newInstance("{\"productId\":\"gold\","
                + "\"type\":\"inapp\",\"title\":\"Gold (Game)\",\"name\":\"Gold\",\"description\":\"A bag\","
                + "\"oneTimePurchaseOfferDetails\":{\"priceAmountMicros\":1990000,"
                + "\"priceCurrencyCode\":\"USD\",\"formattedPrice\":\"$1.99\"}}"));
        List<Purchase> owned = Collections.singletonList(new Purchase(PURCHASE, "signature"));
        ArgumentCaptor<ProductDetailsResponseListener> detailsAnswer =
                ArgumentCaptor.forClass(ProductDetailsResponseListener.class);

        page().querySkus("[\"gold\"]");
        // Each async query is answered by calling its captured listener, as the library would when
        // the query completes.
        verify(client).queryProductDetailsAsync(any(QueryProductDetailsParams.class), detailsAnswer.capture());
        detailsAnswer.getValue().onProductDetailsResponse(ok, gold);
        assertEquals(event("payments.skus", "{\"success\":true,\"skus\":[{\"type\":\"inapp\","
                + "\"productId\":\"gold\",\"title\":\"Gold (Game)\",\"name\":\"Gold\",\"description\":\"A bag\","
                + "\"price\":\"$1.99\",\"price_amount_micros\":1990000,\"price_currency_code\":\"USD\"}]}"), lastEvent());

        ArgumentCaptor<PurchasesResponseListener> purchasesAnswer = ArgumentCaptor.forClass(PurchasesResponseListener.class);
        page().queryPurchases();
        verify(client).queryPurchasesAsync(any(QueryPurchasesParams.class), purchasesAnswer.capture());
        purchasesAnswer.getValue().onQueryPurchasesResponse(ok, owned);
        // Owned purchases go back as their original JSON inside the purchases array.
        assertEquals(event("payments.purchases", "{\"success\":true,\"purchases\":[" + PURCHASE + "]}"), lastEvent());

        when(client.launchBillingFlow(any(), any())).thenReturn(ok);
        page().purchase("gold");
        // A purchase queries the product details again, so this is the second query; the captor's
        // value is now the newest listener.
        verify(client, times(2)).queryProductDetailsAsync(any(QueryProductDetailsParams.class),
                detailsAnswer.capture());
        detailsAnswer.getValue().onProductDetailsResponse(ok, gold);
        // The purchase event only reports that the billing flow launched with OK; the bought items
        // arrive afterwards as purchase_update.
        assertEquals(event("payments.purchase", "{\"success\":true}"), lastEvent());
        updates.getValue().onPurchasesUpdated(ok, owned);
        assertEquals(event("payments.purchase_update", "{\"success\":true,\"purchases\":[" + PURCHASE + "]}"),
                lastEvent());

        ArgumentCaptor<ConsumeResponseListener> consumeAnswer = ArgumentCaptor.forClass(ConsumeResponseListener.class);
        page().consume(PURCHASE, "signature");
        verify(client).consumeAsync(any(), consumeAnswer.capture());
        // The consume answer carries token-1, the token inside PURCHASE.
        consumeAnswer.getValue().onConsumeResponse(ok, "token-1");
        assertEquals(event("payments.consume", "{\"success\":true}"), lastEvent());

        // Destroying the activity must end the billing connection.
        controller.pause().stop().destroy();
        verify(client).endConnection();
    }

    /**
     * Builds the exact script text the app evaluates for an event, for comparison with lastEvent.
     */
    private static String event(String name, String json) {
        return "GnAndroidApi.triggerEvent(\"" + name + "\", " + json + ");";
    }
}
