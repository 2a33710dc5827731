package com.me.itomagent.remotecollector.communication;

import com.me.itomagent.remotecollector.communication.fw.CommunicationException;
import com.me.itomagent.remotecollector.communication.fw.RCProxyHandler;
import com.me.itomagent.remotecollector.communication.fw.ServerCommIfc;
import com.me.itomagent.remotecollector.datatransfer.object.DataContainer;
import com.me.itomagent.remotecollector.fw.RemoteCollectorUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;

public class HttpsServerCommImpl implements ServerCommIfc {

    private String serverAddress;
    private int port;
    private static final String SERVLET_PATH = "/servlets/RemoteCollectorServlet";
    private static String dirPathToStoreFiles = null;

    @Override
    public boolean initialize(Properties args) throws CommunicationException, IllegalArgumentException {
        try {
            serverAddress = args.getProperty("ServerName");
            port = Integer.parseInt(args.getProperty("ServerPort"));
            if (serverAddress == null || serverAddress.isEmpty() || port <= 0) {
                throw new IllegalArgumentException("ServerAddress or Port is invalid.");
            }
            dirPathToStoreFiles = args.getProperty("dirPathToStoreFiles");
            return true;
        } catch (Exception e) {
            e.printStackTrace(); // Log the exception
            throw new CommunicationException("Failed to initialize server connection.");
        }
    }

    @Override
    public DataContainer writeObject(DataContainer dataContainer) throws CommunicationException {
        HttpsURLConnection connection = null;
        try {
            connection = openConnection(SERVLET_PATH, "POST", "SendData");
            Utils.writeToConnection(connection, dataContainer);
            return Utils.readFromConnection(connection);
        } catch (Exception e) {
            e.printStackTrace(); // Log the exception
            throw new CommunicationException("Failed to write object to server.");
        } finally {
            closeConnection(connection);
        }
    }

    @Override
    public DataContainer readObject() throws CommunicationException {
        HttpsURLConnection connection = null;
        try {
            connection = openConnection(SERVLET_PATH, "POST", "ReadData");
            return Utils.readFromConnection(connection);
        } catch (IOException e) {
            throw new CommunicationException("Failed to read object from server.");
        } finally {
            closeConnection(connection);
        }
    }

    @Override
    public boolean sendFiles(File file, Properties filePropertiesToSend) throws CommunicationException {
        HttpsURLConnection connection = null;
        try {
            connection = openConnection(SERVLET_PATH, "POST", "SendFile");
            Utils.sendFile(connection, file, filePropertiesToSend);
            return connection.getResponseCode() == HttpsURLConnection.HTTP_OK;
        } catch (IOException e) {
            throw new CommunicationException("Failed to send file to server.");
        } finally {
            closeConnection(connection);
        }
    }

