/*
 * Reads RCFileConstants.CLASSES_CONF_FILE into a map from logical name to the class name and
 * optional constructor arguments that ObjectHolder instantiates.
 */
package com.me.itomagent.remotecollector.fw;

import com.me.itomagent.remotecollector.log.LogManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

public class ObjectClassesParser {

    private final Map<String, Map<String, Object>> parsedData = new HashMap<>();
    private final String filePath = RCFileConstants.CLASSES_CONF_FILE;
    private static final Logger REMOTE_COLLECTOR_OUT = LogManager.getInstance().getLogger("rcout");

    /**
     * A missing or unreadable file throws IOException out of the constructor, so no parser is
     * created.
     */
    public ObjectClassesParser() throws IOException {
        loadClasses();
    }

    /**
     * Returns null for a name that has no .class key.
     */
    public Map<String, Object> getClassDetails(String className) {
        return parsedData.get(className);
    }

    public void loadClasses() throws IOException {
        Properties props = new Properties();
        try (FileInputStream fis = new FileInputStream(filePath)) {
            props.load(fis);
        }

        // For example, Foo.class=a.b.Foo with Foo.args=x  y gives the entry Foo →
        // {CLASSNAME=a.b.Foo, ARGS=[x, y]}. Without Foo.args the ARGS key is absent. Keys not
        // ending in .class are read only as args.
        for (String key : props.stringPropertyNames()) {
            if (key.endsWith(".class")) {
                // indexOf takes the first ".class", so a key like a.classic.class yields the
                // logical name a.
                String logicalName = key.substring(0, key.indexOf(".class"));
                String className = props.getProperty(key);
                Map<String, Object> classInfo = new HashMap<>();
                classInfo.put("CLASSNAME", className);

                String argsKey = logicalName + ".args";
                if (props.containsKey(argsKey)) {
                    String[] args = props.getProperty(argsKey).split("\\s+");
                    classInfo.put("ARGS", args);
                }

                // Calling loadClasses again overwrites matching names but keeps entries that are
                // no longer in the file.
                parsedData.put(logicalName, classInfo);
            }
        }
        REMOTE_COLLECTOR_OUT.info("Loaded distributed classes from: " + filePath + " as: " + parsedData);
    }
}
