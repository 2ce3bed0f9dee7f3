package com.newland.mtype.module.common.emv;

import com.newland.mtype.module.common.pin.PinManageType;
import com.newland.mtype.module.common.pin.WorkingKey;

/**
 * Stand-in for the Newland ME3x SDK's online PIN settings of an EMV transaction (the simulated reader uses its fixed PIN pad settings).
 */
public class OnlinePinConfig {

	public void setWorkingKey(WorkingKey key) {
	}

	public void setPinManageType(PinManageType type) {
	}

	public void setPinPadding(byte[] padding) {
	}

	public void setDisplayContent(String content) {
	}

	public void setTimeout(int seconds) {
	}

	public void setInputMaxLen(int length) {
	}

	public void setEnterEnabled(boolean enabled) {
	}
}
