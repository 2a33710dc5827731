package com.me.itomagent.remotecollector.communication.fw;

import com.me.itomagent.remotecollector.datatransfer.object.DataContainer;

import java.io.File;
import java.util.Properties;

/**
 * Interface for Server Communication methods.
 */

public interface ServerCommIfc {

    /**
     * Initialize server connection parameters.
     *
     * @param args Properties containing server connection details.
     * @return true if initialization is successful, false otherwise.
     * @throws CommunicationException if initialization fails.
     */
    boolean initialize(Properties args) throws CommunicationException;

    /**
     * Write DataContainer object to the server.
     *
     * @param dataContainerObject DataContainer object to write.
     * @return DataContainer object read back from the server.
     * @throws CommunicationException if writing fails.
     */
    DataContainer writeObject(DataContainer dataContainerObject) throws CommunicationException;

    /**
     * Read DataContainer object from the server.
     *
     * @return DataContainer object read from the server.
     * @throws CommunicationException if reading fails.
     */
    DataContainer readObject() throws CommunicationException;

    /**
     * Send files to the server.
     *
     * @param file File to send.
     * @param props Properties related to the file.
     * @return true if file sending is successful, false otherwise.
     * @throws CommunicationException if sending files fails.
     */
    boolean sendFiles(File file, Properties props) throws CommunicationException;

    /**
     * Receive files from the server.
     *
     * @return the name of the received file, or null if no file was received.
     * @throws CommunicationException if receiving files fails.
     */
    String receiveFiles() throws CommunicationException;

    /**
     * Check web server connection.
     *
     * @return true if web server connection check is successful, false
     * otherwise.
     * @throws CommunicationException if checking web server connection fails.
     */
    boolean checkWebServerConnection() throws CommunicationException;

    /**
     * Shutdown the connection to the server.
     *
     * @throws CommunicationException if shutdown operation fails.
     */
    void shutdown() throws CommunicationException;

}
