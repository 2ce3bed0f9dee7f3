/*
 * Mutable holder for a command's raw bytes plus two flags, one for whether it has been created and
 * one for whether it needs writing; both flags start false.
 */
package com.raltevan.sdk.miura.commands;

public class Command {

	private byte[] data;
	private boolean writeNeeded;
	private boolean commandCreated;
	
	
	public byte[] getData() {
		return data;
	}
	/**
	 * Keeps the caller's array itself, not a copy, so any later change to that array shows through
	 * getData.
	 */
	public void setData(byte[] data) {
		this.data = data;
	}
	public boolean isCommandCreated() {
		return commandCreated;
	}
	public void setCommandCreated(boolean commandCreated) {
		this.commandCreated = commandCreated;
	}
	public boolean isWriteNeeded() {
		return writeNeeded;
	}
	public void setWriteNeeded(boolean writeNeeded) {
		this.writeNeeded = writeNeeded;
	}
	
	
	
	
}
