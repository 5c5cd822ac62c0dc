/*
 * Holds one set of SNMP settings as the key-id strings it was built with and turns them into the
 * values a device expects when read through its getters. Versions, security levels, authentication
 * types and encryption algorithms are each mapped from a KMPF_KID key to a KMPF_VALUE string, and
 * any key other than the expected ones falls through to a default. When the version is not the v3
 * key, every v3-only getter returns an empty string, while the community name is always returned.
 * The version is compared first in each such getter, so it must be non-null.
 */
package com.dalvolor.mfp;

import java.io.Serializable;

public class SnmpSettingObject implements Serializable {
    /**
     * The KMPF_KID constants are the keys the constructor is expected to receive; the KMPF_VALUE
     * constants further down are what the getters return after mapping.
     */
    public static final String KMPF_KID_SNMP_VERSION_V12 = "KMPF_KID_SNMP_VERSION_V12";
    public static final String KMPF_KID_SNMP_VERSION_V3 = "KMPF_KID_SNMP_VERSION_V3";

    public static final String KMPF_KID_SNMP_SECURITY_AUTHENTICATION_OFF = "KMPF_KID_SNMP_SECURITY_AUTHENTICATION_OFF";
    public static final String KMPF_KID_SNMP_SECURITY_AUTH_PASSWORD = "KMPF_KID_SNMP_SECURITY_AUTH_PASSWORD";
    public static final String KMPF_KID_SNMP_SECURITY_AUTH_PRIV_PASSWORD = "KMPF_KID_SNMP_SECURITY_AUTH_PRIV_PASSWORD";

    public static final String KMPF_KID_SNMP_AUTHENTICATION_TYPE_MD5 = "KMPF_KID_SNMP_AUTHENTICATION_TYPE_MD5";
    public static final String KMPF_KID_SNMP_AUTHENTICATION_TYPE_SHA = "KMPF_KID_SNMP_AUTHENTICATION_TYPE_SHA";

    /**
     * Security levels map to numeric strings, so OFF becomes "1", auth-only becomes "2" and
     * auth-plus-priv becomes "3".
     */
    public static final String KMPF_VALUE_SNMP_SECURITY_AUTHENTICATION_OFF = "1";
	public static final String KMPF_VALUE_SNMP_SECURITY_AUTH_PASSWORD = "2";
	public static final String KMPF_VALUE_SNMP_SECURITY_AUTH_PRIV_PASSWORD = "3";

    public static final String KMPF_VALUE_SNMP_AUTHENTICATION_TYPE_MD5 = "MD5";
    public static final String KMPF_VALUE_SNMP_AUTHENTICATION_TYPE_SHA = "SHA";

    public static final String KMPF_KID_SNMP_ENCYPTION_ALGORITHM_AES = "KMPF_KID_SNMP_ENCYPTION_ALGORITHM_AES";
    public static final String KMPF_KID_SNMP_ENCYPTION_ALGORITHM_DES = "KMPF_KID_SNMP_ENCYPTION_ALGORITHM_DES";
    public static final String KMPF_VALUE_SNMP_ENCYPTION_ALGORITHM_AES = "AES";
    public static final String KMPF_VALUE_SNMP_ENCYPTION_ALGORITHM_DES = "DES";

    /**
     * Version values share the same pair, so both v1 and v2 keys map to "1".
     */
    public static final String KMPF_VALUE_SNMP_VERSION_V3 = "3";
	public static final String KMPF_VALUE_SNMP_VERSION_V12 = "1";

    /**
     * Fields keep the raw key strings exactly as passed in; nothing is checked or converted until
     * a getter runs.
     */
    private String version;
    private String communityName;
    private String userName;
    private String contextName;
    private String securityLevel;
    private String authPassword;
    private String authenticationType;
    private String privPassword;
    private String encryptionAlgorithm;

