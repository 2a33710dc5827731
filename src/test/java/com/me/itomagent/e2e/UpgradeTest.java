package com.me.itomagent.e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A signed upgrade pack is received and verified, the upgrade command unpacks it, restarts and runs its installer. */
class UpgradeTest {

    private static Harness.Server server;
    private static Harness.Collector collector;
    private static Path work;

    @BeforeAll
    static void start() throws Exception {
        work = Harness.workDir("upgrade");
        server = new Harness.Server(work.resolve("server")).start();
        collector = new Harness.Collector(work, server);
        Harness.signerKeyStore(collector.home.resolve("conf/manageengine.keystore"));
        Files.writeString(collector.home.resolve("conf/um_instance.config"), "KEYSTORE_PASSWORD=changeit\n");
        collector.startAndWait();
    }

    @AfterAll
    static void stop() {
        collector.stop();
        server.stop();
    }

    @Test
    void signedPackIsVerifiedThenUpgradeRestartsAndRunsTheInstaller() throws Exception {
        Path ppm = Harness.zip(work.resolve("setup.ppm"),
                "installer.sh", "echo installed > installed.txt\n",
                "installer_template.properties", "LOCATION=\"installationLocation\"\nPORT=opmServerPort\n",
                "not_allowed.txt", "x");
        Harness.jdkTool("jarsigner", "-keystore", collector.home.resolve("conf/manageengine.keystore").toString(),
                "-storepass", "changeit", ppm.toString(), "signer");
        server.sendFile(Harness.zip(work.resolve("pack.zip"),
                "fileProps.properties", "notificationType=25002\nDEPLOYER_BUILD_NO=999999\n", "setup.ppm", ppm));
        Harness.await("pack verified", 200, () -> server.received().contains("STATUS=POLLER READY TO UPGRADE"));
        assertTrue(server.received().indexOf("STATUS=FILE RECEIVED") < server.received().indexOf("STATUS=POLLER READY TO UPGRADE"));
        Path deploy = work.resolve("Upgrade");
        assertEquals("999999", Harness.load(deploy.resolve("installer.properties")).getProperty("DEPLOYER_BUILD_NO"));

        Properties command = new Properties();
        command.put("LINUX_ALLOWED_FILES", new ArrayList<>(List.of("installer.sh", "installer_template.properties")));
        server.send(Harness.container(command, 10, 1, "UPGRADE", collector.sensorId()));
        Harness.await("upgrade started", 60, () -> server.received().contains("STATUS=UPGRADE WILL BE STARTED"));
        Harness.await("installer run after the restart", 120, () -> Files.exists(deploy.resolve("installed.txt")));
        assertTrue(Files.exists(collector.home.resolve("startUpgrade.lck")));
        assertTrue(Files.exists(deploy.resolve("7zzs")));
        assertFalse(Files.exists(deploy.resolve("not_allowed.txt")));
        Properties installer = Harness.load(deploy.resolve("installer.properties"));
        assertEquals("3", installer.getProperty("sensorType"));
        assertEquals(String.valueOf(server.port), installer.getProperty("opmServerPort"));
        String config = Harness.read(deploy.resolve("installer_config.properties"));
        assertTrue(config.contains("LOCATION=\"" + collector.home.toRealPath() + "\""), config);
        assertTrue(config.contains("PORT=" + server.port), config);
    }
}
