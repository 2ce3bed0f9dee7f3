/*
 * Decodes a CVM list given as hex text. The 16-character header is read as two four-byte numbers x
 * and y. Each following four-character, two-byte rule becomes a field whose text comes from
 * CVRule.evaluate with x and y.
 */
package com.raltevan.sdk.miura.emv.decoders;

import java.util.ArrayList;
import java.util.List;

public final class CvmListDecoder implements TagDecoder {
  
  private static final int headerLength = 16;
  private static final int ruleLength = 4;
  
  @Override
  public final List<DecodedField> decode(String bitString, int startIndexInBytes, DecodeSession decodeSession) {
    // Each number is eight hex characters parsed as a signed int, so a value above 7FFFFFFF makes
    // parseInt throw NumberFormatException.
    final int x = Integer.parseInt(bitString.substring(0, 8), 16);
    final int y = Integer.parseInt(bitString.substring(8, 16), 16);
    ArrayList<DecodedField> decodedData = new ArrayList<DecodedField>();
    // The bound drops a trailing piece shorter than a rule; the first rule, at i = 16, spans bytes
    // startIndexInBytes + 8 to + 10.
    for(int i = headerLength; i + ruleLength <= bitString.length(); i+= ruleLength) {
      String ruleAsHexString = bitString.substring(i, i + ruleLength);
      CVRule rule = new CVRule(ruleAsHexString);
      decodedData.add(new DecodedField(ruleAsHexString, rule.evaluate(x, y), startIndexInBytes + i / 2, startIndexInBytes + (i + 4) / 2 ));
    }
    return decodedData;
  }
  
  @Override
  public final int getMaxLength() {
    return 1000;
  }
  @Override
  public final String validate(String bitString) {
    // Null or short input is refused first; since 16 is a multiple of 4, a value that passes both
    // checks splits into whole four-character rules after the header.
    if(bitString == null || bitString.length() < headerLength) return String.format("Value must be at least %d characters", headerLength);
    else if(bitString.length() % 4 != 0) return "Length must be a multiple of 4";
    return null;
  }
}
