package com.me.itomagent.remotecollector.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A logger as LogManager makes it: its settings, its file, its level, and lines holding secrets kept out. */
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

    @Test
    void eachModuleIsFiledUnderItsOwnLoggerNameWhereverItStands(@TempDir Path dir) throws Exception {
        Path conf = Files.write(dir.resolve("log_config.conf"), List.of("log.module.1.logger.name=first", "log.module.1.file.pattern=first%g.txt",
                "log.module.2.logger.name=second", "log.module.2.file.pattern=second%g.txt", "log.module.3.file.pattern=third%g.txt", "log.module.3.logger.name=third"));
        Map<String, Properties> modules = LogConfigParser.parseConfigFile(conf.toString());
        assertEquals(3, modules.size());
        for (String name : modules.keySet()) {
            assertEquals(name + "%g.txt", modules.get(name).getProperty("file.pattern"), name);
        }
    }
}
