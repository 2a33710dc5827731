package com.me.itomagent.e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.itomagent.common.util.CommonUtil;
import com.me.itomagent.remotecollector.cert.RCTruststoreManager;
import com.me.itomagent.remotecollector.datatransfer.fw.ModuleDataProcessorIfc;
import com.me.itomagent.remotecollector.datatransfer.handler.ModuleRegistryHandler;
import com.me.itomagent.remotecollector.datatransfer.object.DataContainer;
import com.me.itomagent.remotecollector.datatransfer.object.DataContainerUtil;
import com.me.itomagent.remotecollector.datatransfer.sessions.ServerCommAPI;
import com.me.itomagent.remotecollector.datatransfer.sessions.ServerSessionHandler;
import com.me.itomagent.remotecollector.fw.ObjectHolder;
import com.me.itomagent.remotecollector.fw.RCFileConstants;
import com.me.itomagent.remotecollector.fw.RemoteCollectorUtil;
import com.me.itomagent.remotecollector.log.LogManager;
import com.me.itomagent.remotecollector.startup.services.RCFrameworkService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.parallel.ResourceLock;

/**
 * Sending data, sending files, encrypted containers: the framework service runs in this process
 * (installation: the tests' working folder), as a module of the collector would call it.
 */
@ResourceLock("test-home")
class SessionTest {

    private static final Path HOME = Paths.get(RCFileConstants.rootDir);
    private static Harness.Server server;
    private static RCFrameworkService framework;
    private static ServerCommAPI api;

    @BeforeAll
    static void start() throws Exception {
        server = new Harness.Server(Harness.workDir("session").resolve("server")).start();
        for (String left : List.of("conf", "logs", "state")) {
            Harness.deleteTree(HOME.resolve(left));
        }
        new Harness.Collector(server, Harness.copyHome(HOME), "SwitchOverInterval=1", "ReEstablishInterval=1");
        RemoteCollectorUtil.init();
        LogManager.getInstance().initialize(RCFileConstants.LOGS_CONF_FILE, RCFileConstants.LOGS_DIR);
        RCTruststoreManager.loadCertificateStoreProps();
        framework = new RCFrameworkService();
        framework.startServer(new String[0]);
        api = ObjectHolder.getServerCommAPI();
    }

    @AfterAll
    static void stop() {
        framework.shutDown();
        server.stop();
    }

    @Test
    void priorityDecidesWhenDataLeavesAndTheQueueSpillsToFiles() throws Exception {
        assertTrue(api.sendData(Harness.props("p=0"), 7, 0, "at-once", "TEST", "TEST"));
        Harness.await("priority 0", 10, () -> server.received().contains("7\tTEST\tat-once\t{p=0}"));
        assertTrue(api.sendData(Harness.props("p=1"), 7, 1, "written-now", "TEST", "TEST"));
        Harness.await("priority 1", 10, () -> server.received().contains("7\tTEST\twritten-now\t{p=1}"));

        for (int i = 0; i < 30; i++) {
            assertTrue(api.sendData(Harness.props("n=" + i), 7, 2, "next-write-" + i, "TEST", "TEST"));
        }
        File queueFiles = HOME.resolve("state/queue/serverdata").toFile();
        assertTrue(queueFiles.list().length > 0, "the full queue spilled to a file");
        Thread.sleep(2000);
        assertFalse(server.received().contains("next-write-"));
        Harness.await("priority 2 with the next write", 45, () -> server.received().contains("7\tTEST\tnext-write-29\t{n=29}"));
        for (int i = 0; i < 30; i++) {
            assertTrue(server.received().contains("7\tTEST\tnext-write-" + i + "\t"));
        }
        Harness.await("queue files sent and removed", 10, () -> queueFiles.list().length == 0);
    }

    @Test
    void fileIsZippedWithItsPropertiesAndSent() throws Exception {
        Path report = Files.writeString(HOME.resolve("report.txt"), "report body");
        assertTrue(api.copyAndSendHPFile(new ArrayList<>(List.of(report.toString())), "Reports", Harness.props("kind=test"), 7, 1));
        File files = server.folder.resolve("files").toFile();
        Harness.await("zip at the server", 40, () -> files.list() != null && files.list().length > 0);
        try (ZipFile zip = new ZipFile(files.listFiles()[0])) {
            assertEquals("report body", new String(zip.getInputStream(zip.getEntry("Reports/report.txt")).readAllBytes()));
            Properties fileProps = new Properties();
            fileProps.load(zip.getInputStream(zip.getEntry("fileProps.properties")));
            assertEquals("test", fileProps.getProperty("kind"));
            assertEquals("7", fileProps.getProperty("notificationType"));
            assertEquals(api.getSensorID(), fileProps.getProperty("collectorID"));
        }
    }

