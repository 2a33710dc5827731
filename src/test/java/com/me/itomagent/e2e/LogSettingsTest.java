package com.me.itomagent.e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Log level change and log upload (file sending as the program joins it). */
class LogSettingsTest {

    private static Harness.Server server;
    private static Harness.Collector collector;

    @BeforeAll
    static void start() throws Exception {
        Path work = Harness.workDir("log-settings");
        server = new Harness.Server(work.resolve("server")).start();
        collector = new Harness.Collector(work, server).startAndWait();
    }

    @AfterAll
    static void stop() {
        collector.stop();
        server.stop();
    }

    @Test
    void debugLevelIsSetAndStoredThenLogsAreUploaded() throws Exception {
        String sensorId = collector.sensorId();
        server.send(Harness.container(Harness.props("LOGLEVEL=DEBUG"), 2, 1, "LOGUPDATE", sensorId));
        Harness.await("level stored", 30, () -> Harness.read(collector.home.resolve("conf/log_config.conf")).contains("log.global.level=FINE"));

        server.send(Harness.container(new Properties(), 2, 1, "GETLOGFILE", sensorId));
        File files = server.folder.resolve("files").toFile();
        Harness.await("log zip", 60, () -> files.list() != null && files.list().length > 0);
        assertTrue(collector.log("rcout").contains("|[FINE]|"));
        try (ZipFile zip = new ZipFile(files.listFiles()[0])) {
            Set<String> names = zip.stream().map(e -> e.getName()).collect(Collectors.toSet());
            assertTrue(names.contains("Logs/rcout0.txt") && names.contains("Logs/startup0.txt"), names.toString());
            Properties fileProps = new Properties();
            fileProps.load(zip.getInputStream(zip.getEntry("fileProps.properties")));
            assertEquals("25001", fileProps.getProperty("notificationType"));
            assertEquals(sensorId, fileProps.getProperty("collectorID"));
        }
    }
}
