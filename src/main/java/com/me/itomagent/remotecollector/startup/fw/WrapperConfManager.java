/*
 * Reads and edits wrapper.conf in the configuration directory as plain key=value lines. A lazily
 * created singleton fixes the file path and the set of keys that loadSelectedProperties returns:
 * initial memory, maximum memory and log file maximum size. updateProperty rewrites the file in
 * place, keeping every other line as written, and is not limited to those keys.
 */
package com.me.itomagent.remotecollector.startup.fw;

import com.me.itomagent.remotecollector.fw.RCFileConstants;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class WrapperConfManager {
	/**
	 * Path resolved once, when the singleton is built.
	 */
	private File configFile = new File(RCFileConstants.CONF_DIR + File.separator + "wrapper.conf");
	/**
	 * getKeysToRead restores the default set when this is null; loadSelectedProperties uses the
	 * field as it stands.
	 */
	public Set<String> keysToRead; 

    private static WrapperConfManager instance = null;

	private WrapperConfManager() {
		initialize();
    }

    public static synchronized WrapperConfManager getInstance(){

        if(instance == null)
            instance = new WrapperConfManager();

        return instance;
    }

	private void initialize () {
		keysToRead = new HashSet<>(Arrays.asList(
            "wrapper.java.initmemory",
            "wrapper.java.maxmemory",
            "wrapper.logfile.maxsize"
		));
	}

	public Set<String> getKeysToRead() {
		if (keysToRead == null) {
			initialize();
		}
		return keysToRead;
	}

    /**
     * Returns only listed keys, with whitespace trimmed around key and value. Other keys, comments
     * and lines with nothing before '=' are dropped, and a later duplicate overrides an earlier
     * one. Example: "  wrapper.java.maxmemory = 1024 " gives wrapper.java.maxmemory mapped to
     * 1024. A missing file surfaces as IOException.
     */
    public Properties loadSelectedProperties() throws IOException {
        Properties props = new Properties();

        try (BufferedReader reader = new BufferedReader(new FileReader(configFile))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();

                // Skip empty lines and comments
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }

                // Find the position of '='
                int eqIndex = line.indexOf('=');
                if (eqIndex > 0) {
                    String key = line.substring(0, eqIndex).trim();
                    String value = line.substring(eqIndex + 1).trim();

                    if (keysToRead.contains(key)) {
                        props.setProperty(key, value);
                    }
                }
            }
        }

        return props;
    }

    /**
     * Replaces every line whose key equals targetKey with targetKey=newValue, or appends that line
     * if no such line exists. The file is written back only when something changed. The new line
     * is compared with the raw line, so "k = v" updated to v is still rewritten as "k=v".
     */
    public void updateProperty(String targetKey, String newValue) throws IOException {
        List<String> lines = new ArrayList<>();
        boolean keyFound = false;
        boolean keyUpdated = false;

        try (BufferedReader reader = new BufferedReader(new FileReader(configFile))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String trimmedLine = line.trim();

                // Preserve comments and lines without a key
                if (trimmedLine.startsWith("#") || !trimmedLine.contains("=")) {
                    lines.add(line);
                    continue;
                }

                // Find the key
                int eqIndex = trimmedLine.indexOf('=');
                // A line such as "=x" yields an empty key, which matches only an empty targetKey.
                String key = trimmedLine.substring(0, eqIndex).trim();

                if (key.equals(targetKey)) {
                    String newline = key + "=" + newValue;
                    if (!line.equals(newline)) {
                        line = newline;
                        keyUpdated = true;
                    }
                    keyFound = true;
                }

                lines.add(line);
            }
        }

        // If the key wasn't found, add it at the end
        if (!keyFound) {
            lines.add(targetKey + "=" + newValue);
            keyUpdated = true;
        }
        // With no change, the file is left untouched, including its original line endings.
        if (keyUpdated) {
            // FileWriter truncates the file, so the whole content is rebuilt from lines using the
            // platform line separator.
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(configFile))) {
                for (String updatedLine : lines) {
                    writer.write(updatedLine);
                    writer.newLine();
                }
            }
        }
    }
}
