// Stand-in for Google Play Billing's Purchase, which is not served here.
package com.android.billingclient.api;

public class Purchase {
}
