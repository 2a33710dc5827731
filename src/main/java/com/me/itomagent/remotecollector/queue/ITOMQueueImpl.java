/*
 * Two-stage in-memory queue. enQueue appends to an incoming queue, while deQueue and getEntireData
 * serve from an outgoing queue. The outgoing queue is refilled only once it is empty: either by
 * moving all of incoming over when there is no storage or the storage is empty, or by reading a
 * batch from enabled, non-empty storage. When incoming reaches maxSize and storage is enabled,
 * incoming is written to storage before the new element is added. One ReentrantLock orders moves
 * between the queues and storage, and persistData flushes both queues to storage.
 */
package com.me.itomagent.remotecollector.queue;

import com.me.itomagent.remotecollector.datatransfer.object.DataContainer;
import com.me.itomagent.remotecollector.log.LogManager;
import com.me.itomagent.remotecollector.queue.storage.ITOMQueueStorage;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ITOMQueueImpl implements ITOMQueueIfc {

    /**
     * Resolved when the queue is constructed, so LogManager must already hold a config entry for
     * rcout, or construction throws NoSuchElementException.
     */
    private Logger logger = LogManager.getInstance().getLogger("rcout");

    private List<QueueEventListener<Object>> listeners = new CopyOnWriteArrayList<>();
    private ConcurrentLinkedQueue<Object> incomingQueue = new ConcurrentLinkedQueue<>();
    /**
     * Serves deQueue; each refill replaces this field with a new queue rather than adding to the
     * old one.
     */
    private ConcurrentLinkedQueue<Object> outgoingQueue = new ConcurrentLinkedQueue<>();
    private final ReentrantLock lock = new ReentrantLock();
    private ITOMQueueStorage storage = null;
    private int maxSize;
    private boolean storageEnabled = false;

    public ITOMQueueImpl(int maxSize) {
        this.maxSize = maxSize;
    }

    @Override
    public boolean enQueue(Object element) {
        LogManager.getInstance().getLogger("rcout")
                        .log(Level.INFO, "Enqueueing data :: " + element);
        // Null is rejected before the lock is taken and without notifying listeners, though the
        // logging above still runs.
        if (element == null) {
            return false;
        }
        lock.lock();
        try {

            // Spilling happens only when storage is enabled; without it, elements keep being added
            // past maxSize. Example with maxSize 3: a fourth enQueue writes the three held items
            // to storage, clears incoming on success, then adds the new one, leaving size 1.
            if (this.isFull() && isStorageEnabled()) {
                if (storage == null) {
                    throw new IllegalStateException("Storage is not initialized");
                }
                // Storage receives a copy. Incoming is cleared only when a non-empty file name
                // comes back; otherwise the old items stay and the new one is added on top of
                // them.
                String fileName = storage.writeData(new LinkedList<>(incomingQueue));
                if (fileName != null && !fileName.isEmpty()) {
                    incomingQueue.clear();
                }
                // Listeners are told of the overflow even when the write returned null or an empty
                // name.
                notifyOnOverFlow(element, fileName);
            }
            
            incomingQueue.add(element);
            LogManager.getInstance().getLogger("rcout")
                        .log(Level.INFO, "Enqueueing data :: " + element + " :: incoming Queue :: " + incomingQueue.isEmpty());
            // A listener that throws makes enQueue return false even though the element is already
            // in the queue.
            notifyOnEnqueue(element);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while enqueuing data", e);
            return false;
        } finally {
            lock.unlock();
        }

        return true;
    }

    @Override
    public Object deQueue() {

        // Getting Data from Storage if available
        lock.lock();
        try {
            LogManager.getInstance().getLogger("rcout")
                        .log(Level.INFO, "Dequeueing data :: " + outgoingQueue.isEmpty());
            // The refill runs only when outgoing is drained, so storage or incoming is consulted
            // once per batch, not once per element.
            if (outgoingQueue.isEmpty()) {
                // Incoming is used only when there is no storage or it reports empty; otherwise a
                // batch is read from storage, provided storage is enabled.
                if (storage == null || storage.isStorageEmpty()) {

                    // If Storage is empty and incoming queue is empty then return null
                    if (incomingQueue.isEmpty()) {
                        return null;
                    }
                    // If Storage is empty and incoming queue is not empty then get data from incoming Queue
                    outgoingQueue = new ConcurrentLinkedQueue<>(incomingQueue);
                                    LogManager.getInstance().getLogger("rcout")
                        .log(Level.INFO, "Dequeueing data :: " + outgoingQueue.isEmpty());
                    incomingQueue.clear();
                    
                } else if (isStorageEnabled()) {
                    List<Object> data = storage.readData();
                    outgoingQueue = new ConcurrentLinkedQueue<>(data);
                }

            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while dequeuing data", e);
        } finally {
            lock.unlock();
        }
        // The poll and the notification run after the lock is released. Listeners are notified
        // even when the poll yields null, while the early return above skips notification.
        Object element = outgoingQueue.poll();
        LogManager.getInstance().getLogger("rcout")
                        .log(Level.INFO, "Dequeueing data :: " + element);
        this.notifyOnDequeue(element);
        return element;
    }

    @Override
    public List<Object> getEntireData() {
        lock.lock();
        try {

           
            // Uses the same refill rule as deQueue but returns a copy without removing anything.
            // Repeated calls return the same items until deQueue or clearOutQueue takes them.
            // Incoming is still moved into outgoing as a side effect.
            if (outgoingQueue.isEmpty()) {

                if (storage == null || storage.isStorageEmpty()) {

                    // If Storage is empty and incoming queue is empty then return an empty list
                    if (incomingQueue.isEmpty()) {
                        return new ArrayList<>();
                    }

                    // If Storage is empty and incoming queue is not empty then get data from incoming Queue
                    outgoingQueue = new ConcurrentLinkedQueue<>(incomingQueue);
                    incomingQueue.clear();
                    
                } else if (isStorageEnabled()) {
                    List<Object> data = storage.readData();
                    outgoingQueue = new ConcurrentLinkedQueue<>(data);
                     LogManager.getInstance().getLogger("rcout")
                        .log(Level.INFO, "Getting entire data :: " + outgoingQueue.size());
                }
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while getting entire data", e);
        } finally {
            lock.unlock();
        }
        return new ArrayList<Object>(outgoingQueue);

    }

    @Override
    public boolean isFull() {
        // Counts only incoming; items in outgoing or storage never make the queue full.
        return incomingQueue.size() >= maxSize;
    }

    @Override
    public boolean isEmpty() {
        // True only when both queues are empty and storage, if set, reports empty. Having no
        // storage counts as empty here, whereas isStorageEmpty returns false in that case.
        return incomingQueue.isEmpty() && outgoingQueue.isEmpty() ? (storage != null ? storage.isStorageEmpty() : true) : false;
    }

    @Override
    public boolean setMaxSize(int size) {
        this.maxSize = size;
        return true;
    }

    @Override
    public boolean setEventListener(QueueEventListener<Object> listener) {
        listeners.add(listener);
        return true;
    }

    @Override
    public boolean clearQueue() {
        incomingQueue.clear();
        outgoingQueue.clear();
        return true;
    }

    @Override
    public boolean resetQueue() {
        return clearQueue();
    }

    @Override
    public boolean resetEventListeners() {
        listeners.clear();
        return true;
    }


    @Override
    public int size() {
        return incomingQueue.size();
    }

    @Override
    public boolean isStorageEnabled() {
        return storageEnabled;
    }

    @Override
    public boolean setStorage(ITOMQueueStorage storage) {
        // Setting storage also enables it; setStorageEnabled(false) can later turn spilling off
        // while keeping the reference.
        this.storage = storage;
        this.setStorageEnabled(true);
        return true;
    }

        @Override
    public boolean setStorageEnabled(boolean isStoreToFile) {
        this.storageEnabled = isStoreToFile;
        return true;
    }

    @Override
    public boolean isStorageEmpty() {
        return storage != null ? storage.isStorageEmpty() : false;
    }

    @Override
    public boolean isStorageFull() {
        return storage != null ? storage.isStorageFull() : false;
    }

            @Override
    public boolean notifyOnEnqueue(Object result) {

        // Iterating a CopyOnWriteArrayList sees the listeners present when the loop starts, so a
        // listener added during notification is not called in that pass. An exception from a
        // listener ends the loop and propagates.
        for (QueueEventListener<Object> listener : listeners) {
            listener.onEnqueue(result);
        }
        return true;
    }

    @Override
    public boolean notifyOnDequeue(Object dequeue) {

        for (QueueEventListener<Object> listener : listeners) {
            listener.onDequeue(dequeue);
        }
        return true;
    }

    @Override
    public boolean notifyOnOverFlow(Object data, String fileName) {
        for (QueueEventListener<Object> listener : listeners) {
            listener.onOverflow(data, fileName);
        }
        return true;
    }

    @Override
    public boolean clearOutQueue() {
        outgoingQueue.clear();
        return true;
    }

    @Override
    public boolean persistData() {
        lock.lock();
        try {
            try {

                // With storage disabled this does nothing and reports success.
                if (!isStorageEnabled()) {
                    return true;
                }
                if (storage == null) {
                    throw new IllegalStateException("Storage is not initialized");
                }

                // Persisting Data from incoming Queue if available
                if (!incomingQueue.isEmpty()) {
                    for (Object element : incomingQueue) {
                        logger.log(Level.INFO, MessageFormat.format("Persisting data Incoming Queue :: {0}",(element instanceof DataContainer ? ((DataContainer) element).getObjectData() : element)));
                    }
                    // Incoming goes through writeData and is cleared only after that call returns;
                    // a failure here returns false before outgoing is touched.
                    storage.writeData(new LinkedList<>(incomingQueue));
                    incomingQueue.clear();
                }

            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error while persisting data", e);
                return false;
            }

            try {
                // Persisting Data from outgoing Queue if available
                if (!outgoingQueue.isEmpty()) {
                    for (Object element : outgoingQueue) {
                        logger.log(Level.INFO, MessageFormat.format("Persisting data outGoing :: {0}", (element instanceof DataContainer ? ((DataContainer) element).getObjectData() : element)));
                    }
                    // Outgoing is saved through writeDataFirst rather than writeData, and then
                    // cleared.
                    storage.writeDataFirst(new LinkedList<>(outgoingQueue));
                    outgoingQueue.clear();
                }
                return true;
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error while persisting data", e);
                return false;
            }
    
        } finally {
            lock.unlock();
        }
    }

    @Override
    public int getTotalNoOfFiles() {
        if (!isStorageEnabled()) {
            return 0;
        }
        if (storage == null) {
            // Reached only when storage was enabled through setStorageEnabled(true) without
            // setStorage ever being called.
            throw new IllegalStateException("Storage is not initialized");
        }
        return storage.getTotalNoOfFiles();
    }
}
