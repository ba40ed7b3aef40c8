package com.google.firebase.components;

import static org.junit.Assert.*;

import com.google.firebase.a.a_2;
import com.google.firebase.a.b_2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class EventBusTest {
    private final List<String> seen = new ArrayList<>();
    private final EventBus bus = new EventBus(Runnable::run);
    private final b_2<String> handler = event -> seen.add(event.b());

    @Test
    public void publishIsQueuedUntilFlushThenDispatchedInOrder() {
        bus.a(String.class, handler);
        bus.a(Integer.class, event -> seen.add("int " + event.b()));
        bus.a(new a_2<>(String.class, "one"));
        bus.a(new a_2<>(String.class, "two"));
        assertTrue(seen.isEmpty());
        bus.flushPending();
        assertEquals(Arrays.asList("one", "two"), seen);
        bus.a(new a_2<>(String.class, "three"));
        assertEquals(Arrays.asList("one", "two", "three"), seen);
    }

    @Test
    public void resubscribeReplacesExecutorSecondFlushDoesNothingNullRejected() {
        List<Runnable> queued = new ArrayList<>();
        bus.a(String.class, handler);
        bus.a(String.class, queued::add, handler);
        bus.a(new a_2<>(String.class, "one"));
        bus.flushPending();
        bus.flushPending();
        assertTrue(seen.isEmpty());
        assertEquals(1, queued.size());
        queued.get(0).run();
        assertEquals(Arrays.asList("one"), seen);
        assertThrows(NullPointerException.class, () -> bus.a(null));
    }
}
