// Stand-in for the maker's key store wrapper: opens a key store file (or starts an empty one when the file is
// missing), reads and sets certificate entries and writes it back; the BCFKS type comes from bc-fips.
package com.adventnet.certificate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Enumeration;

import org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider;

public class SensorKeyStore {

    private final String path;
    private final char[] password;
    private final KeyStore keyStore;

    public SensorKeyStore(String path, String password) throws Exception {
        this(path, password, KeyStore.getDefaultType());
    }

    public SensorKeyStore(String path, String password, String type) throws Exception {
        this.path = path;
        this.password = password == null ? null : password.toCharArray();
        this.keyStore = "BCFKS".equalsIgnoreCase(type) ? KeyStore.getInstance("BCFKS", fipsProvider()) : KeyStore.getInstance(type);
        File file = new File(path);
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                keyStore.load(in, this.password);
            }
        } else {
            keyStore.load(null, this.password);
        }
    }

    public Enumeration<String> getAliases() throws Exception {
        return keyStore.aliases();
    }

    public Certificate getCertificate(String alias) throws Exception {
        return keyStore.getCertificate(alias);
    }

    public void setCertificateEntry(String alias, Certificate cert) throws Exception {
        keyStore.setCertificateEntry(alias, cert);
    }

    public void saveKeystore() throws Exception {
        try (OutputStream out = new FileOutputStream(path)) {
            keyStore.store(out, password);
        }
    }

    private static synchronized Provider fipsProvider() {
        Provider provider = Security.getProvider("BCFIPS");
        if (provider == null) {
            provider = new BouncyCastleFipsProvider();
            Security.addProvider(provider);
        }
        return provider;
    }
}
