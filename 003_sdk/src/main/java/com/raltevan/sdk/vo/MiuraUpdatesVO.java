/*
 * Carries a bundle of update payloads as a mutable bean: raw file contents in byte arrays, each
 * paired by naming with a name string and a file-extension string, plus version strings, float
 * sizes and release-info text for the OS, MPI and CFG groups, and release info alone for RKI.
 * Nothing in the class ties a payload to its name or extension, so a caller filling one must set
 * the matching fields itself. Unset fields stay null, or 0.0 for sizes. Jackson maps JSON to and
 * from it through the accessor pairs, and Java serialization can carry it too.
 */
package com.raltevan.sdk.vo;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Unknown JSON keys are skipped instead of raising an error, so a payload with extra fields still
 * maps onto this bean; keys that match no setter are simply dropped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MiuraUpdatesVO extends BaseVO implements Serializable {
	
	
	/**
	 * Changing this value makes previously serialized instances fail to deserialize with an
	 * InvalidClassException, while adding fields stays compatible under the default serialization
	 * rules.
	 */
	private static final long serialVersionUID = 4299597521160172950L;

	/**
	 * Contents of the OS image and the OS update, each held whole in memory as a byte array; their
	 * names and extensions sit on the next line, and each pair is linked only by naming.
	 */
	private byte[] miuraOS, miuraOSUpdate;
	/**
	 * Names and extensions are plain strings, and whether an extension carries a leading dot is
	 * not decided here.
	 */
	private String miuraOSName, miuraOSUpdateName, miuraOSFileExt, miuraOSUpdateFileExt;
	/**
	 * MPI payload and its configuration file, with their names and extensions on the following
	 * line.
	 */
	private byte[] miuraMPI, miuraMPIConf;
	private String miuraMPIConfName, miuraMPIName, miuraMPIConfFileExt, miuraMPIFileExt;
	/**
	 * Nine separate payloads; the two lines below hold a name and an extension for each, in the
	 * same order, so adding a payload means adding a field to all three lines plus six accessors.
	 */
	private byte[] miuraAACDOL, miuraEMV, miuraCAPKEYS, miuraCAPKEYSSIG, miuraEMVFALLBACK, miuraMPIINST, miuraTCDOL, miuraTDOL, miuraTRMDOL;
	private String miuraAACDOLName, miuraEMVName, miuraCAPKEYSName, miuraCAPKEYSSIGName, miuraEMVFALLBACKName, miuraMPIINSTName, miuraTCDOLName, miuraTDOLName, miuraTRMDOLName;	
	private String miuraAACDOLFileExt, miuraEMVFileExt, miuraCAPKEYSFileExt, miuraCAPKEYSSIGFileExt, miuraEMVFALLBACKFileExt, miuraMPIINSTFileExt, miuraTCDOLFileExt, miuraTDOLFileExt, miuraTRMDOLFileExt;
	/**
	 * Versions are free-form strings; nothing here parses or compares them, so ordering versions
	 * is left to callers.
	 */
	private String miuraOSVersion, miuraMPIVersion, miuraCFGVersion;
	/**
	 * Sizes are float, which is exact for whole numbers only up to 16,777,216; a value of
	 * 16,777,217 is stored as 16,777,216, so large counts round. The class does not fix their
	 * unit.
	 */
	private float miuraOSSize,miuraMPISize, miuraCFGSize;
	
	/**
	 * Release notes per component; RKI has release info but no payload, version or size field
	 * here. The capitalised field names do not set the JSON keys, because Jackson takes names from
	 * the accessors.
	 */
	private String OSReleaseInfo,MPIReleaseInfo,CFGReleaseInfo,RKIReleaseInfo;
	/**
	 * A second configuration file held as name, data and extension, independent of the miuraCFG
	 * version and size fields above; setting one group leaves the other untouched.
	 */
	private String cfgFileName;
	private byte[] cfgFileData;
	private String cfgFileExt;
	
	/**
	 * Model string with no constraint here; any value, null included, is accepted.
	 */
	private String model;
	
	
	/**
     * @return the cfgFileName
     */
    public String getCfgFileName() {
        return cfgFileName;
    }

    /**
     * @param cfgFileName the cfgFileName to set
     */
    public void setCfgFileName(String cfgFileName) {
        this.cfgFileName = cfgFileName;
    }

    /**
     * @return the cfgFileData
     */
    public byte[] getCfgFileData() {
        // Returns the stored array itself, not a copy, so writes into the result change this
        // object's data; every byte-array getter and setter in the class shares the same reference
        // in this way.
        return cfgFileData;
    }

    /**
     * @param cfgFileData the cfgFileData to set
     */
    public void setCfgFileData(byte[] cfgFileData) {
        this.cfgFileData = cfgFileData;
    }

    /**
     * @return the cfgFileExt
     */
    public String getCfgFileExt() {
        return cfgFileExt;
    }

    /**
     * @param cfgFileExt the cfgFileExt to set
     */
    public void setCfgFileExt(String cfgFileExt) {
        this.cfgFileExt = cfgFileExt;
    }

	public byte[] getMiuraOS() {
		return this.miuraOS;
	}
	public void setMiuraOS(byte[] miuraOS) {
		this.miuraOS = miuraOS;
	}
	/**
	 * Update payload kept apart from miuraOS; setting one does not touch the other.
	 */
	public byte[] getMiuraOSUpdate() {
		return this.miuraOSUpdate;
	}
	public void setMiuraOSUpdate(byte[] miuraOSUpdate) {
		this.miuraOSUpdate = miuraOSUpdate;
	}
	public String getMiuraOSName() {
		return this.miuraOSName;
	}
	public void setMiuraOSName(String miuraOSName) {
		this.miuraOSName = miuraOSName;
	}
	public String getMiuraOSUpdateName() {
		return this.miuraOSUpdateName;
	}
	public void setMiuraOSUpdateName(String miuraOSUpdateName) {
		this.miuraOSUpdateName = miuraOSUpdateName;
	}
	public byte[] getMiuraMPI() {
		return this.miuraMPI;
	}
	public void setMiuraMPI(byte[] miuraMPI) {
		this.miuraMPI = miuraMPI;
	}
	public byte[] getMiuraMPIConf() {
		return this.miuraMPIConf;
	}
	public void setMiuraMPIConf(byte[] miuraMPIConf) {
		this.miuraMPIConf = miuraMPIConf;
	}
	public String getMiuraMPIConfName() {
		return this.miuraMPIConfName;
	}
	public void setMiuraMPIConfName(String miuraMPIConfName) {
		this.miuraMPIConfName = miuraMPIConfName;
	}
	public String getMiuraMPIName() {
		return this.miuraMPIName;
	}
	public void setMiuraMPIName(String miuraMPIName) {
		this.miuraMPIName = miuraMPIName;
	}
	public byte[] getMiuraAACDOL() {
		return this.miuraAACDOL;
	}
	public void setMiuraAACDOL(byte[] miuraAACDOL) {
		this.miuraAACDOL = miuraAACDOL;
	}
	public byte[] getMiuraEMV() {
		return this.miuraEMV;
	}
	public void setMiuraEMV(byte[] miuraEMV) {
		this.miuraEMV = miuraEMV;
	}
	public byte[] getMiuraCAPKEYS() {
		return this.miuraCAPKEYS;
	}
	public void setMiuraCAPKEYS(byte[] miuraCAPKEYS) {
		this.miuraCAPKEYS = miuraCAPKEYS;
	}
	public byte[] getMiuraCAPKEYSSIG() {
		return this.miuraCAPKEYSSIG;
	}
	public void setMiuraCAPKEYSSIG(byte[] miuraCAPKEYSSIG) {
		this.miuraCAPKEYSSIG = miuraCAPKEYSSIG;
	}
	public byte[] getMiuraEMVFALLBACK() {
		return this.miuraEMVFALLBACK;
	}
	public void setMiuraEMVFALLBACK(byte[] miuraEMVFALLBACK) {
		this.miuraEMVFALLBACK = miuraEMVFALLBACK;
	}
	public byte[] getMiuraMPIINST() {
		return this.miuraMPIINST;
	}
	public void setMiuraMPIINST(byte[] miuraMPIINST) {
		this.miuraMPIINST = miuraMPIINST;
	}
	public byte[] getMiuraTCDOL() {
		return this.miuraTCDOL;
	}
	public void setMiuraTCDOL(byte[] miuraTCDOL) {
		this.miuraTCDOL = miuraTCDOL;
	}
	public byte[] getMiuraTDOL() {
		return this.miuraTDOL;
	}	
	public void setMiuraTDOL(byte[] miuraTDOL) {
		this.miuraTDOL = miuraTDOL;
	}
	public byte[] getMiuraTRMDOL() {
		return this.miuraTRMDOL;
	}
	public void setMiuraTRMDOL(byte[] miuraTRMDOL) {
		this.miuraTRMDOL = miuraTRMDOL;
	}
	public String getMiuraAACDOLName() {
		return this.miuraAACDOLName;
	}
	public void setMiuraAACDOLName(String miuraAACDOLName) {
		this.miuraAACDOLName = miuraAACDOLName;
	}
	public String getMiuraEMVName() {
		return this.miuraEMVName;
	}
	public void setMiuraEMVName(String miuraEMVName) {
		this.miuraEMVName = miuraEMVName;
	}
	public String getMiuraCAPKEYSName() {
		return this.miuraCAPKEYSName;
	}
	public void setMiuraCAPKEYSName(String miuraCAPKEYSName) {
		this.miuraCAPKEYSName = miuraCAPKEYSName;
	}
	public String getMiuraCAPKEYSSIGName() {
		return this.miuraCAPKEYSSIGName;
	}
	public void setMiuraCAPKEYSSIGName(String miuraCAPKEYSSIGName) {
		this.miuraCAPKEYSSIGName = miuraCAPKEYSSIGName;
	}
	public String getMiuraEMVFALLBACKName() {
		return this.miuraEMVFALLBACKName;
	}
	public void setMiuraEMVFALLBACKName(String miuraEMVFALLBACKName) {
		this.miuraEMVFALLBACKName = miuraEMVFALLBACKName;
	}
	public String getMiuraMPIINSTName() {
		return this.miuraMPIINSTName;
	}
	public void setMiuraMPIINSTName(String miuraMPIINSTName) {
		this.miuraMPIINSTName = miuraMPIINSTName;
	}
	public String getMiuraTCDOLName() {
		return this.miuraTCDOLName;
	}
	public void setMiuraTCDOLName(String miuraTCDOLName) {
		this.miuraTCDOLName = miuraTCDOLName;
	}
	public String getMiuraTDOLName() {
		return this.miuraTDOLName;
	}
	public void setMiuraTDOLName(String miuraTDOLName) {
		this.miuraTDOLName = miuraTDOLName;
	}
	public String getMiuraTRMDOLName() {
		return this.miuraTRMDOLName;
	}
	public void setMiuraTRMDOLName(String miuraTRMDOLName) {
		this.miuraTRMDOLName = miuraTRMDOLName;
	}
	public String getMiuraOSFileExt() {
		return this.miuraOSFileExt;
	}
	public void setMiuraOSFileExt(String miuraOSFileExt) {
		this.miuraOSFileExt = miuraOSFileExt;
	}
	public String getMiuraOSUpdateFileExt() {
		return this.miuraOSUpdateFileExt;
	}
	public void setMiuraOSUpdateFileExt(String miuraOSUpdateFileExt) {
		this.miuraOSUpdateFileExt = miuraOSUpdateFileExt;
	}
	public String getMiuraMPIConfFileExt() {
		return this.miuraMPIConfFileExt;
	}
	public void setMiuraMPIConfFileExt(String miuraMPIConfFileExt) {
		this.miuraMPIConfFileExt = miuraMPIConfFileExt;
	}
	public String getMiuraMPIFileExt() {
		return this.miuraMPIFileExt;
	}
	public void setMiuraMPIFileExt(String miuraMPIFileExt) {
		this.miuraMPIFileExt = miuraMPIFileExt;
	}
	public String getMiuraAACDOLFileExt() {
		return this.miuraAACDOLFileExt;
	}
	public void setMiuraAACDOLFileExt(String miuraAACDOLFileExt) {
		this.miuraAACDOLFileExt = miuraAACDOLFileExt;
	}
	public String getMiuraEMVFileExt() {
		return this.miuraEMVFileExt;
	}
	public void setMiuraEMVFileExt(String miuraEMVFileExt) {
		this.miuraEMVFileExt = miuraEMVFileExt;
	}
	public String getMiuraCAPKEYSFileExt() {
		return this.miuraCAPKEYSFileExt;
	}
	public void setMiuraCAPKEYSFileExt(String miuraCAPKEYSFileExt) {
		this.miuraCAPKEYSFileExt = miuraCAPKEYSFileExt;
	}
	public String getMiuraCAPKEYSSIGFileExt() {
		return this.miuraCAPKEYSSIGFileExt;
	}
	public void setMiuraCAPKEYSSIGFileExt(String miuraCAPKEYSSIGFileExt) {
		this.miuraCAPKEYSSIGFileExt = miuraCAPKEYSSIGFileExt;
	}
	public String getMiuraEMVFALLBACKFileExt() {
		return this.miuraEMVFALLBACKFileExt;
	}
	public void setMiuraEMVFALLBACKFileExt(String miuraEMVFALLBACKFileExt) {
		this.miuraEMVFALLBACKFileExt = miuraEMVFALLBACKFileExt;
	}
	public String getMiuraMPIINSTFileExt() {
		return this.miuraMPIINSTFileExt;
	}
	public void setMiuraMPIINSTFileExt(String miuraMPIINSTFileExt) {
		this.miuraMPIINSTFileExt = miuraMPIINSTFileExt;
	}
	public String getMiuraTCDOLFileExt() {
		return this.miuraTCDOLFileExt;
	}
	public void setMiuraTCDOLFileExt(String miuraTCDOLFileExt) {
		this.miuraTCDOLFileExt = miuraTCDOLFileExt;
	}
	public String getMiuraTDOLFileExt() {
		return this.miuraTDOLFileExt;
	}
	public void setMiuraTDOLFileExt(String miuraTDOLFileExt) {
		this.miuraTDOLFileExt = miuraTDOLFileExt;
	}
	public String getMiuraTRMDOLFileExt() {
		return this.miuraTRMDOLFileExt;
	}
	public void setMiuraTRMDOLFileExt(String miuraTRMDOLFileExt) {
		this.miuraTRMDOLFileExt = miuraTRMDOLFileExt;
	}
	/**
	 * Null until set; the value is stored as given, without trimming or checking.
	 */
	public String getMiuraOSVersion() {
		return this.miuraOSVersion;
	}
	
	public void setMiuraOSVersion(String miuraOSVersion) {
		this.miuraOSVersion = miuraOSVersion;
	}
		

	/**
	 * @return miuraMPIVersion
	 */
	public String getMiuraMPIVersion() {
		return this.miuraMPIVersion;
	}
	public void setMiuraMPIVersion(String miuraMPIVersion) {
		this.miuraMPIVersion = miuraMPIVersion;
	}
	/**
	 * @return miuraCFGVersion
	 */
	public String getMiuraCFGVersion() {
		return this.miuraCFGVersion;
	}

	public void setMiuraCFGVersion(String miuraCFGVersion) {
		this.miuraCFGVersion = miuraCFGVersion;
	}
	
	/**
	 * @return miuraOSSize
	 */
	public float getMiuraOSSize() {
		// Returns 0.0 when never set, which cannot be told apart from a real zero size.
		return this.miuraOSSize;
	}
	public void setMiuraOSSize(float miuraOSSize) {
		this.miuraOSSize = miuraOSSize;
	}
	
	
	/**
	 * @return miuraMPISize
	 */
	public float getMiuraMPISize() {
		return this.miuraMPISize;
	}
	
	
	
	public void setMiuraMPISize(float miuraMPISize) {
		this.miuraMPISize = miuraMPISize;
	}
	
	/**
	 * @return miuraCFGSize
	 */
	public float getMiuraCFGSize() {
		return this.miuraCFGSize;
	}
	
	public void setMiuraCFGSize(float miuraCFGSize) {
		this.miuraCFGSize = miuraCFGSize;
	}
	/**
	 * Jackson derives the JSON key from this accessor by lower-casing the leading capitals, giving
	 * osreleaseInfo rather than OSReleaseInfo; the other three release-info pairs follow the same
	 * rule.
	 */
	public String getOSReleaseInfo() {
		return OSReleaseInfo;
	}
	public void setOSReleaseInfo(String oSReleaseInfo) {
		this.OSReleaseInfo = oSReleaseInfo;
	}
	public String getMPIReleaseInfo() {
		return MPIReleaseInfo;
	}
	public void setMPIReleaseInfo(String mPIReleaseInfo) {
		this.MPIReleaseInfo = mPIReleaseInfo;
	}
	public String getCFGReleaseInfo() {
		return CFGReleaseInfo;
	}
	public void setCFGReleaseInfo(String cFGReleaseInfo) {
		this.CFGReleaseInfo = cFGReleaseInfo;
	}
	
	public String getRKIReleaseInfo() {
		return RKIReleaseInfo;
	}
	public void setRKIReleaseInfo(String rKIReleaseInfo) {
		this.RKIReleaseInfo = rKIReleaseInfo;
	}
	public String getModel() {
		return model;
	}
	public void setModel(String model) {
		this.model = model;
	}
	
	
	
}
