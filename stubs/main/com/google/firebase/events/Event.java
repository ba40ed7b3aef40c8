package com.google.firebase.events;

/**
 * Stand-in for the Firebase components event: a payload tagged with the type that subscribers
 * are keyed under.
 */
public class Event<T> {
    private final Class<T> type;
    private final T payload;

    public Event(final Class<T> type, final T payload) {
        this.type = type;
        this.payload = payload;
    }

    /** The event type. */
    public Class<T> getType() {
        return type;
    }

    /** The payload. */
    public T getPayload() {
        return payload;
    }
}
