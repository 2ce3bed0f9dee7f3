/*
 * Formats hex text by converting it to bytes with ISOUtil.hex2byte and returning the text that
 * ISOUtil.dumpString builds from them.
 */
package com.raltevan.sdk.miura.emv.decoders;

import com.raltevan.sdk.miura.emv.tlv.ISOUtil;

public final class HexDumpDecoder implements ValueFormatter {
  @Override
  public final String format(String value) { return ISOUtil.dumpString(ISOUtil.hex2byte(value)); }
}
