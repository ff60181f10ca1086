// Stand-in for the mobile ads SDK, which no reachable registry serves.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
