// Stand-in for the maker's NFGServlet client: trusts the server's certificate, registers the collector (operation 1)
// and sends heartbeats (operation 2) to the server's NFGServlet, and merges settings into conf/sensor/Conf.properties.
package com.adventnet.nfg.request;

import com.me.itomagent.remotecollector.communication.fw.RCProxyHandler;
import com.me.itomagent.remotecollector.fw.FileUtils;
import com.me.itomagent.remotecollector.fw.RCFileConstants;
import com.me.itomagent.remotecollector.fw.RemoteCollectorUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class NFGServletComm {

    public static int rcBuildNumber = 130000;

    private static final Logger LOG = Logger.getLogger("rcout");
    private static final int TIMEOUT_MS = 60000;
    private static NFGServletComm instance = null;

    private NFGServletComm() {
    }

    public static synchronized NFGServletComm getInstance() {
        if (instance == null) {
            instance = new NFGServletComm();
        }
        return instance;
    }

    public static synchronized void storeConfig(Properties p) {
        try {
            Properties conf = FileUtils.loadProperties(RCFileConstants.CONF_PROPERTIES);
            conf.putAll(p);
            FileUtils.storeFile(RCFileConstants.CONF_PROPERTIES, conf, null);
        } catch (IOException e) {
            Logger.getLogger("rcerr").log(Level.SEVERE, "Could not store the settings " + p.stringPropertyNames(), e);
        }
    }

    public void checkAndTrustNFACertificate(String url) throws Exception {
        trustNFACertificate(url);
    }

    /**
     * Fetches the server's certificate chain over a socket of this class's own SSL context (the JVM's default
     * context must not be touched before the truststore is written) and adds it to the truststore file.
     */
    public void trustNFACertificate(String url) throws Exception {
        URL target = new URL(url);
        String host = target.getHost();
        int port = target.getPort() == -1 ? target.getDefaultPort() : target.getPort();

        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] { new AcceptingTrustManager() }, null);
        Certificate[] chain;
        try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket()) {
            socket.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
            socket.setSoTimeout(TIMEOUT_MS);
            socket.startHandshake();
            chain = socket.getSession().getPeerCertificates();
        }

        String storePath = System.getProperty("javax.net.ssl.trustStore");
        if (storePath == null) {
            throw new Exception("javax.net.ssl.trustStore is not set");
        }
        String password = System.getProperty("javax.net.ssl.trustStorePassword");
        char[] storePassword = password == null ? null : password.toCharArray();
        File storeFile = new File(storePath);
        KeyStore store = KeyStore.getInstance(System.getProperty("javax.net.ssl.trustStoreType", KeyStore.getDefaultType()));
        if (storeFile.exists()) {
            try (InputStream in = new FileInputStream(storeFile)) {
                store.load(in, storePassword);
            }
        } else {
            store.load(null, storePassword);
        }
        for (int i = 0; i < chain.length; i++) {
            store.setCertificateEntry("nfa-" + host + "-" + i, chain[i]);
        }
        try (FileOutputStream out = new FileOutputStream(storeFile)) {
            store.store(out, storePassword);
        }
        LOG.log(Level.INFO, "Stored the certificate chain of {0}:{1} ({2} certificates) in {3}",
                new Object[] { host, String.valueOf(port), chain.length, storeFile.getAbsolutePath() });
    }

    /**
     * 1 registers the collector and stores the SENSOR_ID the server answers, 2 sends a heartbeat.
     */
    public void performOperation(int operation) throws Exception {
        Properties rcProps = RemoteCollectorUtil.getRCProp();
        if (operation == 1) {
            String sensorName = rcProps.getProperty("SENSOR_NAME", "");
            String answer = request("operation=1&SENSOR_NAME=" + URLEncoder.encode(sensorName, StandardCharsets.UTF_8));
            Properties answerProps = new Properties();
            answerProps.load(new StringReader(answer));
            String sensorId = answerProps.getProperty("SENSOR_ID", "").trim();
            if (sensorId.isEmpty()) {
                throw new Exception("The server did not answer a SENSOR_ID to the registration of " + sensorName);
            }
            answerProps.setProperty("SENSOR_ID", sensorId);
            storeConfig(answerProps);
            RemoteCollectorUtil.updateRCprop("SENSOR_ID", sensorId);
            LOG.log(Level.INFO, "Registered with the server as SENSOR_ID {0}", sensorId);
        } else if (operation == 2) {
            request("operation=2&SENSOR_ID=" + rcProps.getProperty("SENSOR_ID"));
            LOG.log(Level.FINE, "Heartbeat sent to the server");
        } else {
            throw new Exception("Unknown NFGServlet operation " + operation);
        }
    }

    private String request(String query) throws Exception {
        URL url = new URL(RemoteCollectorUtil.getTargetURL() + query);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection(RCProxyHandler.getInstance().getProxy());
        try {
            RCProxyHandler.getInstance().setProxyAuthorizationHeader(conn);
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            int responseCode = conn.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new Exception("NFGServlet answered " + responseCode + " to " + query);
            }
            try (InputStream in = conn.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } finally {
            conn.disconnect();
        }
    }

    // Accepts any chain: used only to fetch the server's certificate so that it can be stored.
    private static class AcceptingTrustManager implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
