/*
 * Contract for a value decoder: decode a raw string into DecodedData entries using a
 * DecodeSession, check a value with validate, and report a maximum length.
 */
package com.raltevan.sdk.miura.emv;

import com.raltevan.sdk.miura.emv.decoders.DecodeSession;

import java.util.List;

public interface Decoder {
	
	public List<DecodedData> decode(String value, int tagLength, DecodeSession session);
	
	public String validate(String value);
	
	public int getMaxLength ();
	
}
