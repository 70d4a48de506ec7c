/*
 * Drives the IAP bridge against a store that answers at once and takes no payment, so every reply
 * lands in GameScript's received list before the call returns. Product queries reply
 * getProductsSuccess with a JSON map from id to price. Billing flows end in buyProductCancel.
 * Purchase updates handed straight to an IAPHandler reach the script as success, pending, cancel
 * or error. Each test gets a freshly launched activity.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IAPTest {
    private GameScript script;

    @Before
    public void launch() {
        script = new GameScript().launch();
    }

    private static BillingResult result(int responseCode, String debugMessage) {
        return BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage(debugMessage).build();
    }

    /**
     * Requires exactly one reply named getProductsSuccess, then parses the text after that name
     * and its space as JSON.
     */
    private JSONObject prices(List<String> replies) throws Exception {
        assertEquals(1, replies.size());
        assertEquals("getProductsSuccess", replies.get(0).split(" ")[0]);
        return new JSONObject(replies.get(0).substring("getProductsSuccess ".length()));
    }

    @Test
    public void getProductsRepliesWithThePricesOfTheKnownProducts() throws Exception {
        // The map holds only the two known ids; unknown_item is left out.
        JSONObject prices = prices(script.replies("getProducts", "remove_ads,premium_subscription_monthly,unknown_item"));
        assertEquals(2, prices.length());
        assertEquals("$2.99", prices.getString("remove_ads"));
        assertEquals("$3.49", prices.getString("premium_subscription_monthly"));

        assertEquals("$0.99", prices(script.replies("getProducts", "coins_small")).getString("coins_small"));

        script.received.clear();
        // getProduct is called directly, without a script event, yet it still dispatches
        // getProductsSuccess to the script, which is why received is cleared first.
        new IAPHandler().getProduct("premium_subscription_monthly");
        assertEquals("$3.49", prices(script.received).getString("premium_subscription_monthly"));
    }

    @Test
    public void buyingEndsAsTheUnpaidStoreAnswers() throws Exception {
        assertEquals(List.of("buyProductCancel "), script.replies("buyProduct", "remove_ads"));
        // A subscription sold without one of its offer tokens would end in buyProductError.
        assertEquals(List.of("buyProductCancel "), script.replies("buyProduct", "premium_subscription_monthly"));
    }

    @Test
    public void purchaseOutcomesReachTheScript() throws Exception {
        String purchased = "{\"productId\":\"remove_ads\",\"purchaseState\":1,\"purchaseToken\":\"t1\"}";
        String pending = "{\"productId\":\"coins_large\",\"purchaseState\":2,\"purchaseToken\":\"t2\"}";
        IAPHandler handler = new IAPHandler();

        // Four outcomes in turn: OK with a purchased purchase gives success with its JSON, and OK
        // with a pending one gives pending. USER_CANCELED gives a cancel with an empty argument.
        // Code 6 gives an error whose argument is the debug message.
        handler.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK, ""), List.of(new Purchase(purchased)));
        handler.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK, ""), List.of(new Purchase(pending)));
        handler.onPurchasesUpdated(result(BillingClient.BillingResponseCode.USER_CANCELED, ""), null);
        handler.onPurchasesUpdated(result(6, "Service unavailable"), null);

        assertEquals(List.of("buyProductSuccess " + purchased, "buyProductPending " + pending, "buyProductCancel ",
                "buyProductError Service unavailable"), script.received);
    }

    @Test
    public void hasSubscriptionRepliesFalseWithNothingOwned() throws Exception {
        assertEquals(List.of("hasSubscription false"), script.replies("hasSubscription", ""));
    }

    @Test
    public void startingTheIAPBridgeRemovesEveryListenerFirst() throws Exception {
        // A second start clears every listener, the AI's included, and puts back only the IAP
        // ones, so initializeDLL then gets no reply.
        JsbBridgeWrapperIAP.start();
        assertEquals(List.of("hasSubscription false"), script.replies("hasSubscription", ""));
        assertEquals(List.of(), script.replies("initializeDLL", ""));
    }
}
