/*
 * Splits a three-byte CVM result, given as six hex characters, into three one-byte fields. CVRule
 * reads the first two bytes as method and condition, and decodeResult names the third.
 */
package com.raltevan.sdk.miura.emv.decoders;

import java.util.Arrays;
import java.util.List;

public final class CvmResultDecoder implements TagDecoder {
  private static final int expectedLength = 6;
  
  @Override
  public final List<DecodedField> decode(String bitString, int startIndexInBytes, DecodeSession decodeSession) {
    CVRule rule =  new CVRule(bitString.substring(0, 4));
    String resultCode = bitString.substring(4,6);
    return Arrays.asList(
        new DecodedField(bitString.substring(0, 2), rule.getMethod(), startIndexInBytes, startIndexInBytes + 1),
        new DecodedField(bitString.substring(2, 4), rule.getCondition(), startIndexInBytes + 1, startIndexInBytes + 2),
        new DecodedField(resultCode, decodeResult(resultCode), startIndexInBytes + 2, startIndexInBytes + 3)
    );
  }

  /**
   * Only 01 and 02 are named; any other code, 00 included, gives Unknown.
   */
  private static String decodeResult(String result) {
    if("01".equals(result)) return "Failed";
    else if("02".equals(result)) return "Sucessful";
    else return "Unknown";
  }
  
  @Override
  public final int getMaxLength() {
    return expectedLength;
  }
  @Override
  public final String validate(String bitString) {
    // Exactly six characters are required because decode takes fixed substrings up to index 6.
    if(bitString == null || bitString.length() != expectedLength) return String.format("Value must be exactly %d characters", expectedLength );
    return null;
  }
  
}
