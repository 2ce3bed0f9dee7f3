/*
 * PrimitiveDecoder that parses the value with ISOUtil.hex2byte, then renders those bytes through
 * ISOUtil.dumpString.
 */
package com.raltevan.sdk.miura.emv.decoders;

import com.raltevan.sdk.miura.emv.tlv.ISOUtil;

public class AsciiPrimitiveDecoder implements PrimitiveDecoder {

	@Override
	public String decode(String value) {
		return ISOUtil.dumpString(ISOUtil.hex2byte(value));
	}
}
