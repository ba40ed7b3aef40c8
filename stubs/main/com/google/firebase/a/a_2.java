package com.google.firebase.a;

/**
 * Stand-in for the Firebase components event: a payload tagged with the type that subscribers
 * are keyed under.
 */
public class a_2<T> {
    private final Class<T> type;
    private final T payload;

    public a_2(final Class<T> type, final T payload) {
        this.type = type;
        this.payload = payload;
    }

    /** The event type. */
    public Class<T> a() {
        return type;
    }

    /** The payload. */
    public T b() {
        return payload;
    }
}
