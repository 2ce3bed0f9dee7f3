/*
 * Formats hex text as its decimal value, for example 1A gives 26; text that is not hex or is above
 * 7FFFFFFF makes parseInt throw NumberFormatException.
 */
package com.raltevan.sdk.miura.emv.decoders;

public final class DecimalDecoder implements ValueFormatter {
  
  @Override
  public final String format(String value) { return String.valueOf(Integer.parseInt(value, 16)); }
}
