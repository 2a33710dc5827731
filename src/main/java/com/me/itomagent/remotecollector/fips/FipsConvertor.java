/*
 * Switches the remote collector to FIPS mode in two separate steps that callers run themselves.
 * configureJREForFIPS works on files under RCFileConstants.rootDir. When a jre directory exists
 * there, it first copies four Bouncy Castle FIPS jars into lib/fips and two conf files into conf.
 * It then appends a Linux random source, TLS protocol, cipher and host-name settings, and a
 * wrapper include line. startFipsConversion rewrites the truststore named by
 * javax.net.ssl.trustStore as a BCFKS store, keeps the old file under an "_old" name, and records
 * FIPS_MODE=true only after that succeeds.
 */
package com.me.itomagent.remotecollector.fips;

import com.adventnet.certificate.SensorKeyStore;
import com.adventnet.nfg.request.NFGServletComm;
import com.me.itomagent.remotecollector.cert.RCTruststoreManager;
import com.me.itomagent.remotecollector.fw.RCFileConstants;

import java.io.BufferedWriter;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Converts the remote collector to FIPS mode:
 *
 * 1. configureJREForFIPS --> copies the FIPS jars and configuration files and appends the FIPS properties
 * 2. startFipsConversion --> migrates the default truststore to BCFKS and stores the FIPS mode flag
 * 
 */

public class FipsConvertor {

    public static final Logger LOG = Logger.getLogger("rcout");  

    public FipsConvertor()
    {

    }

    /**
     * Returns false when the truststore migration throws. It does not run configureJREForFIPS.
     */
    public boolean startFipsConversion()
    {
        return enableFIPSMode();
    }

    /**
     * Returns nothing and throws nothing, because every failure is logged, so callers cannot tell
     * whether the files changed. Running it twice appends the same settings a second time, since
     * the appends never check existing content.
     */
    public static void configureJREForFIPS() 
    {
        String serverHome = RCFileConstants.rootDir + File.separator;
        // The copies run only when a jre directory exists under the root. The appends below run
        // either way and log a warning if their target file is absent.
        Path path = Paths.get(serverHome + File.separator + "jre");
        //Need to enable FIPS in JRE
        if(Files.exists(path)){
            try{
                Files.createDirectories(Paths.get(serverHome + File.separator + "lib/fips"));
                // Files.copy throws FileAlreadyExistsException when a target already exists, and
                // the first exception skips every copy after it. A repeated run therefore copies
                // nothing and only logs the message.
                Files.copy(Paths.get(serverHome + File.separator + "tools/fips/lib/bc-fips.jar"), Paths.get(serverHome+ File.separator +"lib/fips/bc-fips.jar"));
                Files.copy(Paths.get(serverHome + File.separator + "tools/fips/lib/bctls-fips.jar"), Paths.get(serverHome+ File.separator + "lib/fips/bctls-fips.jar"));
                Files.copy(Paths.get(serverHome + File.separator + "tools/fips/lib/bcpkix-fips.jar"), Paths.get(serverHome+ File.separator + "lib/fips/bcpkix-fips.jar"));
                Files.copy(Paths.get(serverHome + File.separator + "tools/fips/lib/bcutil-fips.jar"), Paths.get(serverHome+ File.separator + "lib/fips/bcutil-fips.jar"));
                Files.copy(Paths.get(serverHome + File.separator + "tools/fips/conf/fips.security"), Paths.get(serverHome+ File.separator + "conf/fips.security"));
                Files.copy(Paths.get(serverHome + File.separator + "tools/fips/conf/fips_wrapper.conf"), Paths.get(serverHome+ File.separator + "conf/fips_wrapper.conf"));
            }catch(Exception e){
                LOG.severe(e.getMessage());
            }
        }
        String osName = System.getProperty("os.name");
        // os.name is matched by substring, so only names containing "Linux" get the
        // securerandom.source line in conf/fips.security.
        if(osName.contains("Linux")) {
            appendFile(serverHome + File.separator + "conf/fips.security", "\nsecurerandom.source=file:/dev/urandom");
        }

        //                Adding the additional props to fips_wrapper.conf
        String fipswrapperConfFIPSProps = "\n" +
                                        "wrapper.java.additional.3000=-Djdk.tls.client.protocols=TLSv1.2,TLSv1.3\n" +
                                        "wrapper.java.additional.3001=-Djdk.tls.server.protocols=TLSv1.2,TLSv1.3\n" +
                                        "wrapper.java.additional.3002=-Dhttps.protocols=TLSv1.2,TLSv1.3\n" +
                                        "wrapper.java.additional.3003=-Dserver.https.ciphers=TLS_AES_128_GCM_SHA256,TLS_AES_256_GCM_SHA384,TLS_CHACHA20_POLY1305_SHA256,TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384,TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384,TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384,TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384,TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256,TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256,TLS_DHE_RSA_WITH_AES_256_GCM_SHA384,TLS_DHE_DSS_WITH_AES_256_GCM_SHA384,TLS_DHE_DSS_WITH_AES_256_CBC_SHA256,TLS_DHE_RSA_WITH_AES_256_CBC_SHA256,TLS_DHE_RSA_WITH_AES_128_GCM_SHA256,TLS_DHE_DSS_WITH_AES_128_GCM_SHA256,TLS_DHE_DSS_WITH_AES_128_CBC_SHA256,TLS_DHE_RSA_WITH_AES_128_CBC_SHA256,TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA,TLS_ECDH_RSA_WITH_AES_256_CBC_SHA,TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA,TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA,TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA,TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA,TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA,TLS_ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA,TLS_ECDH_RSA_WITH_3DES_EDE_CBC_SHA,TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA,TLS_ECDH_RSA_WITH_AES_128_CBC_SHA,TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA,TLS_DHE_RSA_WITH_AES_256_CBC_SHA,TLS_DHE_DSS_WITH_AES_256_CBC_SHA,TLS_RSA_WITH_AES_256_CBC_SHA,TLS_DHE_DSS_WITH_AES_128_CBC_SHA,TLS_DHE_RSA_WITH_AES_128_CBC_SHA,TLS_RSA_WITH_AES_128_CBC_SHA,SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA,SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA,SSL_RSA_WITH_3DES_EDE_CBC_SHA,TLS_EMPTY_RENEGOTIATION_INFO_SCSV\n" +
                                        "wrapper.java.additional.3004=-Dorg.bouncycastle.jsse.client.assumeOriginalHostName=true\n";
        // Properties 3000 to 3004 limit client, server and https connections to TLSv1.2 and
        // TLSv1.3, fix the server cipher list, and set
        // org.bouncycastle.jsse.client.assumeOriginalHostName to true.
        appendFile(serverHome + File.separator + "conf" + File.separator + "fips_wrapper.conf", fipswrapperConfFIPSProps);
        
        String wrapperConfFIPSProps = "\n" +
                                      "#include.required " + "../conf/fips_wrapper.conf" + "\n";
        // Points wrapper.conf at ../conf/fips_wrapper.conf through a #include.required line, so
        // the properties appended above are tied into the wrapper configuration.
        appendFile(serverHome + File.separator + "conf" + File.separator + "wrapper.conf", wrapperConfFIPSProps);                             
    }

