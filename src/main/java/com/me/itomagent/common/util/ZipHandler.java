package com.me.itomagent.common.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipHandler {

    private static final Logger LOGGER = Logger.getLogger("rcout");
    private static final String FILE_PROPS_ENTRY = "fileProps.properties";
    private static final long DEFAULT_MAX_BUFFER_SIZE = 100L * 1024 * 1024;

    private static ZipHandler instance = null;

    private volatile long allowedMaxBufferSize = DEFAULT_MAX_BUFFER_SIZE;

    private ZipHandler() {
    }

    public static synchronized ZipHandler getInstance() {
        if (instance == null) {
            instance = new ZipHandler();
        }
        return instance;
    }

    public void setAllowedMaxBufferSize(long allowedMaxBufferSize) {
        this.allowedMaxBufferSize = allowedMaxBufferSize;
        LOGGER.log(Level.INFO, "ZipHandler : allowed unzip size set to {0} bytes", allowedMaxBufferSize);
    }

    /**
     * Writes destDir/zipName holding every regular file of dir as "dir name/file name"
     * and fileProps as "fileProps.properties" at the root.
     */
    public void zipFiles(File dir, String zipName, File destDir, Properties fileProps, int level) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            throw new IOException("Not a readable folder: " + dir.getAbsolutePath());
        }
        File zipFile = new File(destDir, zipName);
        byte[] buffer = new byte[8192];
        try (ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)))) {
            zos.setLevel(level);
            for (File file : files) {
                if (!file.isFile()) {
                    continue;
                }
                zos.putNextEntry(new ZipEntry(dir.getName() + "/" + file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    int length;
                    while ((length = in.read(buffer)) > 0) {
                        zos.write(buffer, 0, length);
                    }
                }
                zos.closeEntry();
            }
            if (fileProps != null) {
                zos.putNextEntry(new ZipEntry(FILE_PROPS_ENTRY));
                fileProps.store(zos, null);
                zos.closeEntry();
            }
        } catch (IOException e) {
            zipFile.delete();
            throw e;
        }
        LOGGER.log(Level.INFO, "ZipHandler : created {0}", zipFile.getAbsolutePath());
    }

    public void unZipFiles(File zip, File destDir) throws IOException {
        unZipFiles(zip, destDir, destDir.getPath(), null);
    }

    /**
     * Extracts the entries of zip into destDir (only those named in allowedFiles when it is not null).
     * An entry that would end outside destDir or baseDir, or extracted content past the allowed size, stops it.
     */
    public void unZipFiles(File zip, File destDir, String baseDir, List<String> allowedFiles) throws IOException {
        Path destPath = destDir.getCanonicalFile().toPath();
        Path basePath = new File(baseDir).getCanonicalFile().toPath();
        long maxSize = allowedMaxBufferSize;
        long total = 0;
        byte[] buffer = new byte[8192];
        try (ZipFile zipFile = new ZipFile(zip)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                if (allowedFiles != null && !allowedFiles.contains(name) && !allowedFiles.contains(lastPart(name))) {
                    continue;
                }
                File target = new File(destPath.toFile(), name).getCanonicalFile();
                if (new File(name).isAbsolute() || name.startsWith("/") || name.startsWith("\\")
                        || !target.toPath().startsWith(destPath) || !target.toPath().startsWith(basePath)) {
                    throw new IOException("Zip entry leaves the target folder: " + name);
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                try (InputStream in = zipFile.getInputStream(entry);
                        OutputStream out = new BufferedOutputStream(new FileOutputStream(target))) {
                    int length;
                    while ((length = in.read(buffer)) > 0) {
                        total += length;
                        if (total > maxSize) {
                            throw new IOException("Zip content exceeds the allowed size of " + maxSize + " bytes: " + zip.getName());
                        }
                        out.write(buffer, 0, length);
                    }
                } catch (IOException e) {
                    target.delete();
                    throw e;
                }
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Invalid zip file: " + zip.getName(), e);
        }
        LOGGER.log(Level.INFO, "ZipHandler : extracted {0} into {1}", new Object[]{zip.getName(), destPath});
    }

    private static String lastPart(String name) {
        String trimmed = name;
        while (trimmed.endsWith("/") || trimmed.endsWith("\\")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        int index = Math.max(trimmed.lastIndexOf('/'), trimmed.lastIndexOf('\\'));
        return trimmed.substring(index + 1);
    }
}
