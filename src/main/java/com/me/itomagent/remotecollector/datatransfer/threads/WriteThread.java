/*
 * Periodically sends queued data batches and then pending files to the server, serializing runs
 * with a ReentrantLock and an isRunning flag. Each run arms the next one 30 seconds later unless
 * halt_data_transfer is set. schedule(true) instead waits for any current run and pulls the next
 * one forward to about 10 ms away. While main_server_status is false nothing is sent, but runs
 * keep being armed at the normal interval. A data-send communication failure clears that shared
 * flag and reports a general failure, while failed file sends are put back for the next run.
 */
package com.me.itomagent.remotecollector.datatransfer.threads;

import com.me.itomagent.remotecollector.communication.fw.CommunicationException;
import com.me.itomagent.remotecollector.datatransfer.object.DataContainer;
import com.me.itomagent.remotecollector.datatransfer.object.DataContainerUtil;
import com.me.itomagent.remotecollector.datatransfer.sessions.ServerSession;
import com.me.itomagent.remotecollector.datatransfer.sessions.ServerSessionHandler;
import com.me.itomagent.remotecollector.fw.ObjectHolder;
import com.me.itomagent.remotecollector.log.LogManager;
import com.me.itomagent.remotecollector.queue.ITOMQueueIfc;
import com.me.itomagent.remotecollector.scheduler.ScheduleManager;

