/*
 * Checks that the event bus queues events until a flush and that each subscription can have its
 * own executor. The bus is built with an inline executor, so handlers run on the calling thread
 * unless a subscription supplies another.
 */
package com.google.firebase.components;

import static org.junit.Assert.*;

import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class EventBusTest {
    private final List<String> seen = new ArrayList<>();
    private final EventBus bus = new EventBus(Runnable::run);
    private final EventHandler<String> handler = event -> seen.add(event.getPayload());

    /**
     * Events published before flushPending are held, and the flush delivers them in publish order.
     * Once flushed, later publishes go straight to subscribers. The Integer subscriber never fires
     * because only String events are published.
     */
    @Test
    public void publishIsQueuedUntilFlushThenDispatchedInOrder() {
        bus.subscribe(String.class, handler);
        bus.subscribe(Integer.class, event -> seen.add("int " + event.getPayload()));
        bus.publish(new Event<>(String.class, "one"));
        bus.publish(new Event<>(String.class, "two"));
        assertTrue(seen.isEmpty());
        bus.flushPending();
        assertEquals(Arrays.asList("one", "two"), seen);
        bus.publish(new Event<>(String.class, "three"));
        assertEquals(Arrays.asList("one", "two", "three"), seen);
    }

    /**
     * Subscribing the same handler again with a collecting executor replaces the inline one. The
     * flush then hands a single task to the list instead of running it, and the second flush finds
     * nothing left to deliver.
     */
    @Test
    public void resubscribeReplacesExecutorSecondFlushDoesNothingNullRejected() {
        List<Runnable> queued = new ArrayList<>();
        bus.subscribe(String.class, handler);
        bus.subscribe(String.class, queued::add, handler);
        bus.publish(new Event<>(String.class, "one"));
        bus.flushPending();
        bus.flushPending();
        assertTrue(seen.isEmpty());
        assertEquals(1, queued.size());
        queued.get(0).run();
        assertEquals(Arrays.asList("one"), seen);
        assertThrows(NullPointerException.class, () -> bus.publish(null));
    }
}
