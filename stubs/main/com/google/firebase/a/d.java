package com.google.firebase.a;

/**
 * Stand-in for the Firebase components publisher interface: hands an event to its subscribers.
 */
public interface d {
    void a(a_2<?> event);
}
