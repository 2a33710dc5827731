package com.me.itomagent.e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.me.itomagent.remotecollector.datatransfer.object.DataContainer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Failover settings from the server and re-establishment with the standby when the primary is lost. */
class FailoverTest {

    private static Harness.Server primary;
    private static Harness.Server standby;
    private static Harness.Collector collector;

    @BeforeAll
    static void start() throws Exception {
        Path work = Harness.workDir("failover");
        primary = new Harness.Server(work.resolve("primary")).start();
        standby = new Harness.Server(work.resolve("standby"));
        Files.createDirectories(standby.folder);
        Files.copy(primary.folder.resolve("server.p12"), standby.folder.resolve("server.p12"));
        standby.start();
        collector = new Harness.Collector(work, primary, "SwitchOverInterval=1", "ReEstablishInterval=1").startAndWait();
    }

    @AfterAll
    static void stop() {
        collector.stop();
        primary.stop();
        standby.stop();
    }

    @Test
    void failoverSettingsAreStoredAndTheStandbyTakesOverWhenThePrimaryIsLost() throws Exception {
        String sensorId = collector.sensorId();
        String port = String.valueOf(primary.port);
        primary.send(Harness.container(Harness.props("isMickeyFOS=true", "PrimaryHost=localhost", "Port=" + port, "SecondaryHost=localhost"),
                2, 1, "FAILOVER", sensorId));
        Harness.await("Mickey form stored", 30, () -> port.equals(conf("NFA_STANDBY_WEB_PORT")));
        assertEquals("localhost", conf("NFA_STANDBY_HOST_NAME"));

        Properties oldForm = Harness.props("oldFOS=true");
        oldForm.put("Primary Server", Harness.props("Host=localhost", "Port=" + port));
        oldForm.put("Secondary Server", Harness.props("Host=localhost", "Port=" + standby.port));
        primary.send(Harness.container(oldForm, 2, 1, "FAILOVER", sensorId));
        Harness.await("old form stored", 30, () -> String.valueOf(standby.port).equals(conf("NFA_STANDBY_WEB_PORT")));
        assertEquals(port, conf("NFA_WEB_PORT"));

        primary.stop();
        Harness.await("handshake with the standby", 90,
                () -> collector.handshakes() == 2);
        DataContainer request = Harness.container(new Properties(), 6, 0, "ETHERNETLIST", sensorId);
        request.setUniqueIdentifier("after-failover");
        standby.send(request);
        Harness.await("standby serving the collector", 30, () -> standby.received().contains("6\tETHERNETLIST\tafter-failover\t"));
    }

    private static String conf(String key) {
        try {
            return collector.conf().getProperty(key);
        } catch (Exception e) {
            return null;
        }
    }
}
