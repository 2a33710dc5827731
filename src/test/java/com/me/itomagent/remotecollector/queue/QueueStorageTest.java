package com.me.itomagent.remotecollector.queue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.itomagent.remotecollector.datatransfer.object.DataContainer;
import com.me.itomagent.remotecollector.datatransfer.object.DataContainerUtil;
import com.me.itomagent.remotecollector.log.LogManager;
import com.me.itomagent.remotecollector.queue.storage.ITOMQueueStorageImpl;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.parallel.ResourceLock;

/** Data left in the queue is kept in state/queue files and read back after a restart, oldest first. */
@ResourceLock("test-home")
class QueueStorageTest {

    private static final Path CONF = Paths.get(System.getProperty("server.home"), "conf");

    @BeforeAll
    static void logs() throws Exception {
        Files.createDirectories(CONF);
        Files.write(CONF.resolve("log_config.conf"), List.of("log.module.1.file.pattern=rcout%g.txt", "log.module.1.logger.name=rcout"));
        LogManager.getInstance().initialize(CONF.resolve("log_config.conf").toString(), CONF.resolveSibling("logs").toString());
    }

    /** An ITOMQueueImpl on an emptied folder state/queue/NAME. */
    private static ITOMQueueImpl queue(String name, int maxSize) throws Exception {
        Path folder = CONF.resolveSibling("state/queue/" + name);
        if (Files.exists(folder)) {
            try (Stream<Path> left = Files.list(folder)) {
                left.forEach(f -> f.toFile().delete());
            }
        }
        ITOMQueueImpl queue = new ITOMQueueImpl(maxSize);
        queue.setStorage(new ITOMQueueStorageImpl(name));
        return queue;
    }

    private static DataContainer item(int i) throws Exception {
        return DataContainerUtil.getDataContainer("item-" + i, "id-" + i, "TEST", "TEST");
    }

    /** The items of the next FILES stored files, a file's items joined by "," and each file ended by ";". */
    private static String readFiles(ITOMQueueImpl queue, int files) {
        StringBuilder read = new StringBuilder();
        for (int i = 0; i < files; i++) {
            read.append(queue.getEntireData().stream().map(o -> (String) ((DataContainer) o).getObjectData()).collect(Collectors.joining(",", "", ";")));
            queue.clearOutQueue();
        }
        return read.toString();
    }

    @Test
    void persistedQueueIsReloadedByANewQueueOnTheSameFolder() throws Exception {
        ITOMQueueImpl before = queue("reload-test", 2);
        for (int i = 0; i < 5; i++) {
            before.enQueue(item(i));
        }
        assertTrue(before.persistData());

        ITOMQueueImpl after = new ITOMQueueImpl(2);
        after.setStorage(new ITOMQueueStorageImpl("reload-test"));
        assertEquals(3, after.getTotalNoOfFiles());
        assertEquals("item-0,item-1;item-2,item-3;item-4;", readFiles(after, 3));
        assertTrue(after.isStorageEmpty());
    }

    @Test
    void unsentDataIsPersistedAheadOfNewDataOnAFreshFolder() throws Exception {
        ITOMQueueImpl before = queue("unsent-test", 10);
        before.enQueue(item(0));
        before.getEntireData();
        before.enQueue(item(1));
        assertTrue(before.persistData());

        ITOMQueueImpl after = new ITOMQueueImpl(10);
        after.setStorage(new ITOMQueueStorageImpl("unsent-test"));
        assertEquals("item-0;item-1;", readFiles(after, 2));
    }

    @Test
    void whatIsEnqueuedWhilePersistingIsKept() throws Exception {
        ITOMQueueImpl queue = queue("persist-test", 1000);
        DataContainer[] items = new DataContainer[300];
        for (int i = 0; i < items.length; i++) {
            items[i] = item(i);
        }
        Thread producer = new Thread(() -> Stream.of(items).forEach(queue::enQueue));
        producer.start();
        while (producer.isAlive()) {
            queue.persistData();
        }
        queue.persistData();
        ITOMQueueStorageImpl storage = new ITOMQueueStorageImpl("persist-test");
        int kept = 0;
        while (!storage.isStorageEmpty()) {
            kept += storage.readData().size();
        }
        assertEquals(300, kept);
    }

    @Test
    void failedStorageWriteIsNotReportedAsEnqueued() throws Exception {
        ITOMQueueImpl queue = queue("enqueue-test", 1);
        Files.delete(CONF.resolveSibling("state/queue/enqueue-test"));
        assertTrue(queue.enQueue(item(0)));
        assertFalse(queue.enQueue(item(1)));
    }

    @Test
    void unreadableQueueFileDequeuesNothing() throws Exception {
        queue("dequeue-test", 2);
        Files.createFile(CONF.resolveSibling("state/queue/dequeue-test/queueData0.dmp"));
        ITOMQueueImpl queue = new ITOMQueueImpl(2);
        queue.setStorage(new ITOMQueueStorageImpl("dequeue-test"));
        assertNull(queue.deQueue());
    }

    @Test
    void clearedStorageCountsNoFilesAndReadsWhatIsWrittenNext() throws Exception {
        queue("clear-test", 2);
        ITOMQueueStorageImpl storage = new ITOMQueueStorageImpl("clear-test");
        storage.writeData(List.of(item(0)));
        storage.writeData(List.of(item(1)));
        storage.clearStorage();
        assertEquals(0, storage.getTotalNoOfFiles());
        storage.writeData(List.of(item(2)));
        assertEquals("item-2", ((DataContainer) storage.readData().get(0)).getObjectData());
    }

    @Test
    void queuedFileNamesArePersistedAndReloaded() throws Exception {
        ITOMQueueImpl before = queue("files-test", 10);
        before.enQueue("logs.zip");
        assertTrue(before.persistData());
        ITOMQueueImpl after = new ITOMQueueImpl(10);
        after.setStorage(new ITOMQueueStorageImpl("files-test"));
        assertEquals("logs.zip", after.deQueue());
    }
}
