package com.google.firebase.events;

/**
 * Stand-in for the Firebase components publisher interface: hands an event to its subscribers.
 */
public interface Publisher {
    void publish(Event<?> event);
}
