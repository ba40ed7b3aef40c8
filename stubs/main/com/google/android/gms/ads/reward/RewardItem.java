package com.google.android.gms.ads.reward;

/**
 * Stand-in for the Google Mobile Ads reward item: the type and amount a rewarded video grants.
 */
public final class RewardItem {
    private final String type;
    private final int amount;

    RewardItem(final String type, final int amount) {
        this.type = type;
        this.amount = amount;
    }

    /** The reward type. */
    public String getType() {
        return type;
    }

    /** The reward amount. */
    public int getAmount() {
        return amount;
    }
}