    @Test
    void callersWaitAtEachLossAndWhatFailedMeanwhileIsSentAfterwards() throws Exception {
        long lost = System.currentTimeMillis();
        server.stop();
        Path report = Files.writeString(HOME.resolve("lost.txt"), "sent while the server was lost");
        assertTrue(api.copyAndSendHPFile(new ArrayList<>(List.of(report.toString())), "Lost", null, 7, 1));
        waitThenRestart("first", 0);
        server.stop();
        waitThenRestart("second", lost + 35_000); // the next 30-s write comes while the server is lost
        assertTrue(api.sendData(Harness.props("p=2"), 7, 2, "after-losses", "TEST", "TEST"));
        Harness.await("queued data and the lost file sent", 45,
                () -> server.received().contains("7\tTEST\tafter-losses\t") && sentZip("Lost/lost.txt") != null);
        sentZip("Lost/lost.txt").delete(); // the other file test reads the one zip there
    }

    private static void waitThenRestart(String loss, long downUntil) throws Exception {
        Harness.await("a caller waiting for the " + loss + " loss to end", 30, SessionTest::waitingInGeneralFailure);
        Thread.sleep(Math.max(0, downUntil - System.currentTimeMillis()));
        server.start();
        Harness.await("re-established after the " + loss + " loss", 60,
                () -> ServerSessionHandler.main_server_status && !waitingInGeneralFailure());
    }

    private static boolean waitingInGeneralFailure() {
        return Thread.getAllStackTraces().entrySet().stream().anyMatch(t -> t.getKey().getState() == Thread.State.WAITING
                && Arrays.stream(t.getValue()).anyMatch(f -> f.getMethodName().equals("generalFailure")));
    }

    private static File sentZip(String entry) {
        File[] zips = server.folder.resolve("files").toFile().listFiles();
        for (File zip : zips == null ? new File[0] : zips) {
            try (ZipFile z = new ZipFile(zip)) {
                if (z.getEntry(entry) != null) {
                    return zip;
                }
            } catch (Exception e) {
                // not (yet) a whole zip
            }
        }
        return null;
    }

    @Test
    void encryptedContainersUseTheHandshakeKeys() throws Exception {
        assertTrue(api.sendData(Harness.props("secret=outbound"), 7, 0, "encrypted-out", "TEST", "TEST", null, true));
        Harness.await("server opened it with the poller key", 10, () -> server.received().contains("7\tTEST\tencrypted-out\t{secret=outbound}"));

        List<Object> received = new CopyOnWriteArrayList<>();
        ModuleRegistryHandler.registerForProcessing(77, new ModuleDataProcessorIfc() {
            @Override
            public Properties processData(DataContainer dc) {
                received.add(dc.getObjectData());
                return null;
            }

            @Override
            public DataContainer processOnDemandData(DataContainer dc) {
                return null;
            }

            @Override
            public int getModuleID() {
                return 77;
            }

            @Override
            public void shutDown() {
            }
        });
        DataContainer dc = DataContainerUtil.getDataContainer(Harness.props("secret=inbound"), "encrypted-in", "TEST", "TEST", true);
        dc.setSensorID(api.getSensorID());
        dc.setNotificationType(77);
        dc.setDataPriority(1);
        long sensorId = Long.parseLong(api.getSensorID());
        CommonUtil.getInstance().setIsRemoteCollector(false); // encrypt as the server does, with the server key
        try {
            dc.performDataEncryptionIfNeeded(String.valueOf(CommonUtil.getInstance().getLatestServerEncryptionKeyID(sensorId)));
        } finally {
            CommonUtil.getInstance().setIsRemoteCollector(true);
        }
        server.send(dc);
        Harness.await("opened with the server key", 30, () -> received.contains(Harness.props("secret=inbound")));
    }

    @Test
    void encryptedContainerOpensAgainAfterItWasReadAndInItsClone() throws Exception {
        DataContainer dc = DataContainerUtil.getDataContainer(Harness.props("secret=kept"), "kept", "TEST", "TEST", true);
        dc.setSensorID(api.getSensorID());
        CommonUtil.getInstance().setIsRemoteCollector(false); // encrypt as the server does
        try {
            dc.performDataEncryptionIfNeeded(String.valueOf(CommonUtil.getInstance().getLatestServerEncryptionKeyID(Long.parseLong(api.getSensorID()))));
        } finally {
            CommonUtil.getInstance().setIsRemoteCollector(true);
        }
        DataContainer read = copy(dc);
        assertEquals(Harness.props("secret=kept"), read.getObjectData());
        assertEquals(Harness.props("secret=kept"), copy(read).getObjectData(), "stored after a read");
        assertEquals(Harness.props("secret=kept"), copy(dc).clone().getObjectData(), "clone");
    }

    private static DataContainer copy(DataContainer dc) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(dc);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            return (DataContainer) in.readObject();
        }
    }
}
