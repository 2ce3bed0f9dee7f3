/*
 * Walks hex text as a list of tag and one-byte length pairs. Each pair is labelled with the tag's
 * description from the session's tag metadata and the length read. Byte offsets start at
 * startIndexInBytes and advance by the tag size plus one.
 */
package com.raltevan.sdk.miura.emv.decoders;

import com.raltevan.sdk.miura.emv.tlv.ISOUtil;
import com.raltevan.sdk.miura.emv.tlv.Tag;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public final class TlvDecoder implements TagDecoder {
  
  @Override
  public final List<DecodedField> decode(String value, int startIndexInBytes,DecodeSession decodeSession) {
    List<DecodedField> children = new ArrayList<DecodedField>();
    ByteBuffer buffer = ByteBuffer.wrap(ISOUtil.hex2byte(value));
    int offset = startIndexInBytes;
    // No value bytes are skipped after the length, so the next tag is read straight after the
    // length byte.
    while(buffer.hasRemaining()) {
      Tag tag = Tag.read(buffer);
      // Read unsigned, so lengths of 0x80 and above print as 128 to 255.
      final int lengthByte = buffer.get() & 0xFF;
      final int lengthBytes = 1;
      // For example a two-byte tag at offset 10 gives a field from 10 to 13, and the next field
      // starts at 13.
      int newOffset = offset + tag.getBytes().length + lengthBytes;
      children.add(new DecodedField("",tag.describe(decodeSession.getTagMetaData()) + " " + lengthByte + " bytes", offset, newOffset ) );
      offset = newOffset;
    }
    return children;
  }
  
  @Override
  public final int getMaxLength() {
    return Integer.MAX_VALUE;
  }
  
  @Override
  public final String validate(String value) {
    // The pattern needs at least one character, so an empty string is refused; letters past F also
    // pass this check.
    if(!(value.matches("^[0-9A-Za-z]+$"))) return "Only A-Z and 0-9 are valid";
    return null;
  }
}
