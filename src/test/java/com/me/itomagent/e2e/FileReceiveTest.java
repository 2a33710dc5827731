package com.me.itomagent.e2e;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Files from the server: a zip leaving its folder or for no module is kept aside unprocessed; an unsigned pack is refused. */
class FileReceiveTest {

    private static Harness.Server server;
    private static Harness.Collector collector;
    private static Path work;

    @BeforeAll
    static void start() throws Exception {
        work = Harness.workDir("file-receive");
        server = new Harness.Server(work.resolve("server")).start();
        collector = new Harness.Collector(work, server).startAndWait();
    }

    @AfterAll
    static void stop() {
        collector.stop();
        server.stop();
    }

    @Test
    void zipLeavingItsFolderGoesToUnprocessedFilesAndUnsignedPackIsInvalid() throws Exception {
        server.sendFile(Harness.zip(work.resolve("escape.zip"),
                "fileProps.properties", "notificationType=25002\n", "../../escaped.txt", "x"));
        server.sendFile(Harness.zip(work.resolve("unknown.zip"), "fileProps.properties", "notificationType=99\n"));
        Path unprocessed = collector.home.resolve("state/unprocessedFiles/escape.zip");
        Harness.await("escape.zip kept aside", 200, () -> Files.exists(unprocessed));
        Harness.await("zip for no module kept aside", 200, () -> Files.exists(unprocessed.resolveSibling("unknown.zip")));
        assertFalse(Files.exists(collector.home.resolve("escaped.txt")));
        assertFalse(server.received().contains("STATUS=FILE RECEIVED"));

        server.sendFile(Harness.zip(work.resolve("unsigned.zip"),
                "fileProps.properties", "notificationType=25002\n", "setup.ppm", work.resolve("escape.zip")));
        Harness.await("unsigned pack refused", 200, () -> server.received().contains("STATUS=INVALID FILE RECEIVED"));
        assertTrue(server.received().contains("STATUS=FILE RECEIVED"));
        assertFalse(Files.exists(work.resolve("Upgrade/setup.ppm")));
    }
}
