package com.me.itomagent.remotecollector.fw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.me.itomagent.remotecollector.startup.fw.WrapperConfManager;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.api.parallel.ResourceLock;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/** Settings helpers, on the installation of the tests' working folder. */
@ResourceLock("test-home")
class SettingsTest {

    private static final Path CONF = Paths.get(RCFileConstants.CONF_DIR);

    @Test
    void wrapperConfUpdateChangesOrAddsAKeyAndKeepsTheRest() throws Exception {
        Files.createDirectories(CONF);
        Files.write(CONF.resolve("wrapper.conf"), List.of("# heap", "wrapper.java.initmemory=64", "wrapper.java.maxmemory=512", "other.key=1"));
        WrapperConfManager wrapper = WrapperConfManager.getInstance();
        wrapper.updateProperty("wrapper.java.maxmemory", "1024");
        wrapper.updateProperty("wrapper.logfile.maxsize", "20m");
        assertEquals(List.of("# heap", "wrapper.java.initmemory=64", "wrapper.java.maxmemory=1024", "other.key=1", "wrapper.logfile.maxsize=20m"),
                Files.readAllLines(CONF.resolve("wrapper.conf")));
        Properties selected = wrapper.loadSelectedProperties();
        assertEquals(3, selected.size());
        assertEquals("1024", selected.getProperty("wrapper.java.maxmemory"));
    }

    @Test
    void customConfigurationIsKeptAcrossARestart() throws Exception {
        Files.createDirectories(CONF);
        CustomConfigurationHandler.getInstance().updateCustomConfig("UNIQUE_ID_ENCRYPTION_SALT", "salt-value");
        CustomConfigurationHandler.getInstance().loadCustomConfig();
        assertEquals("salt-value", CustomConfigurationHandler.getInstance().getCustomConfig("UNIQUE_ID_ENCRYPTION_SALT"));
        assertEquals("salt-value", FileUtils.loadProperties(RCFileConstants.CUSTOM_CONFIG_FILE).getProperty("UNIQUE_ID_ENCRYPTION_SALT"));
    }

    @Test
    void safeDocumentBuilderParsesAndKeepsExternalEntitiesOut(@TempDir Path dir) throws Exception {
        Document doc = XmlUtil.getSafeDocumentBuilder().parse(new ByteArrayInputStream(
                "<ns:devices xmlns:ns=\"urn:test\"><ns:device id=\"7\"/></ns:devices>".getBytes()));
        assertEquals("urn:test", doc.getDocumentElement().getNamespaceURI());

        Path secret = Files.writeString(dir.resolve("secret.txt"), "top secret");
        String xml = "<!DOCTYPE d [<!ENTITY x SYSTEM \"" + secret.toUri() + "\">]><d>&x;</d>";
        String text;
        try {
            text = XmlUtil.getSafeDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes())).getDocumentElement().getTextContent();
        } catch (SAXException refused) {
            text = "";
        }
        assertFalse(text.contains("top secret"));
    }
}
