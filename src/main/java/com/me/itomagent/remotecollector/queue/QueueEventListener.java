/*
 * Callbacks a queue fires on enqueue, dequeue and overflow to storage.
 */
package com.me.itomagent.remotecollector.queue;

public interface QueueEventListener<T> {

    void onEnqueue(T element);

    void onDequeue(T element);

    void onOverflow(T data, String fileName);
}
