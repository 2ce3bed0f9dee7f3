/*
 * Carries seven files as byte arrays, each with a matching int size and a String sum: the DUKPT
 * PIN and SRED pairs, the HSM file and the two KBPK files. Every value is set and read through
 * plain accessors. Jackson fills the object from JSON through the setters and skips unknown
 * properties. toString renders every field.
 */
package com.raltevan.sdk.vo;

import java.util.Arrays;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FileResponseVO extends BaseVO {
	
    private static final long serialVersionUID = 9130333233057101319L;
    /**
     * Jackson carries these arrays in JSON as Base64 strings. The getters return the stored array
     * itself, not a copy, so changes made by a caller alter this object.
     */
    private byte[] dukptPinTrFile;
    private byte[] dukptPinTxtFile;
    private byte[] dukptSredTrFile;
    private byte[] dukptSredTxtFile;
    /**
     * These capitalised fields are reached only through getHsmFile/setHsmFile and the matching
     * size and sum accessors. Under Jackson's default naming, the JSON properties are therefore
     * hsmFile, hsmFileSize and hsmFileSum.
     */
    private byte[] HsmFile;
    private byte[] kbpkRsaFile;
    private byte[] kbpkSigFile;
    /**
     * Sizes are stored apart from the arrays and nothing here compares the two, so a size can
     * differ from the array length; a missing size stays 0.
     */
    private int dukptPinTrFileSize;
    private int dukptPinTxtFileSize;
    private int dukptSredTrFileSize;
    private int dukptSredTxtFileSize;
    private int HsmFileSize;
    private int kbpkRsaFileSize;
    private int kbpkSigFileSize;
    /**
     * The sums are opaque strings, and this class neither computes them nor checks them against
     * the arrays.
     */
    private String dukptPinTrFileSum;
    private String dukptPinTxtFileSum;
    private String dukptSredTrFileSum;
    private String dukptSredTxtFileSum;
    private String HsmFileSum;
    private String kbpkRsaFileSum;
    private String kbpkSigFileSum;
    
    
    
	public String getDukptPinTrFileSum() {
		return dukptPinTrFileSum;
	}
	public void setDukptPinTrFileSum(String dukptPinTrFileSum) {
		this.dukptPinTrFileSum = dukptPinTrFileSum;
	}
	public String getDukptPinTxtFileSum() {
		return dukptPinTxtFileSum;
	}
	public void setDukptPinTxtFileSum(String dukptPinTxtFileSum) {
		this.dukptPinTxtFileSum = dukptPinTxtFileSum;
	}
	public String getDukptSredTrFileSum() {
		return dukptSredTrFileSum;
	}
	public void setDukptSredTrFileSum(String dukptSredTrFileSum) {
		this.dukptSredTrFileSum = dukptSredTrFileSum;
	}
	public String getDukptSredTxtFileSum() {
		return dukptSredTxtFileSum;
	}
	public void setDukptSredTxtFileSum(String dukptSredTxtFileSum) {
		this.dukptSredTxtFileSum = dukptSredTxtFileSum;
	}
	public String getHsmFileSum() {
		return HsmFileSum;
	}
	/**
	 * The parameter name differs from the field only in case, so the assignment needs no this
	 * prefix; the same holds for setHsmFile and setHsmFileSize.
	 */
	public void setHsmFileSum(String hsmFileSum) {
		HsmFileSum = hsmFileSum;
	}
	public String getKbpkRsaFileSum() {
		return kbpkRsaFileSum;
	}
	public void setKbpkRsaFileSum(String kbpkRsaFileSum) {
		this.kbpkRsaFileSum = kbpkRsaFileSum;
	}
	public String getKbpkSigFileSum() {
		return kbpkSigFileSum;
	}
	public void setKbpkSigFileSum(String kbpkSigFileSum) {
		this.kbpkSigFileSum = kbpkSigFileSum;
	}
	public byte[] getDukptPinTrFile() {
        return dukptPinTrFile;
    }
    public void setDukptPinTrFile(byte[] dukptPinTrFile) {
        this.dukptPinTrFile = dukptPinTrFile;
    }
    public byte[] getDukptPinTxtFile() {
        return dukptPinTxtFile;
    }
    public void setDukptPinTxtFile(byte[] dukptPinTxtFile) {
        this.dukptPinTxtFile = dukptPinTxtFile;
    }
    public byte[] getDukptSredTrFile() {
        return dukptSredTrFile;
    }
    public void setDukptSredTrFile(byte[] dukptSredTrFile) {
        this.dukptSredTrFile = dukptSredTrFile;
    }
    public byte[] getDukptSredTxtFile() {
        return dukptSredTxtFile;
    }
    public void setDukptSredTxtFile(byte[] dukptSredTxtFile) {
        this.dukptSredTxtFile = dukptSredTxtFile;
    }
    public byte[] getHsmFile() {
        return HsmFile;
    }
    public void setHsmFile(byte[] hsmFile) {
        HsmFile = hsmFile;
    }
    public byte[] getKbpkRsaFile() {
        return kbpkRsaFile;
    }
    public void setKbpkRsaFile(byte[] kbpkRsaFile) {
        this.kbpkRsaFile = kbpkRsaFile;
    }
    public byte[] getKbpkSigFile() {
        return kbpkSigFile;
    }
    public void setKbpkSigFile(byte[] kbpkSigFile) {
        this.kbpkSigFile = kbpkSigFile;
    }
    public int getDukptPinTrFileSize() {
        return dukptPinTrFileSize;
    }
    public void setDukptPinTrFileSize(int dukptPinTrFileSize) {
        this.dukptPinTrFileSize = dukptPinTrFileSize;
    }
    public int getDukptPinTxtFileSize() {
        return dukptPinTxtFileSize;
    }
    public void setDukptPinTxtFileSize(int dukptPinTxtFileSize) {
        this.dukptPinTxtFileSize = dukptPinTxtFileSize;
    }
    public int getDukptSredTrFileSize() {
        return dukptSredTrFileSize;
    }
    public void setDukptSredTrFileSize(int dukptSredTrFileSize) {
        this.dukptSredTrFileSize = dukptSredTrFileSize;
    }
    public int getDukptSredTxtFileSize() {
        return dukptSredTxtFileSize;
    }
    public void setDukptSredTxtFileSize(int dukptSredTxtFileSize) {
        this.dukptSredTxtFileSize = dukptSredTxtFileSize;
    }
    public int getHsmFileSize() {
        return HsmFileSize;
    }
    public void setHsmFileSize(int hsmFileSize) {
        HsmFileSize = hsmFileSize;
    }
    public int getKbpkRsaFileSize() {
        return kbpkRsaFileSize;
    }
    public void setKbpkRsaFileSize(int kbpkRsaFileSize) {
        this.kbpkRsaFileSize = kbpkRsaFileSize;
    }
    public int getKbpkSigFileSize() {
        return kbpkSigFileSize;
    }
    public void setKbpkSigFileSize(int kbpkSigFileSize) {
        this.kbpkSigFileSize = kbpkSigFileSize;
    }
	@Override
	public String toString() {
		// Prints all seven arrays first, then the sizes, then the sums. Arrays.toString writes
		// each byte as a signed decimal, so the output grows with file size: the 3-byte array {1,
		// -2, 3} appears as [1, -2, 3], and a null array appears as null. Sums print as their
		// string value, or null.
		return "FileResponseVO [dukptPinTrFile=" + Arrays.toString(dukptPinTrFile) + ", dukptPinTxtFile="
				+ Arrays.toString(dukptPinTxtFile) + ", dukptSredTrFile=" + Arrays.toString(dukptSredTrFile)
				+ ", dukptSredTxtFile=" + Arrays.toString(dukptSredTxtFile) + ", HsmFile=" + Arrays.toString(HsmFile)
				+ ", kbpkRsaFile=" + Arrays.toString(kbpkRsaFile) + ", kbpkSigFile=" + Arrays.toString(kbpkSigFile)
				+ ", dukptPinTrFileSize=" + dukptPinTrFileSize + ", dukptPinTxtFileSize=" + dukptPinTxtFileSize
				+ ", dukptSredTrFileSize=" + dukptSredTrFileSize + ", dukptSredTxtFileSize=" + dukptSredTxtFileSize
				+ ", HsmFileSize=" + HsmFileSize + ", kbpkRsaFileSize=" + kbpkRsaFileSize + ", kbpkSigFileSize="
				+ kbpkSigFileSize + ", dukptPinTrFileSum=" + dukptPinTrFileSum + ", dukptPinTxtFileSum="
				+ dukptPinTxtFileSum + ", dukptSredTrFileSum=" + dukptSredTrFileSum + ", dukptSredTxtFileSum="
				+ dukptSredTxtFileSum + ", HsmFileSum=" + HsmFileSum + ", kbpkRsaFileSum=" + kbpkRsaFileSum
				+ ", kbpkSigFileSum=" + kbpkSigFileSum + "]";
	}
    
}
