/*
 * Routes each published event to the handlers subscribed to its exact type, running each handler
 * on the executor it registered with. Events published before flushPending are held in a queue.
 * flushPending swaps that queue out and replays it through publish, and after that publish
 * dispatches directly. The instance lock guards the subscriber map and the queue, while the
 * per-type handler maps are concurrent so dispatch can iterate them outside the lock.
 */
package com.google.firebase.components;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

class EventBus implements Subscriber, Publisher {
  /**
   * Keyed by the event's type class and looked up exactly, so a handler for a supertype does not
   * receive subtype events; a handler registered twice for one type is stored once, keeping the
   * last executor.
   */
  private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> subscribers = new HashMap<>();
  private Queue<Event<?>> pendingEvents = new ArrayDeque<>();
  private final Executor defaultExecutor;

  EventBus(Executor defaultExecutor) {
    this.defaultExecutor = defaultExecutor;
  }

  public void publish(Event<?> event) {
    Preconditions.checkNotNull(event);
    synchronized (this) {
      // events are queued until publishing is enabled
      if (this.pendingEvents != null) {
        this.pendingEvents.add(event);
        return;
      }
    }

    // Handlers are started outside the lock; the entry set is a live view of a ConcurrentHashMap,
    // so a subscription added during dispatch may or may not be seen, and iteration does not
    // throw.
    for (Map.Entry<EventHandler<Object>, Executor> entry : this.getSubscribers(event)) {
      entry.getValue().execute(() -> ((EventHandler) entry.getKey()).handle(event));
    }
  }

  private synchronized Set<Map.Entry<EventHandler<Object>, Executor>> getSubscribers(Event<?> event) {
    Map<EventHandler<Object>, Executor> handlers = this.subscribers.get(event.getType());
    return handlers == null ? Collections.emptySet() : handlers.entrySet();
  }

  public synchronized <T> void subscribe(Class<T> type, Executor executor, EventHandler<? super T> handler) {
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(handler);
    Preconditions.checkNotNull(executor);
    if (!this.subscribers.containsKey(type)) {
      this.subscribers.put(type, new ConcurrentHashMap<>());
    }

    this.subscribers.get(type).put((EventHandler<Object>) handler, executor);
  }

  public <T> void subscribe(Class<T> type, EventHandler<? super T> handler) {
    this.subscribe(type, this.defaultExecutor, handler);
  }

  /**
   * The queue is detached and nulled in one locked step, so the replayed publish calls dispatch
   * instead of re-queueing; a second call finds null and does nothing.
   */
  final void flushPending() {
    Queue<Event<?>> queue = null;
    synchronized (this) {
      if (this.pendingEvents != null) {
        queue = this.pendingEvents;
        this.pendingEvents = null;
      }
    }

    if (queue != null) {
      for (Event<?> pendingEvent : queue) {
        this.publish(pendingEvent);
      }

    }
  }
}
