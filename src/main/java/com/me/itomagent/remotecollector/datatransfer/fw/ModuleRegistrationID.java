/*
 * Integer type codes, each distinct, with request and data kinds numbered 1 to 11 and file kinds
 * starting at 25001.
 */
package com.me.itomagent.remotecollector.datatransfer.fw;

public interface ModuleRegistrationID {

	public int ID_REQUEST = 1;
	
	public  int DEVICEPROPS_REQUEST = 3;
	
	 public  int FW_CONFIG_DATA = 2;

	public int POLL_DATA = 4;
	
	public int DISCOEVRY_REQUEST = 5;
	
	public int ON_DEMAND_REQUEST = 6;
	
	public int SM_DATA = 7;
	
	public int UPGRADE = 10;
	
	public int NPS_COFIG_DATA = 11;
	
	public int LOGS_FILE = 25001;
        
    public int UPGRADE_ZIP_FILE = 25002;
}
