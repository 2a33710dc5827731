/*
 * Contract for a bounded queue of arbitrary objects. When the queue is full it can spill to an
 * ITOMQueueStorage, and it reports enqueue, dequeue and overflow events to registered listeners.
 */
package com.me.itomagent.remotecollector.queue;

import com.me.itomagent.remotecollector.queue.storage.ITOMQueueStorage;

import java.util.List;

public interface ITOMQueueIfc {

    public boolean enQueue(Object data);

    public Object deQueue();

    /**
     * Raw List type: the contract does not fix the element type.
     */
    public List getEntireData();

    public boolean isFull();

    public boolean isEmpty();

    public boolean setMaxSize(int size);

    public boolean setEventListener(QueueEventListener<Object> listener);

    public boolean clearQueue();

    public boolean resetQueue(); 

    public boolean resetEventListeners();

    public int size();

    public boolean isStorageEnabled();

    public boolean setStorage(ITOMQueueStorage storage);

    public boolean setStorageEnabled(boolean enabled);

    public boolean isStorageEmpty();

    public boolean isStorageFull();

    public boolean notifyOnEnqueue(Object result);

    public boolean notifyOnDequeue(Object dequeue);

    public boolean notifyOnOverFlow(Object data, String filename);

    public boolean clearOutQueue();

    public boolean persistData();
    
    public int getTotalNoOfFiles();

}
