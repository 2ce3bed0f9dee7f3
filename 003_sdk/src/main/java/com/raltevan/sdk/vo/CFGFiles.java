/*
 * Carries one reader configuration file as raw bytes with its name and extension, alongside the
 * inherited session fields, so the whole file maps from one JSON object.
 */
package com.raltevan.sdk.vo;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * One reader configuration file sent by the host.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CFGFiles extends BaseVO {

	private static final long serialVersionUID = 872089901219146395L;
	/**
	 * Jackson writes and reads a byte array as a Base64 string. The getter and setter pass the
	 * same array instance through without copying.
	 */
	private byte[] fileData;
	private String fileName;
	private String fileExt;

	public byte[] getFileData() {
		return fileData;
	}
	public void setFileData(byte[] fileData) {
		this.fileData = fileData;
	}
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public String getFileExt() {
		return fileExt;
	}
	public void setFileExt(String fileExt) {
		this.fileExt = fileExt;
	}
}
