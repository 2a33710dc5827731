package com.me.itomagent.e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The packet sensor: NIC chosen from the Ethernet files, engine started, settings from the server. */
class PacketSensorTest {

    private static Harness.Server server;
    private static Harness.Collector collector;

    @BeforeAll
    static void start() throws Exception {
        Path work = Harness.workDir("packet-sensor");
        server = new Harness.Server(work.resolve("server")).start();
        collector = new Harness.Collector(work, server, "SENSOR_TYPE=0");
        Files.writeString(collector.home.resolve("conf/EthernetSelected.txt"), "\"1\"\n");
        collector.startAndWait();
    }

    @AfterAll
    static void stop() {
        collector.stop();
        server.stop();
    }

    @Test
    void nicIsChosenEngineStartedAndSettingsStored() throws Exception {
        String first = Files.readAllLines(collector.home.resolve("conf/EthernetAvailable.txt")).get(0);
        String nic = first.split(",")[0];
        assertEquals(nic, collector.conf().getProperty("SENSOR_NIC"));
        assertEquals(first, collector.conf().getProperty("ETHERNET_FULL"));
        assertEquals("1", collector.conf().getProperty("ETHERNET_SELECTED"));
        assertTrue(collector.log("nfg_log").contains(nic), collector.log("nfg_log"));
        assertTrue(collector.log("startup").contains("NFG is enabled, starting NetFlowGen..."));

        server.send(Harness.container(Harness.props("NFG_FLOW_EXPORT_INTERVAL=60"), 11, 1, "NPSCONFIG", collector.sensorId()));
        Harness.await("settings stored", 30, () -> Harness.read(collector.home.resolve("conf/sensor/Conf.properties"))
                .contains("NFG_FLOW_EXPORT_INTERVAL=60"));
    }
}
