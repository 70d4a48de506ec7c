/*
 * Connects script events to IAPHandler and sends results back as named script events. start()
 * clears all listeners and registers handlers for buyProduct, getProducts and hasSubscription.
 * Each event builds a new IAPHandler, so every request gets its own billing client. The static
 * senders below wrap each outcome, and hasSubscription answers with "true" or "false" under one
 * event name.
 */
package com.cocos.game;

import com.cocos.lib.JsbBridgeWrapper;

import java.util.Map;

import org.json.JSONObject;

public class JsbBridgeWrapperIAP {
    /**
     * Sends an empty payload because a cancel carries no data.
     */
    public static void buyProductCancel() {
        JsbBridgeWrapper.getInstance().dispatchEventToScript("buyProductCancel", "");
    }

    public static void buyProductError(String json) {
        JsbBridgeWrapper.getInstance().dispatchEventToScript("buyProductError", json);
    }

    public static void buyProductPending(String json) {
        JsbBridgeWrapper.getInstance().dispatchEventToScript("buyProductPending", json);
    }

    public static void buyProductSuccess(String json) {
        JsbBridgeWrapper.getInstance().dispatchEventToScript("buyProductSuccess", json);
    }

    public static void getProductsError(String json) {
        JsbBridgeWrapper.getInstance().dispatchEventToScript("getProductsError", json);
    }

    /**
     * Serializes the id-to-price map as a JSON object, for example {"coins_100":"$0.99"}.
     */
    public static void getProductsSuccess(Map<String, String> json) {
        JsbBridgeWrapper.getInstance().dispatchEventToScript("getProductsSuccess", new JSONObject(json).toString());
    }

    /**
     * Any failure to confirm a subscription is reported the same as having none.
     */
    public static void hasSubscriptionError() {
        JsbBridgeWrapper.getInstance().dispatchEventToScript("hasSubscription", "false");
    }

    public static void hasSubscriptionSuccess() {
        JsbBridgeWrapper.getInstance().dispatchEventToScript("hasSubscription", "true");
    }

    /**
     * Clears every script listener on the shared bridge, not just the ones registered by start().
     */
    public static void onDestroy() {
        JsbBridgeWrapper.getInstance().removeAllListeners();
        
        System.out.println("IAP - JsbBridgeWrapperIAP - Is destroyed!");
    }

    public static void start() {
        System.out.println("IAP - JsbBridgeWrapperIAP - Is started!");

        JsbBridgeWrapper jsbBridgeWrapper = JsbBridgeWrapper.getInstance();
        // Clearing first means calling start() again does not register the handlers twice.
        jsbBridgeWrapper.removeAllListeners();

        jsbBridgeWrapper.addScriptEventListener("buyProduct", (String data) -> {
            System.out.println("IAP - JsbBridgeWrapperIAP - Received buyProduct event from JS");

            // Only exceptions thrown while starting the request are caught here. Later failures
            // arrive through IAPHandler's callbacks instead.
            try {
                IAPHandler iap = new IAPHandler();
                iap.buyProduct(data);
            } catch(Exception e) {
                System.out.println("IAP - JsbBridgeWrapperIAP - Error during buyProduct: " + e.getMessage());
                buyProductError(e.getMessage());
            }
        });

        jsbBridgeWrapper.addScriptEventListener("getProducts", (String data) -> {
            System.out.println("IAP - JsbBridgeWrapperIAP - Received getProducts event from JS");

            try {
                IAPHandler iap = new IAPHandler();
                iap.getProducts(data);
            } catch(Exception e) {
                System.out.println("IAP - JsbBridgeWrapperIAP - Error during getProducts: " + e.getMessage());
                getProductsError(e.getMessage());
            }
        });

        jsbBridgeWrapper.addScriptEventListener("hasSubscription", (String data) -> {
            System.out.println("IAP - JsbBridgeWrapperIAP - Received hasSubscription event from JS");

            try {
                IAPHandler iap = new IAPHandler();
                iap.hasSubscription();
            } catch(Exception e) {
                System.out.println("IAP - JsbBridgeWrapperIAP - Error during hasSubscription: " + e.getMessage());
                // A synchronous failure here is reported through getProductsError.
                getProductsError(e.getMessage());
            }
        });
    }
}