    /**
     * Opens with APPEND but without CREATE, so a missing file throws NoSuchFileException. That and
     * any other failure is logged as a warning and not rethrown.
     */
    private static void appendFile(String fileName,String data){
        Path p = Paths.get(fileName);
		try(BufferedWriter writer = Files.newBufferedWriter(p, StandardOpenOption.APPEND)) 
        {
            writer.write(data);
        } 
        catch (Exception ioe) 
        {
            LOG.log(Level.WARNING, "IOException while appending content to a file:", ioe);
        }
    }

    private static void migrateCertsToBCFKS() throws Exception{
        // Loading the default truststore properties and resolving the truststore path
        RCTruststoreManager.loadCertificateStoreProps();
        // The property is read right after loadCertificateStoreProps. If it is still unset, new
        // File(null) throws NullPointerException, which enableFIPSMode reports as a failed
        // migration.
        String trustStorePathProp = System.getProperty("javax.net.ssl.trustStore");
        // A relative path is resolved against the server.home system property. For example,
        // conf/rc.truststore with server.home /opt/rc gives /opt/rc/conf/rc.truststore.
        String trustStorePath = new File(trustStorePathProp).isAbsolute() ? trustStorePathProp : new File(System.getProperty("server.home") + File.separator + trustStorePathProp).getAbsolutePath();
        migrateCert(trustStorePath, System.getProperty("javax.net.ssl.trustStorePassword"), "BCFKS");
    }

    /**
     * This method backs up the store with an "_old" suffix and copies its
     * certificate entries into a new store of the given type
     * @param certLocation
     * @param certPass
     * @param keystoreType
     * @throws Exception
     */
    private static void migrateCert(String certLocation, String certPass, String keystoreType) throws Exception{
        File curFile = new File(certLocation);
        String fileName = curFile.getAbsolutePath();
        // Inserts "_old" before the last dot of the absolute path, so /opt/rc/conf/rc.truststore
        // becomes /opt/rc/conf/rc_old.truststore. A path with no dot makes lastIndexOf return -1
        // and substring throw before any file is touched.
        String bkpFile = fileName.substring(0, fileName.lastIndexOf(".")) + "_old" + fileName.substring(fileName.lastIndexOf("."));
        File oldFile = new File(bkpFile);
        if (curFile.exists()) {
            // The original file is moved to the backup name. The old store is then opened from
            // that backup path, and a new store of keystoreType is created at the original path
            // with the same password.
            boolean isRenamed = curFile.renameTo(oldFile);
            if (isRenamed) {
                new File(certLocation).delete();
            }
            SensorKeyStore oldCertKs = new SensorKeyStore(bkpFile, certPass);
            SensorKeyStore newCertKs = new SensorKeyStore(certLocation, certPass, keystoreType);
            Enumeration<String> aliases = oldCertKs.getAliases();
            // Every alias of the old store is written into the new store as a certificate entry
            // under the same name, before saveKeystore is called once at the end.
            while (aliases.hasMoreElements()) {
                String aliasName = aliases.nextElement();
                newCertKs.setCertificateEntry(aliasName, oldCertKs.getCertificate(aliasName));
            }
            newCertKs.saveKeystore();
            LOG.log(Level.INFO, "migrateCert() :: " + certLocation + " file migrated to " + keystoreType + " type");
        } else {
            // A missing truststore is only logged and the method returns normally, so
            // enableFIPSMode still stores FIPS_MODE=true.
            LOG.log(Level.INFO, "migrateCert() :: File doesn't exists at " + certLocation);
        }
    }

    /**
     * This method migrates the default truststore to BCFKS and, when that succeeds, stores FIPS_MODE=true in the configuration
     */
    private static boolean enableFIPSMode() {
        try{
            migrateCertsToBCFKS();
        }catch(Exception e){
            LOG.severe( "FATAL: Error in migrating truststore" );
            // The stack trace goes to standard error, separate from the rcout logger.
            e.printStackTrace();
            return false;
        }

        Properties prop = new Properties();
        prop.setProperty("FIPS_MODE", "true");
        // storeConfig sits outside the try block, so an unchecked exception from it propagates to
        // the caller of startFipsConversion instead of producing false.
        NFGServletComm.storeConfig(prop);
        return true;
    }
}
