// Stand-in for the central monitoring server that commands the collector (it is not rebuilt here): a plain HTTPS
// server on localhost speaking the collector's protocol, keeping its state in a folder of its own.
package com.me.itomagent.standin;

import com.me.itomagent.common.util.CommonUtil;
import com.me.itomagent.remotecollector.communication.Utils;
import com.me.itomagent.remotecollector.datatransfer.fw.DataPriorityID;
import com.me.itomagent.remotecollector.datatransfer.fw.ModuleRegistrationID;
import com.me.itomagent.remotecollector.datatransfer.object.DCSecurityImpl;
import com.me.itomagent.remotecollector.datatransfer.object.DCSecurityUtil;
import com.me.itomagent.remotecollector.datatransfer.object.DataContainer;
import com.me.itomagent.remotecollector.datatransfer.object.DataContainerUtil;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class CentralServer {

    private static final String CONNECTION_CHECK_PATH = "/unauthenticatedservlets/com.adventnet.nms.servlets.ConnectionCheckServlet";
    private static final String NFG_SERVLET_PATH = "/servlets/NFGServlet";
    private static final String RC_SERVLET_PATH = "/servlets/RemoteCollectorServlet";
    private static final String STORE_PASSWORD = "changeit";
    private static final String KEY_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private final int port;
    private final File folder;
    private final File inbox;
    private final File outbox;
    private final File files;
    private final File receivedLog;
    private final File sensorsFile;
    private final SecureRandom random = new SecureRandom();

    public CentralServer(int port, File folder) {
        this.port = port;
        this.folder = folder;
        this.inbox = new File(folder, "inbox");
        this.outbox = new File(folder, "outbox");
        this.files = new File(folder, "files");
        this.receivedLog = new File(folder, "received.log");
        this.sensorsFile = new File(folder, "sensors.properties");
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("Usage: CentralServer <port> <folder>");
            System.exit(2);
        }
        new CentralServer(Integer.parseInt(args[0]), new File(args[1])).start();
        System.out.println("CentralServer listening on https://localhost:" + args[0]);
    }

    public void start() throws Exception {
        inbox.mkdirs();
        outbox.mkdirs();
        files.mkdirs();
        File keyStoreFile = new File(folder, "server.p12");
        if (!keyStoreFile.exists()) {
            createKeyStore(keyStoreFile);
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, STORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // no trust managers: clients are not authenticated, and the JVM's truststore is left alone
        context.init(kmf.getKeyManagers(), new TrustManager[0], null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
    }


    private void createKeyStore(File keyStoreFile) throws Exception {
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-storetype", "PKCS12",
                "-keystore", keyStoreFile.getAbsolutePath(), "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD)
                .redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0 || !keyStoreFile.exists()) {
            throw new IOException("keytool could not create " + keyStoreFile + ": " + output);
        }
    }

    private void handle(HttpExchange exchange) {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            if (CONNECTION_CHECK_PATH.equals(path)) {
                respond(exchange, 200, "Server is running\n".getBytes(StandardCharsets.UTF_8));
            } else if (NFG_SERVLET_PATH.equals(path)) {
                handleNFGServlet(exchange, query);
            } else if (RC_SERVLET_PATH.equals(path)) {
                handleCollectorServlet(exchange, query.get("requestType"), body);
            } else {
                respond(exchange, 404, new byte[0]);
            }
        } catch (Exception e) {
            System.err.println("CentralServer: error answering " + exchange.getRequestURI() + ": " + e);
            e.printStackTrace();
            try {
                respond(exchange, 500, new byte[0]);
            } catch (IOException ignored) {
                // the answer was already started
            }
        } finally {
            exchange.close();
        }
    }

    private void handleNFGServlet(HttpExchange exchange, Map<String, String> query) throws IOException {
        String operation = query.get("operation");
        if ("1".equals(operation) && query.containsKey("SENSOR_NAME")) {
            long sensorId = nextSensorId();
            System.out.println("Registered sensor " + query.get("SENSOR_NAME") + " as SENSOR_ID " + sensorId);
            respond(exchange, 200, ("SENSOR_ID=" + sensorId + "\n").getBytes(StandardCharsets.UTF_8));
        } else if ("2".equals(operation) && query.containsKey("SENSOR_ID")) {
            respond(exchange, 200, "STATUS=OK\n".getBytes(StandardCharsets.UTF_8));
        } else {
            respond(exchange, 400, new byte[0]);
        }
    }

    private void handleCollectorServlet(HttpExchange exchange, String requestType, byte[] body) throws Exception {
        if ("SendData".equals(requestType)) {
            DataContainer dc = Utils.readDataContainer(new ByteArrayInputStream(body));
            if (dc == null) {
                respond(exchange, 400, new byte[0]);
            } else if (dc.getNotificationType() == ModuleRegistrationID.ID_REQUEST) {
                respond(exchange, 200, serialize(handshakeAnswer(dc)));
            } else {
                logReceived(dc);
                respond(exchange, 200, new byte[0]);
            }
        } else if ("ReadData".equals(requestType)) {
            byte[] data = takeOldest(inbox);
            respond(exchange, 200, data == null ? new byte[0] : data);
        } else if ("SendFile".equals(requestType)) {
            Headers headers = exchange.getRequestHeaders();
            String name = headers.getFirst(Utils.FILE_NAME_HEADER);
            String checksum = headers.getFirst(Utils.CHECKSUM_HEADER);
            if (name == null || name.isEmpty() || name.contains("..") || name.contains("/") || name.contains("\\")
                    || checksum == null || !checksum.equalsIgnoreCase(sha256(body))) {
                respond(exchange, 400, new byte[0]);
                return;
            }
            Files.write(new File(files, name).toPath(), body);
            System.out.println("Received file " + name + " (" + body.length + " bytes)");
            respond(exchange, 200, new byte[0]);
        } else if ("ReadFile".equals(requestType)) {
            sendOldestFile(exchange);
        } else {
            respond(exchange, 200, new byte[0]);
        }
    }

    private DataContainer handshakeAnswer(DataContainer request) throws Exception {
        long sensorId = Long.parseLong(request.getSensorID());
        long keyId = System.currentTimeMillis();
        String pollerKey = randomKey();
        String serverKey = randomKey();
        NavigableMap<Long, String> pollerKeys = new TreeMap<>();
        pollerKeys.put(keyId, pollerKey);
        NavigableMap<Long, String> serverKeys = new TreeMap<>();
        serverKeys.put(keyId, serverKey);
        // CommonUtil is not a remote-collector instance here, so DCSecurityImpl opens the collector's data with the poller key
        CommonUtil.getInstance().addEncyptionKeys(sensorId, pollerKeys, serverKeys);
        synchronized (this) {
            if (DCSecurityUtil.getSecurityIfc() == null) {
                DCSecurityUtil.setSecurityIfc(new DCSecurityImpl());
            }
        }
        Properties answer = new Properties();
        answer.setProperty("POLLER_ENCRYPTION_KEY_ID", String.valueOf(keyId));
        answer.setProperty("POLLER_ENCRYPTION_KEY", pollerKey);
        answer.setProperty("SERVER_ENCRYPTION_KEY_ID", String.valueOf(keyId));
        answer.setProperty("SERVER_ENCRYPTION_KEY", serverKey);
        answer.put("ModuleProps", new HashMap<String, String>());
        answer.setProperty("MAX_ALLOWED_BUFFER_SIZE", "104857600");

        DataContainer dc = DataContainerUtil.getDataContainer(answer, request.getUniqueIdentifier(), request.getRequestType(), request.getModuleType());
        dc.setNotificationType(ModuleRegistrationID.ID_REQUEST);
        dc.setDataPriority(DataPriorityID.HIGHPRIORITY);
        dc.setSensorID(request.getSensorID());
        System.out.println("Handshake with SENSOR_ID " + sensorId);
        return dc;
    }

    private void logReceived(DataContainer dc) throws IOException {
        Object data = dc.getObjectData();
        if (dc.getDataPriority() == -1 && data instanceof List) {
            for (Object inner : (List<?>) data) {
                if (inner instanceof DataContainer) {
                    DataContainer innerDc = (DataContainer) inner;
                    logLine(innerDc, innerDc.getObjectData());
                }
            }
        } else {
            logLine(dc, data);
        }
    }

    private synchronized void logLine(DataContainer dc, Object data) throws IOException {
        String line = dc.getNotificationType() + "\t" + dc.getRequestType() + "\t" + dc.getUniqueIdentifier() + "\t"
                + String.valueOf(data).replaceAll("\\R", " ");
        System.out.println(line);
        Files.writeString(receivedLog.toPath(), line + System.lineSeparator(), StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    // the content of the oldest file of the folder (by last change, then name), which is deleted; null when none
    private synchronized byte[] takeOldest(File dir) throws IOException {
        File oldest = oldestFile(dir);
        if (oldest == null) {
            return null;
        }
        byte[] data = Files.readAllBytes(oldest.toPath());
        Files.delete(oldest.toPath());
        return data;
    }

    private void sendOldestFile(HttpExchange exchange) throws Exception {
        String name;
        byte[] data;
        synchronized (this) {
            File oldest = oldestFile(outbox);
            if (oldest == null) {
                respond(exchange, 200, "No files found.".getBytes(StandardCharsets.UTF_8));
                return;
            }
            name = oldest.getName();
            data = Files.readAllBytes(oldest.toPath());
            Files.delete(oldest.toPath());
        }
        exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + name + "\"");
        exchange.getResponseHeaders().set(Utils.CHECKSUM_HEADER, sha256(data));
        System.out.println("Sending file " + name + " (" + data.length + " bytes)");
        respond(exchange, 200, data);
    }

    private static File oldestFile(File dir) {
        File[] found = dir.listFiles(File::isFile);
        if (found == null || found.length == 0) {
            return null;
        }
        return Arrays.stream(found).min(Comparator.comparingLong(File::lastModified).thenComparing(File::getName)).get();
    }

    private synchronized long nextSensorId() throws IOException {
        Properties sensors = new Properties();
        if (sensorsFile.exists()) {
            try (InputStream in = new FileInputStream(sensorsFile)) {
                sensors.load(in);
            }
        }
        long next = Long.parseLong(sensors.getProperty("LAST_SENSOR_ID", "0")) + 1;
        sensors.setProperty("LAST_SENSOR_ID", String.valueOf(next));
        try (OutputStream out = new FileOutputStream(sensorsFile)) {
            sensors.store(out, "Last SENSOR_ID given by the CentralServer stand-in");
        }
        return next;
    }

    private String randomKey() {
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            key.append(KEY_CHARS.charAt(random.nextInt(KEY_CHARS.length())));
        }
        return key.toString();
    }

    private static String sha256(byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    private static byte[] serialize(DataContainer dc) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(dc);
        }
        return bytes.toByteArray();
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery == null) {
            return params;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static void respond(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
