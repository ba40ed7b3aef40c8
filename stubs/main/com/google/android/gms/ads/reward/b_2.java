package com.google.android.gms.ads.reward;

/**
 * Stand-in for the Google Mobile Ads reward item: the type and amount a rewarded video grants.
 */
public final class b_2 {
    private final String type;
    private final int amount;

    b_2(final String type, final int amount) {
        this.type = type;
        this.amount = amount;
    }

    /** The reward type. */
    public String a() {
        return type;
    }

    /** The reward amount. */
    public int b() {
        return amount;
    }
}
