package com.google.firebase.a;

/**
 * Stand-in for the Firebase components event handler: called with each event of the type it
 * subscribed to.
 */
public interface b_2<T> {
    void a(a_2<T> event);
}
