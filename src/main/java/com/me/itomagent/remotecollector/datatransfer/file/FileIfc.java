/*
 * Operations of java.io.File in the remote collector's data transfer code, with most methods
 * declaring throws Exception and the file itself typed as Object in renameTo, listFiles and
 * getFile, which FileHandler narrows to File.
 */
package com.me.itomagent.remotecollector.datatransfer.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

public interface FileIfc {
    /**
     * Storage-type code that FileHandler returns from getFileType and getFileStorageType and
     * compares against in isValidFileType and toString.
     */
    public static int STANDARD_STATE_FOLDER = 3;

    public boolean canRead() throws Exception;

    public boolean canWrite() throws Exception;

    public boolean exists() throws Exception;

    public void createNewFile() throws Exception;

    public boolean delete() throws Exception;

    public boolean equals(Object obj);

    public int hashCode();

    public String getCanonicalPath() throws java.io.IOException;

    public String getAbsolutePath();

    public String getPath();

    public long getLength();

    public boolean mkdir() throws Exception;

    public boolean mkdirs() throws Exception;

    public InputStream getInputStream() throws Exception;

    public OutputStream getOutputStream() throws java.io.IOException;

    public boolean isDirectory() throws Exception;

    public boolean isFile() throws Exception;

    public String[] list() throws Exception;

    public Object[] listFiles() throws Exception;

    /**
     * FileHandler casts the argument to File, so callers of that implementation must pass a File.
     */
    public void renameTo(Object destinationFile)  throws Exception;

    public String toString();

    public URL toURL() throws MalformedURLException;

    public boolean checkNetworkConnectivity();

    public String getName();

    /**
     * FileHandler returns its wrapped File here, the same object as getFileInstance.
     */
    public Object getFile();


}