    @Override
    public String receiveFiles() throws CommunicationException {
        HttpsURLConnection connection = null;
        String fileName = null;
        try {
            connection = openConnection(SERVLET_PATH, "POST", "ReadFile");

            int responseCode = connection.getResponseCode();
            if (responseCode != HttpsURLConnection.HTTP_OK) {
                throw new CommunicationException("Server responded with error code: " + responseCode);
            }

            // Get the file name from the Content-Disposition header
            String contentDisposition = connection.getHeaderField("Content-Disposition");
            if (contentDisposition == null || !contentDisposition.contains("filename=")) {
                return null;
            }

            // Extract the file name and sanitize it
            fileName = contentDisposition.split("filename=")[1].replace("\"", "").trim();
            if (fileName.isEmpty() || fileName.contains("..") || fileName.contains("/") || fileName.contains("\\")) {
                Logger.getLogger("rcerr").log(Level.SEVERE, "Invalid file name received: " + fileName);
                return null;
            }

            // Create the destination directory if it doesn't exist
            File directory = new File(dirPathToStoreFiles);
            if (!directory.exists() && !directory.mkdirs()) {
                throw new CommunicationException("Failed to create destination directory.");
            }

            // Ensure the file path is within the intended directory
            File outputFile = new File(directory, fileName);
            String canonicalBase = directory.getCanonicalPath();
            String canonicalDest = outputFile.getCanonicalPath();
            if (!canonicalDest.startsWith(canonicalBase + File.separator)) {
                throw new CommunicationException("Path traversal attempt detected.");
            }

            // Write the file to disk
            try (InputStream inputStream = connection.getInputStream(); FileOutputStream fileOutputStream = new FileOutputStream(outputFile)) {
                byte[] buffer = new byte[4096];
                int bytesRead;

                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    String chunk = new String(buffer, 0, bytesRead, StandardCharsets.UTF_8);
                    if (chunk.equals("No files found.")) {
                        return null; // Return null if no files are found
                    }
                    fileOutputStream.write(buffer, 0, bytesRead);
                }
            }

            // Verify checksum
            String checksum = connection.getHeaderField("Checksum");
            MessageDigest sha256Digest = MessageDigest.getInstance("SHA-256");
            String fileChecksum = Utils.getFileChecksum(sha256Digest, outputFile);
            if (checksum != null && checksum.equals(fileChecksum)) {
                return fileName;
            } else {
                Logger.getLogger("rcerr").log(Level.SEVERE, "Checksum mismatch for file: " + fileName);
                outputFile.delete(); // Remove the invalid file
                return null;
            }
        } catch (IOException e) {
            Logger.getLogger("rcerr").log(Level.SEVERE, "IOException in receiveFiles: " + e.getMessage(), e);
            throw new CommunicationException("Failed to receive and extract ZIP file from server.");
        } catch (NoSuchAlgorithmException e) {
            Logger.getLogger("rcerr").log(Level.SEVERE, "SHA-256 algorithm not found for checksum verification: " + e.getMessage(), e);
            throw new CommunicationException("SHA-256 algorithm not found for checksum verification.");
        } catch (Exception e) {
            Logger.getLogger("rcerr").log(Level.SEVERE, "Exception in receiveFiles: " + e.getMessage(), e);
            throw new CommunicationException("Failed to receive files from server.");
        } finally {
            closeConnection(connection);
        }
    }

    @Override
    public boolean checkWebServerConnection() throws CommunicationException {
        BufferedReader in = null;
        HttpsURLConnection connection = null;
        try {
            String servlet = "/unauthenticatedservlets/com.adventnet.nms.servlets.ConnectionCheckServlet";
            connection = openConnection(servlet, "GET", null);
            InputStream content = connection.getInputStream();
            in = new BufferedReader(new InputStreamReader(content));
            String line;
            while ((line = in.readLine()) != null) {
                if (line.contains("Standby")) {
                    throw new CommunicationException("Standby Server is in Monitoring State");
                } else if (line.contains("Startup")) {
                    throw new CommunicationException("OPM Server is in Startup Mode");
                } else if (line.contains("Shared Folder not accessible")) {
                    throw new CommunicationException("OPM Server has lost shared folder connection");
                } else if (line.contains("Database disconnection in Central")) {
                    throw new CommunicationException("Database disconnection in OPM Server");
                } else if (line.contains("Successfully") && line.contains("OpManagerCentral")) {
                    throw new CommunicationException("OpManagerCentral may be running on https://" + serverAddress + ":" + port);
                }
            }
            return true;
        } catch (Exception e) {
            Logger.getLogger("rcerr").log(Level.SEVERE, "Exception in checkWebServerConnection: " + e.getMessage(), e);
            throw new CommunicationException("Failed to check web server connection.");
        } finally {
            closeConnection(connection);
        }
    }

    @Override
    public void shutdown() throws CommunicationException {
        HttpsURLConnection connection = null;
        try {
            connection = openConnection(SERVLET_PATH, "POST", null);
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                throw new IOException("Failed to shut down server.");
            }
        } catch (IOException e) {
            throw new CommunicationException("Failed to shut down server.");
        } finally {
            closeConnection(connection);
        }
    }

    private HttpsURLConnection openConnection(String path, String method, String requestType)
            throws IOException {
        if (requestType != null) {
            path = path + "?requestType=" + requestType;
        }
        URL url = new URL("https", serverAddress, port, path);
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection(RCProxyHandler.getInstance().getProxy());

        RCProxyHandler.getInstance().setProxyAuthorizationHeader(connection);
        connection.setRequestMethod(method);
        connection.setDoOutput(true);

        setRequestProperty(connection);
        return connection;
    }

    private void setRequestProperty(HttpsURLConnection connection) {
        connection.setRequestProperty("SENSOR_ID", RemoteCollectorUtil.getRCProp().getProperty("SENSOR_ID"));
        connection.setRequestProperty("UNIQUE_ID", RemoteCollectorUtil.getAgentUID());
        connection.setRequestProperty("Content-Type", "application/octet-stream");

        connection.setReadTimeout(60000);
        connection.setConnectTimeout(60000);
    }

    private void closeConnection(HttpsURLConnection connection) {
        if (connection != null) {
            connection.disconnect();
        }
    }
}
