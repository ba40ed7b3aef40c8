package com.google.firebase.components;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * Keeps subscribers per event type and holds published events in a queue until flushPending runs.
 * After that, events are dispatched immediately.
 */
class EventBus implements com.google.firebase.a.c, com.google.firebase.a.d {
  private final Map<Class<?>, ConcurrentHashMap<com.google.firebase.a.b_2<Object>, Executor>> subscribers = new HashMap();
  private Queue<com.google.firebase.a.a_2<?>> pendingEvents = new ArrayDeque();
  private final Executor defaultExecutor;

  EventBus(Executor defaultExecutor) {
    this.defaultExecutor = defaultExecutor;
  }

  /**
   * Subscribers are looked up under the lock but run outside it, each on its own executor.
   * Iterating outside the lock works because each per-type map is a ConcurrentHashMap.
   */
  public void a(com.google.firebase.a.a_2<?> event) {
    com.google.android.gms.common.internal.o.a(event);
    synchronized (this) {
      // events are queued until publishing is enabled
      if (this.pendingEvents != null) {
        this.pendingEvents.add(event);
        return;
      }
    }

    for (Map.Entry<com.google.firebase.a.b_2<Object>, Executor> entry : this.getSubscribers(event)) {
      entry.getValue().execute(() -> ((com.google.firebase.a.b_2) entry.getKey()).a(event));
    }
  }

  private synchronized Set<Map.Entry<com.google.firebase.a.b_2<Object>, Executor>> getSubscribers(com.google.firebase.a.a_2<?> event) {
    Map handlers = (Map) this.subscribers.get(event.a());
    return handlers == null ? Collections.emptySet() : handlers.entrySet();
  }

  /**
   * Subscribing the same handler again for a type replaces its executor rather than adding a
   * second entry.
   */
  public synchronized <T> void a(Class<T> type, Executor executor, com.google.firebase.a.b_2<? super T> handler) {
    com.google.android.gms.common.internal.o.a(type);
    com.google.android.gms.common.internal.o.a(handler);
    com.google.android.gms.common.internal.o.a(executor);
    if (!this.subscribers.containsKey(type)) {
      this.subscribers.put(type, new ConcurrentHashMap());
    }

    ((ConcurrentHashMap) this.subscribers.get(type)).put(handler, executor);
  }

  public <T> void a(Class<T> type, com.google.firebase.a.b_2<? super T> handler) {
    this.a(type, this.defaultExecutor, handler);
  }

  /**
   * Sets the queue to null under the lock so later publishes skip queuing. Queued events are then
   * republished in arrival order. A second call does nothing.
   */
  final void flushPending() {
    Queue queue = null;
    synchronized (this) {
      if (this.pendingEvents != null) {
        queue = this.pendingEvents;
        this.pendingEvents = null;
      }
    }

    if (queue != null) {
      Iterator iterator = queue.iterator();

      while (iterator.hasNext()) {
        com.google.firebase.a.a_2 pendingEvent = (com.google.firebase.a.a_2) iterator.next();
        this.a(pendingEvent);
      }

    }
  }
}
