/* Stand-in for Google Play Billing, which no registry serves (a billing service is not rebuilt): receives the purchases owned. */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
