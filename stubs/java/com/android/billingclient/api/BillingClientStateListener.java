/* Stand-in for Google Play Billing, which no registry serves (a billing service is not rebuilt): told when the stand-in's connection is set up. */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingServiceDisconnected();

    void onBillingSetupFinished(BillingResult billingResult);
}
