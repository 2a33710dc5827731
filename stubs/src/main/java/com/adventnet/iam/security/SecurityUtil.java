// Stand-in for the maker's security library: a JDK DocumentBuilder that does not resolve external entities
// or DTDs, with the caller's parser features set on top.
package com.adventnet.iam.security;

import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

public class SecurityUtil {

    /**
     * features maps a feature URI to Boolean or "true"/"false"; they are applied after the safe settings and
     * after namespaceAware, so e.g. http://xml.org/sax/features/namespaces=true makes the parser namespace aware.
     */
    public static DocumentBuilder createDocumentBuilder(boolean namespaceAware, boolean validating, Properties features) throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(namespaceAware);
        factory.setValidating(validating);
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        factory.setXIncludeAware(false);
        factory.setExpandEntityReferences(false);
        if (features != null) {
            for (Map.Entry<Object, Object> feature : features.entrySet()) {
                factory.setFeature(String.valueOf(feature.getKey()), Boolean.parseBoolean(String.valueOf(feature.getValue())));
            }
        }
        return factory.newDocumentBuilder();
    }
}
