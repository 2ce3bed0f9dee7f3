/*
 * Carries a string-to-string filesMap, an update flag and a list of CFGFiles entries, each through
 * plain accessors, and Jackson ignores JSON properties it cannot match.
 */
package com.raltevan.sdk.vo;

import java.util.ArrayList;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class CFGFilesVO extends BaseVO  {

	private static final long serialVersionUID = 1L;

	private Map<String, String> filesMap;
	
	/**
	 * The accessors are isUpdateAvailable and setUpdateAvailable, so Jackson names this property
	 * updateAvailable, not isUpdateAvailable.
	 */
	private boolean isUpdateAvailable;
	
	private ArrayList<CFGFiles> cfgFiles;

	public Map<String, String> getFilesMap() {
		return filesMap;
	}

	public void setFilesMap(Map<String, String> filesMap) {
		this.filesMap = filesMap;
	}


	public ArrayList<CFGFiles> getCfgFiles() {
		return cfgFiles;
	}

	public void setCfgFiles(ArrayList<CFGFiles> cfgFiles) {
		this.cfgFiles = cfgFiles;
	}

	public boolean isUpdateAvailable() {
		return isUpdateAvailable;
	}

	public void setUpdateAvailable(boolean isUpdateAvailable) {
		this.isUpdateAvailable = isUpdateAvailable;
	}

}