import java.io.File;
import java.io.NotSerializableException;
import java.text.MessageFormat;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WriteThread extends Thread {
    ITOMQueueIfc queue = null;
    /**
     * Seconds between runs; multiplied by 1000 before being added to the current millisecond time.
     */
    private int dataUpdateInterval = 30;
    private ScheduleManager myscheduler = null;
    /**
     * Raised only inside cancelAndWait; the data loop, the file loop and the post-run reschedule
     * all read it from other threads, hence volatile.
     */
    private volatile boolean halt_data_transfer = false;
    /**
     * Set and cleared by run while holding the lock; cancelAndWait polls it every 10 ms.
     */
    private volatile boolean isRunning = false;
    private final ReentrantLock lock = new ReentrantLock();
    private static Logger logger = Logger.getLogger("rcout");
    boolean isShutDown = false;

    public WriteThread(final ITOMQueueIfc que) {
        this.queue = que;
        initializeScheduler();
    }

    public void initializeScheduler() {
        if(myscheduler == null) {
            myscheduler = new ScheduleManager("WriteThread", 1);
        }
        schedule(false);
    }

    public void schedule(boolean immediately) {
        if(isShutDown) {
            logger.log(Level.INFO, "WriteThread : WriteThread is shut down. So, not scheduling the thread.");
            return;
        }
        // The server-down path skips the lock and keeps re-arming at the normal interval, so
        // sending resumes once the flag is true again.
        if(!ServerSessionHandler.main_server_status) {
            Logger.getLogger("rcout").log(Level.SEVERE, "WriteThread : Main Server is not reachable, so not scheduling the write thread");
            long time = System.currentTimeMillis() + (dataUpdateInterval * 1000);
            myscheduler.schedule(this, time);
            return;
        }
        lock.lock();
        try {
            if (immediately) {
                cancelAndWait();
                final long time = System.currentTimeMillis() + 10;
                myscheduler.cancel(this);
                myscheduler.schedule(this, time);
            }
            else {
                final long time = System.currentTimeMillis() + (dataUpdateInterval * 1000);
                myscheduler.schedule(this, time);
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Error in scheduling the WriteThread", e);
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Raises halt_data_transfer and waits in 10 ms steps until isRunning is false. The finally
     * block lowers the flag again even on interrupt, and in that case the interrupt status is
     * restored for the caller.
     */
    public void cancelAndWait() {
        lock.lock();
        try {
            halt_data_transfer = true;
            while (isRunning) {
                Thread.sleep(10);
            }
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            halt_data_transfer = false;
            lock.unlock();
        }
    }

    @Override
    public void run() {
        lock.lock();
        try {
            // Returning here runs finally but skips the reschedule at the end, because
            // schedule(false) has already armed the next run on its server-down path.
            if(!ServerSessionHandler.main_server_status) {
                schedule(false);
                return;
            }
            if (isRunning) {
                return;
            }
            isRunning = true;
            try {
                logger.log(Level.FINE, "Sending data to server");
                // Data goes before files; any Throwable from either is logged here so that finally
                // still clears isRunning and releases the lock.
                sendDataToServer();
                sendFilesToServer();
            } catch (final Throwable t) {
                logger.log(Level.SEVERE, "Error while sending data or files to server :: ", t);
            }
        } catch(Exception e) {
            logger.log(Level.SEVERE, "Error in run method responsible for sending data to server :: ", e);
        } finally {
            isRunning = false;
            lock.unlock();
        }
        // Read after the lock is released: if cancelAndWait, as called from schedule(true), has
        // raised the flag by now, the interval run is not armed here.
        if (!halt_data_transfer) {
            schedule(false);
        }
    }

    private boolean sendDataToServer() {
        boolean isSuccessful = false;
        try {
            // The queue's monitor is held for the whole loop, so other code synchronizing on the
            // same queue waits until every batch is sent, the halt flag stops the loop, or an
            // exception leaves it.
            synchronized (queue) {
                queue.persistData();
                // The count is taken right after persistData and fixes the number of rounds; for
                // example, 3 gives up to three rounds of getEntireData, send and clearOutQueue.
                int totalFiles = queue.getTotalNoOfFiles();
                Logger.getLogger("rcout").log(Level.FINE, MessageFormat.format("Total files to send to server :: {0}", totalFiles));
                for(int i=0; i < totalFiles && !halt_data_transfer; i++) {
                    List data = queue.getEntireData();
                    LogManager.getInstance().getLogger("rcout").log(Level.INFO, "sendDataToServer :: Getting entire data :: "+data.size());
                    DataContainer dc = null;
                    try {
                        dc = DataContainerUtil.getDataContainer(data, "MERGE", "CREATION", "FRAMEWORK");
                    } catch (NotSerializableException nse) {
                        logger.log(Level.SEVERE, "sendDataToServer :: queued data cannot be serialized, dropped :: ", nse);
                        // The batch is cleared without being sent, and the loop moves on to the
                        // next round.
                        queue.clearOutQueue();
                        continue;
                    }
                    dc.setDataPriority(-1);
                    dc.setSensorID(ObjectHolder.getServerCommAPI().getSensorID());
                    // isSuccessful turns true after the first write that returns, since write
                    // either returns true or throws; a later CommunicationException leaves it
                    // true.
                    isSuccessful = write(dc);
                    // Cleared only after write returns; on a CommunicationException the current
                    // batch stays in the queue and the loop ends.
                    queue.clearOutQueue();
                }
            }
        } catch (CommunicationException ce) {
            ServerSessionHandler.main_server_status = false;
            ServerSessionHandler.getInstance().generalFailure(ce.getMessage(),true);
        }
        return isSuccessful;
    }

    /**
     * Synchronized on this WriteThread. The reply from writeObject, when non-null, goes to the
     * session's publish, as ReadThread does with what it reads.
     */
    public synchronized boolean write(final DataContainer dc) throws CommunicationException {
        Logger.getLogger("rcout").log(Level.SEVERE,
                "WriteThread : Writing data to server with priority ID : " + dc.getDataPriority()+" NotficationID :: "+dc.getNotificationType());
        DataContainer receivedDC = ServerSession.commIfc.writeObject(dc);
        if(receivedDC != null) {
            ServerSessionHandler.getInstance().getSession().publish(receivedDC);
        }
        return true;
    }

    private void sendFilesToServer() {
        logger.log(Level.FINE, MessageFormat.format("Sending files is Empty :: {0}", ServerSession.fileQueue.isEmpty()));
        // Takes names from ServerSession.fileQueue one at a time, pausing one second after each.
        // It stops when the queue is empty, a send fails or halt_data_transfer is set.
        while(!ServerSession.fileQueue.isEmpty()) {
            logger.log(Level.INFO, "Sending file to server");
            if (halt_data_transfer) {
                break;
            }
            String zipFileName = (String) ServerSession.fileQueue.deQueue();
            logger.log(Level.INFO, MessageFormat.format("Sending file to server :: {0}", zipFileName));
            try {
                File file = new File(zipFileName);
                // A name whose file no longer exists is simply dropped from the queue.
                if (file.exists()) {
                    boolean fileProcessed = sendFileToServer(file);
                    logger.log(Level.INFO, MessageFormat.format("File sent to server :: {0} :: {1}", zipFileName, fileProcessed));
                    if(fileProcessed) {
                        file.delete();
                        if (file.exists()) {
                            file.deleteOnExit();
                        }
                    } else {
                        ServerSession.fileQueue.enQueue(zipFileName); // kept to be sent again at the next run
                        // Breaking ends this run's file sending, and the re-queued name waits for
                        // the next run.
                        break;
                    }
                }
                Thread.sleep(1 * 1000);
            } catch(Exception e) {
                logger.log(Level.SEVERE, "Error in sending file to server :: "+zipFileName, e);
            }
        }
    }

    /**
     * Sends with an empty Properties set; any failure comes back as false, which sendFilesToServer
     * treats like a refused file and re-queues.
     */
    private boolean sendFileToServer(File zipFile) {
        try {
            return sendFileToServer(zipFile, new Properties());
        } catch(Exception e) {
            logger.log(Level.SEVERE, "Error in sending file to server :: "+zipFile.getName(), e);
        }
        return false;
    }

    private synchronized boolean sendFileToServer(File zipFile, Properties fileProps) {
        try {
            return ServerSession.commIfc.sendFiles(zipFile, fileProps);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in sending file to server :: "+zipFile.getName(), e);
        }
        return false;
    }

    /**
     * isShutDown is set first so that later schedule calls return without arming another run.
     * Unsent queue data is persisted only when the queue is non-empty.
     */
    public void shutDown() {
        isShutDown = true;
        logger.log(Level.INFO, "WriteThread : WriteThread shutDown called.");
        if(myscheduler != null) {
            myscheduler.cancel(this);
            myscheduler.shutdown();
        }
        if(queue != null && !queue.isEmpty()) {
            queue.persistData();
        }
    }
}
