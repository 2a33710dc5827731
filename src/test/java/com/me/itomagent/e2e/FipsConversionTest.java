package com.me.itomagent.e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.nfg.utils.NFGSecurity;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Collections;
import java.util.Properties;

import org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** FIPS conversion of the truststore at start, then a restart into a FIPS-mode JVM that reaches the server again. */
class FipsConversionTest {

    private Harness.Server server;
    private Harness.Collector collector;

    @AfterEach
    void tearDown() {
        collector.stop();
        server.stop();
    }

    @Test
    void truststoreMovesToBcfksAndTheCollectorRestarts() throws Exception {
        Path work = Harness.workDir("fips");
        server = new Harness.Server(work.resolve("server")).start();
        collector = new Harness.Collector(work, server).startAndWait();
        collector.stop();
        Path conf = collector.home.resolve("conf");
        KeyStore before = KeyStore.getInstance("PKCS12");
        char[] password = truststorePassword(conf).toCharArray();
        try (FileInputStream in = new FileInputStream(conf.resolve("itom.truststore").toFile())) {
            before.load(in, password);
        }
        assertFalse(Collections.list(before.aliases()).isEmpty());

        collector.conf("FIPS_MODE=false");
        collector.start();
        Harness.await("restart script run", 60, () -> Harness.read(collector.home.resolve("restart_out.txt")).contains("NFGRestart: starting"));
        int handshakes = collector.handshakes();
        Harness.await("handshake of the restarted collector", 90, () -> collector.handshakes() > handshakes);
        assertEquals("true", collector.conf().getProperty("FIPS_MODE"));
        assertTrue(Files.exists(conf.resolve("itom_old.truststore")));
        KeyStore after = KeyStore.getInstance("BCFKS", new BouncyCastleFipsProvider());
        try (FileInputStream in = new FileInputStream(conf.resolve("itom.truststore").toFile())) {
            after.load(in, password);
        }
        assertEquals(Collections.list(before.aliases()), Collections.list(after.aliases()));
        for (String alias : Collections.list(before.aliases())) {
            assertEquals(before.getCertificate(alias), after.getCertificate(alias));
        }
    }

    @Test
    void unreadableTruststoreLeavesFipsModeOff() throws Exception {
        Path work = Harness.workDir("fips-unreadable");
        server = new Harness.Server(work.resolve("server")).start();
        collector = new Harness.Collector(work, server, "FIPS_MODE=false");
        Files.writeString(collector.home.resolve("conf/itom.truststore"), "not a key store");
        collector.startAndWait();
        assertEquals("false", collector.conf().getProperty("FIPS_MODE"));
        assertFalse(Files.exists(collector.home.resolve("restart_out.txt")));
    }

    private static String truststorePassword(Path conf) throws Exception {
        Properties store = Harness.load(conf.resolve("itom_certificate_store.properties"));
        String[] parts = store.getProperty("sslPass").split("_");
        return NFGSecurity.getInstance().decryptWithKey(parts[1], parts[0]);
    }
}
