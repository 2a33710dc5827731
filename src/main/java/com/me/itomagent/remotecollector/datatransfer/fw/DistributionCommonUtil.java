/*
 * Builds Properties results: the success case yields null, and the failure case yields one FAILURE
 * entry holding the response text.
 */
package com.me.itomagent.remotecollector.datatransfer.fw;

import java.util.Properties;

public class DistributionCommonUtil {

	public static Properties getSuccessProps() {
		return null;
	}

	public static Properties getFailureProps(String response) {
		Properties toReturn = new Properties();
		toReturn.setProperty("FAILURE", response);
		return toReturn;
	}
	
}
