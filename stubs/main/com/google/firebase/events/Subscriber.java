package com.google.firebase.events;

import java.util.concurrent.Executor;

/**
 * Stand-in for the Firebase components subscriber interface: registers handlers per event type.
 */
public interface Subscriber {
    /** Subscribes handler to events of type, run on executor. */
    <T> void subscribe(Class<T> type, Executor executor, EventHandler<? super T> handler);

    /** Subscribes handler to events of type, run on the default executor. */
    <T> void subscribe(Class<T> type, EventHandler<? super T> handler);
}
