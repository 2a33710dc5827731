package com.me.itomagent.e2e;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A certificate pack installs its key store. */
class CertificatePackTest {

    private static Harness.Server server;
    private static Harness.Collector collector;
    private static Path work;

    @BeforeAll
    static void start() throws Exception {
        work = Harness.workDir("certificate-pack");
        server = new Harness.Server(work.resolve("server")).start();
        collector = new Harness.Collector(work, server).startAndWait();
    }

    @AfterAll
    static void stop() {
        collector.stop();
        server.stop();
    }

    @Test
    void certificatePackInstallsKeyStoreAndItsConfig() throws Exception {
        Path keyStore = Harness.signerKeyStore(work.resolve("manageengine.keystore"));
        Path certZip = Harness.zip(work.resolve("cert.zip"),
                "cert/manageengine.keystore", keyStore, "cert/um_instance.config", "KEYSTORE_PASSWORD=changeit\n");
        server.sendFile(Harness.zip(work.resolve("certificates.zip"),
                "fileProps.properties", "notificationType=25002\nfileType=Certificate\n", "cert.zip", certZip));
        Path installed = collector.home.resolve("conf/um_instance.config");
        Harness.await("certificate pack installed", 200, () -> Files.exists(installed));
        assertArrayEquals(Files.readAllBytes(keyStore), Files.readAllBytes(collector.home.resolve("conf/manageengine.keystore")));
    }
}
