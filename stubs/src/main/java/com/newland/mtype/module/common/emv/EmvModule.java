package com.newland.mtype.module.common.emv;

import com.newland.mtype.Module;

/**
 * Stand-in for the Newland ME3x SDK's EMV module: application and CA key configuration, and EMV transactions.
 */
public interface EmvModule extends Module {

	void setOnlinePinConfig(OnlinePinConfig config);

	void setPBOCEncryConfig(PBOCEncryConfig config);

	EmvTransController getEmvTransController(EmvControllerListener listener);

	boolean addAID(AIDConfig config);

	boolean addCAPublicKey(byte[] rid, CAPublicKey key);
}
