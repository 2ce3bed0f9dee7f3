/*
 * Splits an EMV Application File Locator, given as hex text whose length is a multiple of 8, into
 * one field per four-byte entry, labelled with the short file identifier and record range.
 */
package com.raltevan.sdk.miura.emv.decoders;

import java.util.ArrayList;
import java.util.List;

public final class AflDecoder implements TagDecoder {
  
  @Override
  public final List<DecodedField> decode(String value,int startIndexInBytes, DecodeSession decodeSession) {
    ArrayList<DecodedField> decoded = new ArrayList<DecodedField>();
    // each AFL entry is 4 bytes: SFI, first record, last record, offline records
    for(int i = 0; i < value.length(); i+= 8) {
      String element = value.substring(i, i + 8);
      // The identifier is the top five bits of the first byte; for example 0x18 shifted right by
      // three gives 3.
      int sfi = Integer.parseInt(element.substring(0, 2), 16) >> 3;
      int firstRecord = Integer.parseInt(element.substring(2, 4), 16);
      int lastRecord = Integer.parseInt(element.substring(4, 6), 16);
      // First record 1 and last record 3 give 1-3, while equal records give a single number such
      // as 2.
      String range = "" + firstRecord + (lastRecord != firstRecord ? "-" + lastRecord : "");
      // i counts hex characters, two per byte, so the entry at i = 8 spans bytes startIndexInBytes
      // + 4 to + 8; the fourth byte of the entry is not used in the label.
      decoded.add(new DecodedField("", "SFI " + sfi + " number " + range, startIndexInBytes + i / 2, startIndexInBytes + (i + 8) / 2));
    }
    return decoded;
  }

  @Override
  public final int getMaxLength() {
    return 0;
  }

  @Override
  public final String validate(String bitString) {
    return null;
  }
}
