package com.google.firebase.a;

import java.util.concurrent.Executor;

/**
 * Stand-in for the Firebase components subscriber interface: registers handlers per event type.
 */
public interface c {
    /** Subscribes handler to events of type, run on executor. */
    <T> void a(Class<T> type, Executor executor, b_2<? super T> handler);

    /** Subscribes handler to events of type, run on the default executor. */
    <T> void a(Class<T> type, b_2<? super T> handler);
}
