/*
 * PrimitiveDecoder that returns its input string unchanged, doing no conversion at all.
 */
package com.raltevan.sdk.miura.emv.decoders;

public class NullPrimitiveDecoder implements PrimitiveDecoder {

	@Override
	public String decode(String value) {
		return value;
	}

}
