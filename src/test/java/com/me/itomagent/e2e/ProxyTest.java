package com.me.itomagent.e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.itomagent.remotecollector.communication.fw.RCProxyHandler;
import com.me.itomagent.remotecollector.fw.CustomConfigurationHandler;
import com.me.itomagent.remotecollector.fw.RCFileConstants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.parallel.ResourceLock;

/** The collector reaches the server through an HTTP proxy with basic authorization; the password is kept encrypted. */
@ResourceLock("test-home")
class ProxyTest {

    private final List<String> requestHeads = new CopyOnWriteArrayList<>();
    private ServerSocket proxy;
    private Harness.Server server;
    private Harness.Collector collector;

    @AfterEach
    void tearDown() throws IOException {
        collector.stop();
        server.stop();
        proxy.close();
    }

    @Test
    void collectorConnectsThroughTheProxyWithTheStoredEncryptedPassword() throws Exception {
        Path work = Harness.workDir("proxy");
        server = new Harness.Server(work.resolve("server")).start();
        startProxy();

        // storeProxyProps, as run in this process's installation (the tests' working folder), stores the password encrypted
        Harness.copyHome(Paths.get(RCFileConstants.rootDir));
        Properties settings = Harness.props("PROXY_HOST=localhost", "PROXY_PORT=" + proxy.getLocalPort(), "PROXY_USER=rcuser", "PROXY_PASSWORD=s3cret");
        RCProxyHandler.getInstance().storeProxyProps(settings);
        Properties stored = Harness.load(Paths.get(RCFileConstants.CONF_PROPERTIES));
        assertNotEquals("s3cret", stored.getProperty("PROXY_PASSWORD"));
        assertEquals("s3cret", RCProxyHandler.getInstance().decryptPassword(stored.getProperty("PROXY_PASSWORD")));

        collector = new Harness.Collector(work, server, "PROXY_HOST=localhost", "PROXY_PORT=" + proxy.getLocalPort(),
                "PROXY_USER=rcuser", "PROXY_PASSWORD=" + stored.getProperty("PROXY_PASSWORD"));
        Files.writeString(collector.home.resolve("conf/custom_config.properties"),
                "PROXY_ENCRYPTION_SALT=" + CustomConfigurationHandler.getInstance().getCustomConfig("PROXY_ENCRYPTION_SALT") + "\n");
        collector.startAndWait();

        String authorization = "proxy-authorization: basic " + Base64.getEncoder().encodeToString("rcuser:s3cret".getBytes(StandardCharsets.UTF_8)).toLowerCase();
        assertTrue(requestHeads.stream().anyMatch(h -> h.startsWith("CONNECT localhost:" + server.port) && h.toLowerCase().contains(authorization)), requestHeads.toString());
        assertTrue(collector.log("rcout").contains("RemoteCollector will connect with Server with proxy."));
        assertFalse(collector.log("rcout").toLowerCase().contains("s3cret"));
    }

    /** An HTTP proxy on this machine that asks for basic authorization, tunnels CONNECT requests and keeps each request's head. */
    private void startProxy() throws IOException {
        proxy = new ServerSocket(0);
        Thread accept = new Thread(() -> {
            while (!proxy.isClosed()) {
                try {
                    Socket client = proxy.accept();
                    new Thread(() -> tunnel(client)).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    private void tunnel(Socket client) {
        try (client) {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            String request = "";
            while (!request.toLowerCase().contains("proxy-authorization: basic ")) {
                if (!request.isEmpty()) {
                    out.write("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"proxy\"\r\nContent-Length: 0\r\n\r\n"
                            .getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                }
                ByteArrayOutputStream head = new ByteArrayOutputStream();
                while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
                    int b = in.read();
                    if (b < 0) {
                        return;
                    }
                    head.write(b);
                }
                request = head.toString(StandardCharsets.ISO_8859_1);
                requestHeads.add(request);
            }
            String[] target = request.split(" ")[1].split(":");
            try (Socket upstream = new Socket(target[0], Integer.parseInt(target[1]))) {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                Thread up = new Thread(() -> pipe(in, upstream));
                up.start();
                pipe(upstream.getInputStream(), out);
                up.join();
            }
        } catch (Exception e) {
            // the collector closed the connection
        }
    }

    private static void pipe(InputStream from, Socket to) {
        try {
            pipe(from, to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // closed
        }
    }

    private static void pipe(InputStream from, OutputStream to) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = from.read(buffer)) > 0) {
            to.write(buffer, 0, n);
            to.flush();
        }
    }
}
