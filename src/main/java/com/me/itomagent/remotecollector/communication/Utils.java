package com.me.itomagent.remotecollector.communication;

import com.adventnet.me.itom.framework.ITOMObjectInputStream;
import com.me.itomagent.remotecollector.datatransfer.object.DataContainer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;

/**
 * Wire format between the collector and the server: a DataContainer travels as a Java-serialized
 * request or response body; a file travels as the body with its name ("FileName") and SHA-256
 * checksum ("Checksum", lower-case hex) as request headers.
 */
public class Utils {

    public static final String FILE_NAME_HEADER = "FileName";
    public static final String CHECKSUM_HEADER = "Checksum";

    private static final String[] ALLOWED_CLASSES = new String[] { DataContainer.class.getName(), Properties.class.getName(),
            String.class.getName(), byte[].class.getName() };

    public static void writeToConnection(HttpsURLConnection conn, DataContainer dc) throws IOException {
        conn.setDoOutput(true);
        try (ObjectOutputStream out = new ObjectOutputStream(conn.getOutputStream())) {
            out.writeObject(dc);
        }
    }

    public static DataContainer readFromConnection(HttpsURLConnection conn) throws IOException {
        int responseCode = conn.getResponseCode();
        if (responseCode != HttpsURLConnection.HTTP_OK) {
            throw new IOException("Server responded with error code: " + responseCode);
        }
        try (InputStream in = conn.getInputStream()) {
            return readDataContainer(in);
        }
    }

    /**
     * Reads a serialized DataContainer from the stream (also used by the server stand-in); null when the stream is empty.
     */
    public static DataContainer readDataContainer(InputStream in) throws IOException {
        byte[] body = in.readAllBytes();
        if (body.length == 0) {
            return null;
        }
        try (ITOMObjectInputStream ois = new ITOMObjectInputStream(new ByteArrayInputStream(body))) {
            ois.setClassName(ALLOWED_CLASSES);
            Object obj = ois.readObject();
            if (!(obj instanceof DataContainer)) {
                throw new IOException("Received object is not a DataContainer: " + (obj == null ? null : obj.getClass().getName()));
            }
            return (DataContainer) obj;
        } catch (ClassNotFoundException e) {
            throw new IOException("Unknown class in received data: " + e.getMessage(), e);
        }
    }

    public static void sendFile(HttpsURLConnection conn, File file, Properties props) throws IOException {
        String checksum;
        try {
            checksum = getFileChecksum(MessageDigest.getInstance("SHA-256"), file);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException("SHA-256 is not available", e);
        }
        conn.setRequestProperty(FILE_NAME_HEADER, file.getName());
        conn.setRequestProperty(CHECKSUM_HEADER, checksum);
        if (props != null) {
            for (String key : props.stringPropertyNames()) {
                conn.setRequestProperty(key, props.getProperty(key));
            }
        }
        conn.setDoOutput(true);
        conn.setFixedLengthStreamingMode(file.length());
        try (OutputStream out = conn.getOutputStream()) {
            Files.copy(file.toPath(), out);
        }
    }

    public static String getFileChecksum(MessageDigest digest, File file) throws IOException {
        digest.reset();
        try (InputStream in = new DigestInputStream(Files.newInputStream(file.toPath()), digest)) {
            byte[] buffer = new byte[8192];
            while (in.read(buffer) != -1) {
                // reading updates the digest
            }
        }
        return HexFormat.of().formatHex(digest.digest());
    }
}
