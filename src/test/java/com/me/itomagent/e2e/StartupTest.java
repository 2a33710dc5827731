package com.me.itomagent.e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.itomagent.remotecollector.startup.fw.ServiceInterface;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Start, registration and heartbeat, handshake, system report, crash handler and restart script. */
class StartupTest {

    private Harness.Server server;
    private Harness.Collector collector;

    @AfterEach
    void tearDown() {
        if (collector != null) {
            collector.stop();
        }
        if (server != null) {
            server.stop();
        }
    }

    @Test
    void coldStartRegistersHandshakesAndStartsModulesThenWarmStartSendsHeartbeat() throws Exception {
        Path work = Harness.workDir("startup");
        server = new Harness.Server(work.resolve("server")).start();
        collector = new Harness.Collector(work, server);
        assertFalse(collector.conf().containsKey("SENSOR_ID"));

        collector.startAndWait();
        String startup = collector.log("startup");
        assertTrue(startup.contains("Cold Start"));
        assertTrue(startup.indexOf("[ RCFrameworkService ] [ STARTED ]") < startup.indexOf("[ MiniPollerService ] [ STARTED ]"));
        String sensorId = collector.conf().getProperty("SENSOR_ID");
        assertTrue(sensorId.matches("\\d+"), "registered SENSOR_ID: " + sensorId);
        assertTrue(Files.exists(collector.home.resolve("conf/itom.truststore")));
        assertTrue(Files.exists(collector.home.resolve("itomagent.lck")));
        assertTrue(collector.log("rcout").contains("Handshake with Main Server is successful :: " + sensorId));
        Harness.await("system report", 30, () -> collector.log("smout").contains("System Monitoring Report"));

        Process second = collector.start();
        assertTrue(second.waitFor(60, TimeUnit.SECONDS));
        assertEquals(10, second.exitValue());

        collector.stop();
        Harness.await("lock file removed", 20, () -> !Files.exists(collector.home.resolve("itomagent.lck")));
        collector.startAndWait();
        assertTrue(collector.log("startup").contains("Warm Start"));
        assertEquals(sensorId, collector.conf().getProperty("SENSOR_ID"));
        Harness.await("second handshake", 30, () -> collector.handshakes() == 2);
    }

    @Test
    void threadDyingOfAnErrorRestartsTheCollector() throws Exception {
        Path work = Harness.workDir("crash");
        server = new Harness.Server(work.resolve("server"));
        collector = new Harness.Collector(work, server);
        Files.writeString(collector.home.resolve("conf/modules.conf"), "Crashing=" + CrashingModule.class.getName() + "\n");
        Files.createFile(collector.home.resolve("crash-once"));
        collector.start(Harness.REPO.resolve("target/test-classes").toString());
        Harness.await("crash handler", 60, () -> collector.log("startup").contains("[ Starter ] You crashed thread"));
        Harness.await("restarted collector", 60, () -> collector.log("startup").contains("[ Starter ] [ Crashing ] [ STARTED ]"));
        assertTrue(Harness.read(collector.home.resolve("restart_out.txt")).contains("NFGRestart: starting"));
    }

    /** A module whose thread dies of an Error while the file crash-once is there (it removes it). */
    public static class CrashingModule implements ServiceInterface {
        private boolean started = false;

        @Override
        public void startServer(String[] args) {
            if (new File("crash-once").delete()) {
                throw new AssertionError("module thread crashed");
            }
            started = true;
        }

        @Override
        public void shutDown() {
        }

        @Override
        public boolean isStarted() {
            return started;
        }
    }

    @Test
    void moduleWhoseStartFailsDoesNotHoldUpTheNextOne() throws Exception {
        Path work = Harness.workDir("failing-module");
        server = new Harness.Server(work.resolve("server"));
        collector = new Harness.Collector(work, server);
        Files.writeString(collector.home.resolve("conf/modules.conf"), "Failing=" + FailingModule.class.getName() + "\nCrashing=" + CrashingModule.class.getName() + "\n");
        collector.start(Harness.REPO.resolve("target/test-classes").toString());
        Harness.await("next module started", 60, () -> collector.log("startup").contains("[ Starter ] [ Crashing ] [ STARTED ]"));
    }

    /** A module whose start fails with an exception. */
    public static class FailingModule extends CrashingModule {
        @Override
        public void startServer(String[] args) {
            throw new IllegalStateException("module start failed");
        }
    }

    @Test
    void upgradeInProgressLockStopsTheStart() throws Exception {
        Path work = Harness.workDir("upgrade-lock");
        server = new Harness.Server(work.resolve("server"));
        collector = new Harness.Collector(work, server);
        Files.createFile(collector.home.resolve("UpgradeInProgress.lck"));
        Process p = collector.start();
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
        assertFalse(Files.exists(collector.home.resolve("itomagent.lck")));
    }
}
