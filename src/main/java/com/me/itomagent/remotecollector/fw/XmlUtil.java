/*
 * Lazily builds one namespace-aware DocumentBuilder through SecurityUtil.createDocumentBuilder and
 * caches it. Every caller then receives that same instance.
 */
package com.me.itomagent.remotecollector.fw;

import com.adventnet.iam.security.SecurityUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;

public class XmlUtil {

    static DocumentBuilder db = null;
    static DocumentBuilder db_namespaceAware = null;
    static Document doc = null;

    public static DocumentBuilder getSafeDocumentBuilder() {
        if (db_namespaceAware == null) {
            try {
                Properties dbfFeatures = new Properties();
                dbfFeatures.put("http://xml.org/sax/features/namespaces", true);
                db_namespaceAware = SecurityUtil.createDocumentBuilder(false, false, dbfFeatures);
            } catch (Exception ex) {
                Logger.getLogger("rcout").log(Level.SEVERE, "Error creating DocumentBuilder: ", ex);
                // On failure, db_namespaceAware stays null, so the next call tries to build it
                // again.
                throw new RuntimeException(ex);
            }
        }
        return db_namespaceAware;
    }
}
