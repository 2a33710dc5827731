/*
 * Integer status codes for the RC deployer and upgrade flow, grouped by the section comments below
 * into compatibility, upgrade failure, deployer push failure, push success and later stages. As
 * public static final int literals they are compile-time constants copied into the classes that
 * use them, so changing a value means recompiling those classes too.
 */
package com.me.itomagent.remotecollector.deploy;

public class RCDeployerStatusConstants {

    public static final int COMPATIBLE = 0;
    public static final int NEXT_PPM_AVAILABLE = 1;
    public static final int INVALID_PPM = 3;

    //---------------Upgrade failed statuses---------------//
    public static final int UPGRADE_FAILED = 4;
    public static final int UF_RC_INSTALLATION_FOLDER_MISSING = 5;
    public static final int UF_RC_INSTALLATION_FOLDER_LOCKED = 6;
    public static final int UF_RC_BACKUP_FAILURE = 7;
    public static final int UF_RC_BINARIES_MISSING = 8;

    //-----Deployer Push Failed Status------//
    public static final int DEPLLOYER_PUSHED_FAILED_IN_SERVER = 9;
    public static final int DEPLOYER_PUSH_FAILED_IN_PROBE = 10;
    public static final int DEPLOYER_PUSH_FAILED_IN_RC = 11;
    //----------Statuses on successful deployer push----------//
    public static final int RC_READY_FOR_UPGRADE = 12;
    public static final int DEPLOYER_RECEIVED_IN_RC = 13;
    //----Upgrade failed status----//
    public static final int UF_RC_NO_SPACE = 14;

    public static final int DEPLOYER_UPLOADED_IN_SERVER = 15;

    public static final int ALLOW_UPLOAD = 50;

    public static final int SKIPPED = 52;

    /**
     * From here on the codes step in hundreds instead of following on from the values above.
     */
    public static final int DEPLOYER_PUSHED_TO_PROBES = 100;
    public static final int DEPLOYER_RECEIVED_IN_PROBE = 102;
    public static final int DEPLOYER_PUSHED_TO_RC = 201;

    public static final int RC_UPGRADE_PACK_AVAILABLE = 301;
    public static final int RC_UPGRADE_WILL_BE_STARTED = 401;
}
