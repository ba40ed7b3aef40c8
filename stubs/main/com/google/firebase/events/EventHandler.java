package com.google.firebase.events;

/**
 * Stand-in for the Firebase components event handler: called with each event of the type it
 * subscribed to.
 */
public interface EventHandler<T> {
    void handle(Event<T> event);
}
