/*
 * Reads a Data Object List, a run of tags each followed by one length byte and no value, into
 * DolElement pairs of tag and length in input order. DolElement is an immutable pair that is
 * compared and hashed by both fields.
 */
package com.raltevan.sdk.miura.emv.decoders;

import com.raltevan.sdk.miura.emv.tlv.Tag;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public final class DolParser {
  
  public static List<DolElement> parseDol(byte[] dol) {
    ArrayList<DolElement> elements = new ArrayList<DolElement>();
    ByteBuffer buffer = ByteBuffer.wrap(dol);
    // An empty array gives an empty list; if no byte is left for the length after a tag,
    // buffer.get throws BufferUnderflowException.
    while(buffer.hasRemaining()){
      Tag tag = Tag.read(buffer);
      // The byte is read unsigned, so lengths from 0x80 to 0xFF stay positive, for example 0x90
      // gives 144.
      int length = buffer.get() & 0xFF;
      elements.add(new DolElement(tag, length));
    }
    return elements;
  }
  
  public static final class DolElement{
    private final Tag tag;
    private final int length;
    
    public DolElement(Tag tag, int length) {
      this.length = length;
      this.tag = tag;
    }
    
    public final Tag getTag() {
      return tag;
    }
    
    public final int getLength() {
      return length;
    }
    

    @Override
    public final boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      
      DolElement that = (DolElement) o;
      
      if (length != that.length) return false;
      // Tags are compared with equals, and two null tags count as equal.
      if (tag != null ? !tag.equals(that.tag) : that.tag != null) return false;
      
      return true;
    }
    
    @Override
    public final int hashCode() {
      // For example a null tag with length 5 hashes to 31 * 0 + 5 = 5.
      int result = tag != null ? tag.hashCode() : 0;
      result = 31 * result + length;
      return result;
    }
    
    @Override
    public final String toString() {
      return "DOLElement{" +
        "tag=" + tag +
        ", length=" + length +
        '}';
    }
  }
}
