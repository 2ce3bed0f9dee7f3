package com.newland.mtype.module.common.emv;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Newland ME3x SDK's EMV application settings, kept by name.
 */
public class AIDConfig {

	private final Map<String, Object> values = new LinkedHashMap<String, Object>();

	/** The value set under a setter's name, e.g. "Aid". */
	public Object get(String name) {
		return values.get(name);
	}

	public void setAid(byte[] value) {
		values.put("Aid", value);
	}

	public void setAppVersionNumberTerminal(byte[] value) {
		values.put("AppVersionNumberTerminal", value);
	}

	public void setTacDefault(byte[] value) {
		values.put("TacDefault", value);
	}

	public void setTacOnLine(byte[] value) {
		values.put("TacOnLine", value);
	}

	public void setTacDenial(byte[] value) {
		values.put("TacDenial", value);
	}

	public void setDefaultDDOL(byte[] value) {
		values.put("DefaultDDOL", value);
	}

	public void setTerminalFloorLimit(byte[] value) {
		values.put("TerminalFloorLimit", value);
	}

	public void setThresholdValueForBiasedRandomSelection(byte[] value) {
		values.put("ThresholdValueForBiasedRandomSelection", value);
	}

	public void setEcTransLimit(byte[] value) {
		values.put("EcTransLimit", value);
	}

	public void setNciccOffLineFloorLimit(byte[] value) {
		values.put("NciccOffLineFloorLimit", value);
	}

	public void setNciccTransLimit(byte[] value) {
		values.put("NciccTransLimit", value);
	}

	public void setNciccCVMLimit(byte[] value) {
		values.put("NciccCVMLimit", value);
	}

	public void setRiskManagmentData(byte[] value) {
		values.put("RiskManagmentData", value);
	}

	public void setAppSelectIndicator(int value) {
		values.put("AppSelectIndicator", value);
	}

	public void setMaxTargetPercentageForBiasedRandomSelection(int value) {
		values.put("MaxTargetPercentageForBiasedRandomSelection", value);
	}

	public void setTargetPercentageForRandomSelection(int value) {
		values.put("TargetPercentageForRandomSelection", value);
	}

	public void setOnLinePinCapability(int value) {
		values.put("OnLinePinCapability", value);
	}

	public void setEcCapability(int value) {
		values.put("EcCapability", value);
	}

	public void setCoreConfigType(int value) {
		values.put("CoreConfigType", value);
	}
}
