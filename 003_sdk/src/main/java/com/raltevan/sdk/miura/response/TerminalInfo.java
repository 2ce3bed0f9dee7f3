/*
 * Mutable holder for a reader's description of itself, filled through setters. Any field never set
 * stays null.
 */
package com.raltevan.sdk.miura.response;

import java.util.Date;

/**
 * What the card reader tells of itself: serial number, MPI and OS names and versions, and its
 * clock.
 */
public class TerminalInfo {

	private String terminalId;
	private String mpiName;
	private String mpiVersion;
	private String osName;
	private String osVersion;
	private Date dateTime;

	public String getTerminalId() {
		return terminalId;
	}

	public void setTerminalId(String terminalId) {
		this.terminalId = terminalId;
	}

	/**
	 * mpiName and osName have setters but no getters, so in this class only toString shows them.
	 */
	public void setMpiName(String mpiName) {
		this.mpiName = mpiName;
	}

	public String getMpiVersion() {
		return mpiVersion;
	}

	public void setMpiVersion(String mpiVersion) {
		this.mpiVersion = mpiVersion;
	}

	public void setOsName(String osName) {
		this.osName = osName;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	/**
	 * Returns the stored Date object itself, not a copy.
	 */
	public Date getDateTime() {
		return dateTime;
	}

	public void setDateTime(Date dateTime) {
		this.dateTime = dateTime;
	}

	@Override
	public String toString() {
		// Joins five fields with single spaces, and unset ones print as null. dateTime is not
		// included.
		return terminalId + " " + mpiName + " " + mpiVersion + " " + osName + " " + osVersion;
	}
}
