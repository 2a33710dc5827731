// Stand-in for the maker's update-manager certificate utility: checks that an upgrade pack is a JAR-signed
// zip whose entries are all signed by a certificate of conf/manageengine.keystore, and installs new key stores.
package com.adventnet.um;

import com.me.itomagent.remotecollector.fw.RCFileConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.CodeSigner;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UMCertificateUtil {

    private static final Logger LOG = Logger.getLogger("rcout");
    private static final String KEYSTORE_NAME = "manageengine.keystore";
    private static final String CONFIG_NAME = "um_instance.config";

    private static UMCertificateUtil instance = null;

    private UMCertificateUtil() {
    }

    public static synchronized UMCertificateUtil getInstance() {
        if (instance == null) {
            instance = new UMCertificateUtil();
        }
        return instance;
    }

    /** True only when every file entry of the JAR/ZIP at path is signed by a certificate of the key store. */
    public boolean verifyPatchFromKeyStore(String path) {
        try {
            File file = new File(path);
            if (!file.isFile()) {
                LOG.log(Level.SEVERE, "Patch file not found: " + path);
                return false;
            }
            Set<Certificate> trusted = loadTrustedCertificates();
            if (trusted.isEmpty()) {
                LOG.log(Level.SEVERE, "No certificates in " + KEYSTORE_NAME);
                return false;
            }
            int checked = 0;
            byte[] buffer = new byte[8192];
            try (JarFile jar = new JarFile(file, true)) {
                Enumeration<JarEntry> entries = jar.entries();
                while (entries.hasMoreElements()) {
                    JarEntry entry = entries.nextElement();
                    if (entry.isDirectory() || isSignatureFile(entry.getName())) {
                        continue;
                    }
                    // the entry must be read fully before its signers are known (a tampered entry throws here)
                    try (InputStream in = jar.getInputStream(entry)) {
                        while (in.read(buffer) != -1) {
                        }
                    }
                    if (!isSignedByTrusted(entry.getCodeSigners(), trusted)) {
                        LOG.log(Level.SEVERE, "Entry not signed by a trusted certificate: " + entry.getName());
                        return false;
                    }
                    checked++;
                }
            }
            if (checked == 0) {
                LOG.log(Level.SEVERE, "Patch file has no signed entries: " + path);
                return false;
            }
            return true;
        } catch (Exception ex) {
            Logger.getLogger("rcerr").log(Level.SEVERE, "Patch verification failed for " + path, ex);
            return false;
        }
    }

    /** Moves conf/tempCert/manageengine.keystore and conf/tempCert/um_instance.config into conf/. */
    public void importCertificates() throws IOException {
        File tempDir = new File(RCFileConstants.CONF_DIR, "tempCert");
        for (String name : new String[] { KEYSTORE_NAME, CONFIG_NAME }) {
            File source = new File(tempDir, name);
            if (!source.exists()) {
                LOG.log(Level.INFO, "No " + name + " to import in " + tempDir);
                continue;
            }
            File target = new File(RCFileConstants.CONF_DIR, name);
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            LOG.log(Level.INFO, "Imported " + name + " to " + target);
        }
    }

    private Set<Certificate> loadTrustedCertificates() throws Exception {
        File storeFile = new File(RCFileConstants.CONF_DIR, KEYSTORE_NAME);
        Properties config = new Properties();
        try (InputStream in = new FileInputStream(new File(RCFileConstants.CONF_DIR, CONFIG_NAME))) {
            config.load(in);
        }
        String password = config.getProperty("KEYSTORE_PASSWORD", "");
        Set<String> types = new LinkedHashSet<>();
        types.add(KeyStore.getDefaultType());
        types.add("PKCS12");
        types.add("JKS");
        Exception lastError = null;
        for (String type : types) {
            try (InputStream in = new FileInputStream(storeFile)) {
                KeyStore store = KeyStore.getInstance(type);
                store.load(in, password.toCharArray());
                Set<Certificate> certs = new HashSet<>();
                Enumeration<String> aliases = store.aliases();
                while (aliases.hasMoreElements()) {
                    Certificate cert = store.getCertificate(aliases.nextElement());
                    if (cert != null) {
                        certs.add(cert);
                    }
                }
                return certs;
            } catch (IOException | GeneralSecurityException ex) {
                lastError = ex;
            }
        }
        throw lastError;
    }

    private static boolean isSignedByTrusted(CodeSigner[] signers, Set<Certificate> trusted) {
        if (signers == null) {
            return false;
        }
        for (CodeSigner signer : signers) {
            // the signing certificate itself must be trusted (the rest of the chain is not verified by JarFile)
            if (trusted.contains(signer.getSignerCertPath().getCertificates().get(0))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isSignatureFile(String name) {
        String upper = name.toUpperCase();
        if (!upper.startsWith("META-INF/") || upper.indexOf('/', 9) >= 0) {
            return false;
        }
        String file = upper.substring(9);
        return file.equals("MANIFEST.MF") || file.endsWith(".SF") || file.endsWith(".RSA") || file.endsWith(".DSA")
                || file.endsWith(".EC") || file.startsWith("SIG-");
    }
}
