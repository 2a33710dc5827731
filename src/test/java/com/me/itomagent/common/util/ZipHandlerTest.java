package com.me.itomagent.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The unzip rules that received files and upgrade packs rest on. */
class ZipHandlerTest {

    @TempDir
    Path dir;

    private Path zip(String... entries) throws IOException {
        Path zip = dir.resolve("test.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip.toFile()))) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes());
                out.closeEntry();
            }
        }
        return zip;
    }

    @Test
    void entryLeavingTheFolderIsRefused() throws Exception {
        Path zip = zip("ok.txt", "fine", "../../escaped.txt", "bad");
        Path target = Files.createDirectories(dir.resolve("a/b"));
        assertThrows(IOException.class, () -> ZipHandler.getInstance().unZipFiles(zip.toFile(), target.toFile()));
        assertFalse(Files.exists(dir.resolve("escaped.txt")));
    }

    @Test
    void extractionStopsPastTheAllowedSize() throws Exception {
        Path zip = zip("one.txt", "x".repeat(600), "two.txt", "y".repeat(600));
        ZipHandler.getInstance().setAllowedMaxBufferSize(1000);
        try {
            assertThrows(IOException.class, () -> ZipHandler.getInstance().unZipFiles(zip.toFile(), dir.resolve("out").toFile()));
        } finally {
            ZipHandler.getInstance().setAllowedMaxBufferSize(100L * 1024 * 1024);
        }
        assertFalse(Files.exists(dir.resolve("out/two.txt")));
    }

    @Test
    void onlyAllowedEntriesAreExtracted() throws Exception {
        Path zip = zip("installer.sh", "run", "conf/settings.txt", "keep", "other.txt", "skip");
        Path out = dir.resolve("out");
        ZipHandler.getInstance().unZipFiles(zip.toFile(), out.toFile(), out.toString(), List.of("installer.sh", "settings.txt"));
        assertEquals("run", Files.readString(out.resolve("installer.sh")));
        assertTrue(Files.exists(out.resolve("conf/settings.txt")));
        assertFalse(Files.exists(out.resolve("other.txt")));
    }
}
