// Stand-in for the maker's UPS definitions parser: keeps the UPS monitors table and default properties
// the server sends.
package com.manageengine.itom.discovery.discoveryFilter;

import java.util.HashMap;

public class UPSXmlParser {

    private static UPSXmlParser instance = null;
    private HashMap monitorsTable = new HashMap();
    private HashMap defaultProperties = new HashMap();

    private UPSXmlParser() {
    }

    public static synchronized UPSXmlParser getInstance() {
        if (instance == null) {
            instance = new UPSXmlParser();
        }
        return instance;
    }

    public void setMonitorsTable(HashMap monitorsTable) {
        this.monitorsTable = monitorsTable;
    }

    public void setDefaultProperties(HashMap defaultProperties) {
        this.defaultProperties = defaultProperties;
    }
}