    /**
     * Stores every argument unchanged. A null version makes each getter except getCommunityName
     * throw NullPointerException, because they all call version.equals first.
     */
    public SnmpSettingObject(final String version, final String communityName, final String userName,
            final String contextName, final String securityLevel, final String authPassword, final String authenticationType,
            final String privPassword, final String encryptionAlgorithm) {
        this.version = version;
        this.communityName = communityName;
        this.userName = userName;
        this.contextName = contextName;
        this.securityLevel = securityLevel;
        this.authPassword = authPassword;
        this.authenticationType = authenticationType;
        this.privPassword = privPassword;
        this.encryptionAlgorithm = encryptionAlgorithm;
    }

    //
    // Method for mapping
    //
    public String getVersion() {
        // Any version other than the v3 key maps to "1", so both KMPF_KID_SNMP_VERSION_V12 and an
        // unknown string such as "V2" give "1".
        if (this.version.equals(KMPF_KID_SNMP_VERSION_V3)) {
            return KMPF_VALUE_SNMP_VERSION_V3;
        }
        return KMPF_VALUE_SNMP_VERSION_V12;
    }

    public String getCommunityName() {
        // Returned for every version, unlike the v3-only fields below.
        return this.communityName;
    }

    public String getUserName() {
        // Return enmpty string for invalid case
        if (this.version.equals(KMPF_KID_SNMP_VERSION_V3)) {
            return this.userName;
        }
        return "";
    }

    public String getContextName() {
        // Return enmpty string for invalid case
        if (this.version.equals(KMPF_KID_SNMP_VERSION_V3)) {
            return this.contextName;
        }
        return "";
    }

    public String getSecurityLevel() {
        // Return enmpty string for invalid case
        if (this.version.equals(KMPF_KID_SNMP_VERSION_V3)) {
            // The level is only read for v3. Any key other than the two checked here, including an
            // unknown string, maps to "3"; a null level throws NullPointerException.
            if (this.securityLevel.equals(KMPF_KID_SNMP_SECURITY_AUTHENTICATION_OFF)) {
                return KMPF_VALUE_SNMP_SECURITY_AUTHENTICATION_OFF;
            } else if (this.securityLevel.equals(KMPF_KID_SNMP_SECURITY_AUTH_PASSWORD)) {
                return KMPF_VALUE_SNMP_SECURITY_AUTH_PASSWORD;
            } else {
                return KMPF_VALUE_SNMP_SECURITY_AUTH_PRIV_PASSWORD;
            }
        }
        return "";
    }

    public String getAuthPassword() {
        // Return enmpty string for invalid case
        if (this.version.equals(KMPF_KID_SNMP_VERSION_V3)) {
            return this.authPassword;
        }
        return "";
    }

    public String getAuthenticationType() {
        // Return enmpty string for invalid case
        if (this.version.equals(KMPF_KID_SNMP_VERSION_V3)) {
            // Anything other than the MD5 key gives "SHA", so the SHA key and an unrecognised key
            // produce the same result.
            if (this.authenticationType.equals(KMPF_KID_SNMP_AUTHENTICATION_TYPE_MD5)) {
                return KMPF_VALUE_SNMP_AUTHENTICATION_TYPE_MD5;
            } else {
                return KMPF_VALUE_SNMP_AUTHENTICATION_TYPE_SHA;
            }
        }
        return "";
    }

    public String getPrivPassword() {
        // Return enmpty string for invalid case
        if (this.version.equals(KMPF_KID_SNMP_VERSION_V3)) {
            return this.privPassword;
        }
        return "";
    }

    public String getEncryptionAlgorithm() {
        // Return enmpty string for invalid case
        if (this.version.equals(KMPF_KID_SNMP_VERSION_V3)) {
            // Anything other than the AES key gives "DES".
            if (this.encryptionAlgorithm.equals(KMPF_KID_SNMP_ENCYPTION_ALGORITHM_AES)) {
                return KMPF_VALUE_SNMP_ENCYPTION_ALGORITHM_AES;
            } else {
                return KMPF_VALUE_SNMP_ENCYPTION_ALGORITHM_DES;
            }
        }
        return "";
    }
}
