package com.me.itomagent.remotecollector.cert;

import com.adventnet.nfg.utils.NFGSecurity;
import com.me.itomagent.remotecollector.fw.FileUtils;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RCTruststoreManager {

    public static final Logger LOG = Logger.getLogger("rcout");

	public static void loadCertificateStoreProps() throws Exception {
		List<String> certificateStoreList = Arrays.asList(
				"javax.net.ssl.trustStorePassword", "javax.net.ssl.keyStorePassword");
		String certPath = System.getProperty("server.home") + File.separator + "conf" + File.separator + "itom_certificate_store.properties";
		File itomCertificateStoreFile = new File(certPath);
		Properties itomCertificateStoreProps;
		try {
			itomCertificateStoreProps = new Properties();
			if (!itomCertificateStoreFile.exists()) {
				// setting fresh start property
				String plainKey = NFGSecurity.getInstance().getSecureRandomKey();
				String encryptionKey = NFGSecurity.getInstance().getBase64RandomKey();
				String encryptedText = NFGSecurity.getInstance().encryptWithKey(encryptionKey, plainKey);

				itomCertificateStoreProps.put("sslPass", encryptedText + "_" + encryptionKey);
				
				for (String certificateStore : certificateStoreList) {
					System.setProperty(certificateStore, plainKey);
				}
				FileUtils.storeFile(certPath, itomCertificateStoreProps, "ITOM Certificate Store Details - Fresh start values");
				return;
			}
			itomCertificateStoreProps = FileUtils.loadProperties(certPath);
			String valueStr = itomCertificateStoreProps.getProperty("sslPass");
			String value[] = valueStr.split("_");
			String decryptionKey = value[1];
			String cipherText = value[0];
			String plainKey = NFGSecurity.getInstance().decryptWithKey(decryptionKey, cipherText);
			for (String certificateStore : certificateStoreList) {
				System.setProperty(certificateStore, plainKey);
			}
		} catch (Exception e) {
			LOG.log(Level.SEVERE, "Error loading ITOM certificate store properties: " + e.getMessage(), e);
			FileUtils.deleteDirectory(itomCertificateStoreFile);
			throw new Exception("Failed to load RC certificate store properties: ");
		}
	}
}
