package com.me.itomagent.remotecollector.communication.fw;

import com.adventnet.nfg.request.NFGServletComm;
import com.adventnet.nfg.utils.NFGSecurity;
import com.me.itomagent.remotecollector.fw.CustomConfigurationHandler;
import com.me.itomagent.remotecollector.fw.RCFileConstants;
import com.me.itomagent.remotecollector.fw.RemoteCollectorUtil;

import java.io.File;
import java.io.FileInputStream;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URLConnection;
import java.util.Base64;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RCProxyHandler {

    private String propFileName = RCFileConstants.CONF_PROPERTIES;

    private static Properties proxyServerProps = new Properties();
    private static RCProxyHandler instance = null;

    private RCProxyHandler() {
        loadProxyServerProps();
    }

    public static synchronized RCProxyHandler getInstance() {
        if (instance == null) {
            instance = new RCProxyHandler();
        }
        return instance;
    }

    private void loadProxyServerProps() {
        File proxyFile = new File(propFileName);
        Logger.getLogger("rcout").log(Level.INFO, "[remoteCollector PROXY]Checking if proxy file exists: {0}", proxyFile.getAbsolutePath());
        if (proxyFile.exists()) {
            try {
                Properties tempProxyServerProps = new Properties();

                tempProxyServerProps.load(new FileInputStream(propFileName));
                if (!tempProxyServerProps.containsKey("PROXY_HOST")) {
                    Logger.getLogger("rcout").log(Level.INFO, "[remoteCollector PROXY]RemoteCollector will connect with Server without proxy.");
                    return;
                }
                String password=tempProxyServerProps.getProperty("PROXY_PASSWORD");
                if(password!=null && !password.isEmpty()){
                    Logger.getLogger("rcout").log(Level.INFO, "[remoteCollector PROXY]Decrypting proxy .");
                    proxyServerProps.setProperty("PROXY_PASSWORD", decryptPassword(password));
                }else{
                    Logger.getLogger("rcout").log(Level.INFO, "[remoteCollector PROXY]No proxy password found.");
                    proxyServerProps.setProperty("PROXY_PASSWORD", "");
                }

                proxyServerProps.setProperty("PROXY_HOST", tempProxyServerProps.getProperty("PROXY_HOST", ""));
                proxyServerProps.setProperty("PROXY_PORT", tempProxyServerProps.getProperty("PROXY_PORT", ""));
                proxyServerProps.setProperty("PROXY_USER", tempProxyServerProps.getProperty("PROXY_USER", ""));
                proxyServerProps.setProperty("isProxyEnabled", "true");
                // HTTPS goes through a CONNECT tunnel: the JDK answers its proxy challenge from the default Authenticator only
                System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
                Authenticator.setDefault(new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return getRequestorType() == RequestorType.PROXY && isProxyAuthorizationNeeded() ? new PasswordAuthentication(
                                proxyServerProps.getProperty("PROXY_USER"), proxyServerProps.getProperty("PROXY_PASSWORD").toCharArray()) : null;
                    }
                });
            } catch (Exception e) {
                Logger.getLogger("rcout").log(Level.SEVERE, "[remoteCollector PROXY]Error loading proxy properties.", e);
            }
            Logger.getLogger("rcout").log(Level.INFO, "[remoteCollector PROXY]RemoteCollector will connect with Server with proxy.");
        } else {
            Logger.getLogger("rcout").log(Level.INFO, "[remoteCollector PROXY]RemoteCollector will connect with Server without proxy.");
        }
    }

    public Proxy getProxy() {
        if (isProxyEnabled()) {
            String proxyHost = proxyServerProps.getProperty("PROXY_HOST");
            int proxyPort = Integer.parseInt(proxyServerProps.getProperty("PROXY_PORT"));
            return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
        } else {
            return Proxy.NO_PROXY;
        }
    }

    public void setProxyAuthorizationHeader(URLConnection conn) {
        if (isProxyEnabled() && isProxyAuthorizationNeeded()) {
            String credentials = getBasicAuthorizationString(proxyServerProps.getProperty("PROXY_USER"), proxyServerProps.getProperty("PROXY_PASSWORD"));
            conn.setRequestProperty("Proxy-Authorization", credentials);

        }
    }

    private String getBasicAuthorizationString(String username, String password) {
        String credentials = username + ":" + password;
        return "Basic " + new String(Base64.getEncoder().encode(credentials.getBytes()));
    }

    public boolean isProxyEnabled() {
        if (proxyServerProps != null && !proxyServerProps.isEmpty()
                && proxyServerProps.getProperty("isProxyEnabled", "false").equals("true")) {
            return true;
        }
        return false;
    }

    public boolean isProxyAuthorizationNeeded() {
        if (proxyServerProps.getProperty("PROXY_USER") != null && !proxyServerProps.getProperty("PROXY_USER").equals("")
                && proxyServerProps.getProperty("PROXY_PASSWORD") != null && !proxyServerProps.getProperty("PROXY_PASSWORD").equals("")) {
            return true;
        }
        return false;
    }

    public Properties getProxyServerProps() {
        if (proxyServerProps == null) {
            return null;
        }
        return (Properties) proxyServerProps.clone();
    }

    public void storeProxyProps(Properties proxyServerProps) {
        if (isProxyEnabled()) {

            RCProxyHandler.proxyServerProps.setProperty("isProxyEnabled", "true");
            RCProxyHandler.proxyServerProps.setProperty("PROXY_HOST", proxyServerProps.getProperty("PROXY_HOST") != null ? proxyServerProps.getProperty("PROXY_HOST") : "");
            RCProxyHandler.proxyServerProps.setProperty("PROXY_PORT", proxyServerProps.getProperty("PROXY_PORT") != null ? proxyServerProps.getProperty("PROXY_PORT") : "");
            RCProxyHandler.proxyServerProps.setProperty("PROXY_USER", proxyServerProps.getProperty("PROXY_USER") != null ? proxyServerProps.getProperty("PROXY_USER") : "");
            RCProxyHandler.proxyServerProps.setProperty("PROXY_PASSWORD", proxyServerProps.getProperty("PROXY_PASSWORD") != null ? proxyServerProps.getProperty("PROXY_PASSWORD") : "");
        }
        if (proxyServerProps.getProperty("PROXY_PASSWORD") != null) {
            String encryptedPassword = encryptPassword(proxyServerProps.getProperty("PROXY_PASSWORD"));
            proxyServerProps.setProperty("PROXY_PASSWORD", encryptedPassword != null ? encryptedPassword : "");
        }
        NFGServletComm.storeConfig(proxyServerProps);

    }

    public static Properties getProxyProps() {
        return proxyServerProps;
    }

    public String encryptPassword(String password) {
        if (password == null || password.trim().isEmpty()) {
            return "";
        }
        String randomKey = NFGSecurity.getInstance().getSecureRandomKey();
        randomKey = new String(Base64.getEncoder().encode(randomKey.getBytes()));
        String passwordEncrypt = NFGSecurity.getInstance().encryptWithKey(randomKey, password);
        CustomConfigurationHandler.getInstance().updateCustomConfig("PROXY_ENCRYPTION_SALT", randomKey);
        return passwordEncrypt;
    }

    public String decryptPassword(String encryptedPassword) {
        if (encryptedPassword == null || encryptedPassword.isEmpty()) {
            return "";
        }
        String salt = CustomConfigurationHandler.getInstance().getCustomConfig("PROXY_ENCRYPTION_SALT");
        String password=NFGSecurity.getInstance().decryptWithKey(salt, encryptedPassword);
        try {
            RemoteCollectorUtil.getRCProp().setProperty("PROXY_PASSWORD", encryptedPassword);
        } catch (Exception ex) {
            // keeping the encrypted password in the RC properties is optional
        }
        return password;
    }
}
