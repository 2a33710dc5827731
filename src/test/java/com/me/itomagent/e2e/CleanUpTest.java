package com.me.itomagent.e2e;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Clean-up: old JRE and stray scripts at start, an upgrade folder no newer than this build two minutes later. */
class CleanUpTest {

    private Harness.Server server;
    private Harness.Collector older;
    private Harness.Collector newer;

    @AfterEach
    void tearDown() {
        older.stop();
        newer.stop();
        server.stop();
    }

    private Harness.Collector collector(String name, String buildNumber) throws Exception {
        Path work = Harness.workDir(name);
        Harness.Collector collector = new Harness.Collector(work, server);
        Files.createDirectories(work.resolve("Upgrade"));
        Files.writeString(work.resolve("Upgrade/installer.properties"), "DEPLOYER_BUILD_NO=" + buildNumber + "\n");
        Files.createDirectories(collector.home.resolve("jre_old/bin"));
        Files.writeString(collector.home.resolve("jre_old/bin/java"), "old");
        Files.createDirectories(collector.home.resolve("bin"));
        Files.writeString(collector.home.resolve("bin/preStarter.bat"), "stray");
        return collector;
    }

    @Test
    void oldUpgradeFolderIsClearedAndNewerKept() throws Exception {
        server = new Harness.Server(Harness.workDir("clean-up-server")).start();
        older = collector("clean-up-older", "1");
        newer = collector("clean-up-newer", "999999");
        older.start();
        newer.start();
        Harness.await("stray script removed", 60, () -> !Files.exists(older.home.resolve("bin/preStarter.bat")));
        assertFalse(Files.exists(older.home.resolve("jre_old/bin/java")));
        Harness.await("older upgrade folder cleared", 200,
                () -> !Files.exists(older.home.resolve("../Upgrade/installer.properties")));
        Thread.sleep(5000);
        assertTrue(Files.exists(newer.home.resolve("../Upgrade/installer.properties")));
    }
}
