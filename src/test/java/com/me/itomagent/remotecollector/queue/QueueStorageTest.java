package com.me.itomagent.remotecollector.queue;

import static org.junit.jupiter.api.Assertions.assertEquals;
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

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.parallel.ResourceLock;

/** J4 data left in the queue is kept in state/queue files and read back after a restart, oldest first. */
@ResourceLock("test-home")
class QueueStorageTest {

    @Test
    void persistedQueueIsReloadedByANewQueueOnTheSameFolder() throws Exception {
        Path conf = Paths.get(System.getProperty("server.home"), "conf");
        Files.createDirectories(conf);
        Files.write(conf.resolve("log_config.conf"), List.of("log.module.1.file.pattern=rcout%g.txt", "log.module.1.logger.name=rcout"));
        LogManager.getInstance().initialize(conf.resolve("log_config.conf").toString(), conf.resolveSibling("logs").toString());

        Path folder = conf.resolveSibling("state/queue/reload-test");
        if (Files.exists(folder)) {
            try (Stream<Path> left = Files.list(folder)) {
                left.forEach(f -> f.toFile().delete());
            }
        }
        ITOMQueueImpl before = new ITOMQueueImpl(2);
        before.setStorage(new ITOMQueueStorageImpl("reload-test"));
        for (int i = 0; i < 5; i++) {
            before.enQueue(DataContainerUtil.getDataContainer("item-" + i, "id-" + i, "TEST", "TEST"));
        }
        assertTrue(before.persistData());

        ITOMQueueImpl after = new ITOMQueueImpl(2);
        after.setStorage(new ITOMQueueStorageImpl("reload-test"));
        assertEquals(3, after.getTotalNoOfFiles());
        StringBuilder read = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            read.append(after.getEntireData().stream().map(o -> (String) ((DataContainer) o).getObjectData()).collect(Collectors.joining(",", "", ";")));
            after.clearOutQueue();
        }
        assertEquals("item-0,item-1;item-2,item-3;item-4;", read.toString());
        assertTrue(after.isStorageEmpty());
    }
}
