package com.me.itomagent.e2e;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.itomagent.remotecollector.datatransfer.object.DataContainer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Containers from the server, discovery, Ethernet list. */
class ServerRequestsTest {

    private static Harness.Server server;
    private static Harness.Collector collector;
    private static String sensorId;

    @BeforeAll
    static void start() throws Exception {
        Path work = Harness.workDir("server-requests");
        server = new Harness.Server(work.resolve("server")).start();
        collector = new Harness.Collector(work, server).startAndWait();
        sensorId = collector.sensorId();
    }

    @AfterAll
    static void stop() {
        collector.stop();
        server.stop();
    }

    @Test
    void mergedContainersAreOpenedForeignOnesDroppedAndPriorityZeroIsOnDemand() throws Exception {
        DataContainer own = Harness.container(new Properties(), 6, 1, "ETHERNETLIST", sensorId);
        own.setUniqueIdentifier("own-request");
        DataContainer foreign = Harness.container(new Properties(), 6, 1, "ETHERNETLIST", "424242");
        foreign.setUniqueIdentifier("foreign-request");
        server.send(Harness.container(new ArrayList<>(List.of(foreign, own)), 0, -1, "MERGE", sensorId));
        Harness.await("answer to the merged request", 30, () -> server.received().contains("6\tETHERNETLIST\town-request\t"));
        assertFalse(server.received().contains("foreign-request"));

        // UPDATESTATUS is handled only by processOnDemandData: at priority 1 it is ignored, at priority 0 answered
        server.send(Harness.container(77L, 3, 1, "UPDATESTATUS", sensorId));
        server.send(Harness.container(78L, 3, 0, "UPDATESTATUS", sensorId));
        Harness.await("on-demand status", 30, () -> server.received().contains("4\tUPDATESTATUS\t78\t"));
        assertFalse(server.received().contains("4\tUPDATESTATUS\t77\t"));
    }

    @Test
    void discoveryAnswersForEveryHost() throws Exception {
        server.send(Harness.container(new ArrayList<>(List.of("localhost", "no-such-host.invalid")), 5, 1, "DISCOVERY", sensorId));
        Harness.await("discovery result", 60, () -> server.received().contains("5\tDISCOVERY_RESULT\t"));
        String line = server.received().lines().filter(l -> l.startsWith("5\tDISCOVERY_RESULT\t")).findFirst().get();
        assertTrue(line.matches(".*localhost=\\{[^}]*reachable=true.*"), line);
        assertTrue(line.matches(".*no-such-host\\.invalid=\\{[^}]*reachable=false.*"), line);
    }

    @Test
    void ethernetListIsWrittenAtHandshakeAndSentOnRequest() throws Exception {
        List<String> cards = Files.readAllLines(collector.home.resolve("conf/EthernetAvailable.txt"));
        assertFalse(cards.isEmpty());
        assertTrue(cards.stream().allMatch(l -> l.contains(",")));
        DataContainer request = Harness.container(new Properties(), 6, 0, "ETHERNETLIST", sensorId);
        request.setUniqueIdentifier("list-request");
        server.send(request);
        Harness.await("Ethernet list", 30, () -> server.received().contains("6\tETHERNETLIST\tlist-request\t" + cards));
    }
}
