/*
 * Wraps a java.io.File under the agent's state folder and exposes it through FileIfc, with each
 * operation delegating to that File. The constructor creates the state folder under
 * RCFileConstants.rootDir if it is missing, then wraps the given path. With the code shown,
 * getFileType returns STANDARD_STATE_FOLDER for any name, so the type check passes. Every
 * delegating method checks for a null File first and then returns false, null, 0 or
 * FileNotFoundException instead of calling it. Static helpers build paths under the same state
 * folder.
 */
package com.me.itomagent.remotecollector.datatransfer.file;

import com.me.itomagent.remotecollector.fw.RCFileConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;


public class FileHandler implements FileIfc{

    /**
     * Null only when the type check in the constructor fails; each accessor below tests for that
     * before delegating.
     */
    private File fileInstance = null;
    /**
     * The state folder is created whatever url is passed, and the url is not required to lie
     * inside it; no file is created on disk here, and a null url throws NullPointerException from
     * new File.
     */
    public FileHandler(String url) {
        if(isValidFileType(url)) {
            File dir = new File(FileHandler.getLocalStateFolderUrl());
            if(!dir.exists()) {
                dir.mkdirs();
            }
           this.fileInstance = new File(url);
        }
    }
    /**
     * Concatenates rootDir, the platform separator and "state", e.g. rootDir "/opt/rc" on Unix
     * gives "/opt/rc/state".
     */
    public static String getLocalStateFolderUrl() {
        return (RCFileConstants.rootDir+File.separator+"state");
    }
    public File getFileInstance() {
        return this.fileInstance;
    }

    public static  int getFileStorageType() {
        return STANDARD_STATE_FOLDER;
    }

    /**
     * The name is ignored; the same code is returned for every argument.
     */
    public  int getFileType(String fileName) {
        return STANDARD_STATE_FOLDER;
    }

    private boolean isValidFileType(String fileName) {
        return getFileType(fileName) == STANDARD_STATE_FOLDER;
    }

    /**
     * Same prefix as getLocalStateFolderUrl plus another separator and the name appended
     * unchanged, e.g. "a.zip" gives "<rootDir>/state/a.zip".
     */
    public static String getFilePath(String fileName) {
        return RCFileConstants.rootDir+File.separator+"state"+File.separator+fileName;
    }

    public FileIfc getSharedFileInstance() {
        return null;
    }

    @Override
    public boolean canRead() {
        return ((this.fileInstance != null) && (this.fileInstance.canRead()));
    }

    @Override
    public boolean canWrite() {
        return ((this.fileInstance != null) && (this.fileInstance.canWrite()));
    }

    @Override
    public boolean exists() {
        return ((this.fileInstance != null) && (this.fileInstance.exists()));
    }

    @Override
    public void createNewFile() throws IOException   {
        try {
                // Does nothing when no File is wrapped, and the boolean from File.createNewFile is
                // dropped, so a caller cannot tell an existing file from a newly created one.
                if(this.fileInstance != null) {
                this.fileInstance.createNewFile();
            }
        }
        catch(IOException ex) {
            throw ex;
        }

    }

    @Override
    public String getName() {
        return this.fileInstance != null ? this.fileInstance.getName() : null;
    }

    @Override
    public long getLength() {
        // Returns 0 both when no File is wrapped and, through File.length, when the path does not
        // exist.
        return  this.fileInstance != null ? this.fileInstance.length() : 0;
    }

    @Override
    public boolean delete() {
        return ((this.fileInstance != null) && (this.fileInstance.delete()));
    }

    @Override
    public String getCanonicalPath() throws IOException {
        String path = null;
        try {
            // Returns null when no File is wrapped; an IOException from path resolution reaches
            // the caller unchanged.
            if(this.fileInstance != null) {
                path = this.fileInstance.getCanonicalPath();
            }
        }
        catch(IOException ioe) {
            throw ioe;
        }
        return path;
    }

    @Override
    public String getAbsolutePath() {
        return this.fileInstance != null ? this.fileInstance.getAbsolutePath() : null;
    }

    @Override
    public String getPath() {
        return this.fileInstance != null ? this.fileInstance.getPath() : null;
    }

    @Override
    public boolean mkdir()  {
        return ((this.fileInstance != null) && (this.fileInstance.mkdir()));
    }

    @Override
    public boolean mkdirs() {
        return ((this.fileInstance != null) && (this.fileInstance.mkdirs()));
    }

    @Override
    public InputStream getInputStream() throws FileNotFoundException {
        InputStream fis = null;
        try {
            // Unlike the boolean accessors, a missing File raises FileNotFoundException here; the
            // caller owns the returned stream and must close it.
            if(this.fileInstance != null) {
                fis =  new FileInputStream(this.fileInstance);
            }
            else {
                throw new FileNotFoundException("File instance is null");
            }

        }
        catch(FileNotFoundException fe) {
            throw fe;
        }
        return fis;
    }

    @Override
    public OutputStream getOutputStream() throws FileNotFoundException {
        FileOutputStream fos = null;
        try {
            if(this.fileInstance != null) {
                // FileOutputStream opened this way truncates any existing content of the file.
                fos = new FileOutputStream(this.fileInstance);
            }
            else {
                throw new FileNotFoundException("File instance is null");
            }

        }
        catch(FileNotFoundException fe) {
            throw fe;
        }
        return fos;
    }

    @Override
    public boolean isDirectory() {
        return  ((this.fileInstance != null) && (this.fileInstance.isDirectory()));
    }

    @Override
    public boolean isFile() {

        return  ((this.fileInstance != null) && (this.fileInstance.isFile()));
    }

    @Override
    public String[] list() {
        // Null both when no File is wrapped and when File.list finds no directory at the path.
        return this.fileInstance != null ? this.fileInstance.list() : null;

    }

    @Override
    public File[] listFiles() {
        return this.fileInstance != null ? this.fileInstance.listFiles() : null;
    }

    @Override
    public void renameTo(Object destinationFile)  throws Exception {
        // The cast makes a non-File argument throw ClassCastException; a null argument or missing
        // File is silently ignored.
        if((this.fileInstance != null) && (destinationFile != null)) {
            renameTo((File)destinationFile);
        }
    }
    public void renameTo(File destinationFile)  throws Exception {
        if((this.fileInstance != null) && (destinationFile != null)) {
                // File.renameTo reports failure only as false, so that result is turned into an
                // IOException naming both paths.
                if(!this.fileInstance.renameTo(destinationFile)) {
                    throw new IOException("Unable to rename " + this.fileInstance + " to " + destinationFile);
                }
        }
    }

     @Override
     public String toString() {
        // getFileStorageType always equals STANDARD_STATE_FOLDER, so the result depends only on
        // whether a File is wrapped.
        return getFileStorageType() == FileIfc.STANDARD_STATE_FOLDER && this.fileInstance != null ? this.fileInstance.toString() : "File instance is null";
     }

    @Override
    public URL toURL() throws MalformedURLException {
        // Goes through toURI so the path is escaped into a file: URL; null when no File is
        // wrapped.
        return  this.fileInstance != null ? this.fileInstance.toURI().toURL() : null;
    }

    @Override
    public boolean checkNetworkConnectivity() {
        return false;
    }

    @Override
    public File getFile() {
        return this.fileInstance;
    }

}
