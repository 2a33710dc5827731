package com.me.itomagent.remotecollector.log;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J8 a logger as LogManager makes it: its file, its level, and lines holding secrets kept out. */
class LogWrapperTest {

    @Test
    void linesHoldingSecretsAreFilteredOut(@TempDir Path dir) throws Exception {
        Properties props = new Properties();
        props.setProperty("level", "INFO");
        Logger logger = new LogWrapper(dir.toString(), "filtered%g.txt", "filtered-test", props).getLogger();
        logger.info("connected to the proxy");
        logger.info("proxy Password is hunter2");
        logger.info("snmp community public");
        logger.fine("a debug line");
        String text = Files.readString(dir.resolve("filtered0.txt"));
        assertTrue(text.contains("[filtered-test]|[INFO]|") && text.contains("connected to the proxy"), text);
        assertFalse(text.contains("hunter2") || text.contains("community") || text.contains("debug line"), text);
    }
}
