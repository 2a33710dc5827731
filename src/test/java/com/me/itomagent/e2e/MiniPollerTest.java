package com.me.itomagent.e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The mini poller: devices from the server, status polls, device changes, ping and traceroute on demand. */
class MiniPollerTest {

    private static Harness.Server server;
    private static Harness.Collector collector;

    @BeforeAll
    static void start() throws Exception {
        Path work = Harness.workDir("mini-poller");
        server = new Harness.Server(work.resolve("server")).start();
        collector = new Harness.Collector(work, server, "SENSOR_TYPE=3").startAndWait();
    }

    @AfterAll
    static void stop() {
        collector.stop();
        server.stop();
    }

    private static long polls(String id) {
        return server.received().lines().filter(l -> l.startsWith("4\tSTATUSPOLL\t" + id + "\t")).count();
    }

    private static String lastPoll(String id) {
        List<String> lines = server.received().lines().filter(l -> l.startsWith("4\tSTATUSPOLL\t" + id + "\t")).toList();
        return lines.isEmpty() ? "" : lines.get(lines.size() - 1);
    }

    private static Map<Object, Object> device(long id, String address) {
        Map<Object, Object> devices = new HashMap<>();
        devices.put(id, Harness.props("ipAddress=" + address, "pollInterval=2"));
        return devices;
    }

    @Test
    void devicesFromTheServerArePolledAndFollowItsChanges() throws Exception {
        String sensorId = collector.sensorId();
        Harness.await("device request", 30, () -> server.received().contains("3\tSTARTUPDATA\tDEVICEPROPS_REQUEST\t"));

        Map<Object, Object> devices = device(101L, "localhost");
        devices.putAll(device(102L, "no-such-host.invalid"));
        server.send(Harness.container(devices, 3, 1, "DeviceStartUpData", sensorId));
        Harness.await("polls of both devices", 60, () -> lastPoll("101").contains("status=UP") && lastPoll("102").contains("status=DOWN"));

        server.send(Harness.container(device(103L, "localhost"), 3, 1, "DeviceAdded", sensorId));
        Harness.await("poll of the added device", 30, () -> polls("103") > 0);

        Map<Object, Object> update = new HashMap<>();
        update.put(101L, Harness.props("ipAddress=updated-host.invalid"));
        server.send(Harness.container(update, 3, 1, "DevicePropUpdated", sensorId));
        Harness.await("poll of the updated address", 30, () -> lastPoll("101").contains("ipAddress=updated-host.invalid"));

        server.send(Harness.container(new ArrayList<>(List.of(102L)), 3, 1, "DeviceDeleted", sensorId));
        Harness.await("deletion read", 30, server::inboxEmpty);
        Thread.sleep(4000);
        long afterDelete = polls("102");
        Thread.sleep(6000);
        assertEquals(afterDelete, polls("102"));
        assertTrue(polls("103") > 1);
    }

    @Test
    void onDemandStatusPingAndTraceroute() throws Exception {
        String sensorId = collector.sensorId();
        server.send(Harness.container(new ArrayList<>(List.of("localhost")), 3, 0, "PINGDEVICE", sensorId));
        Map<String, String> trace = new HashMap<>();
        trace.put("hostName", "localhost");
        trace.put("maxhops", "2");
        server.send(Harness.container(trace, 3, 0, "TRACEROUTE", sensorId));
        Harness.await("ping output", 60, () -> server.received().lines()
                .anyMatch(l -> l.startsWith("6\tPINGDEVICE\tMANUALPING\t{localhost=") && l.contains("packets transmitted")));
        Harness.await("traceroute output", 60, () -> server.received().lines()
                .anyMatch(l -> l.startsWith("6\tTRACEROUTE\tTRACEROUTE\t") && l.contains("traceroute to localhost")));
    }
}
