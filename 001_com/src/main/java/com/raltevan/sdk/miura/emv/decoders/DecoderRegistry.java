/*
 * Holds one instance of each tag decoder in public static final fields, built once when the class
 * is loaded, so every caller shares the same decoder objects.
 */
package com.raltevan.sdk.miura.emv.decoders;

public final class DecoderRegistry {
  public static final TagDecoder firstDecoder = new FirstDecoder();
  public static final TagDecoder cvmListDecoder = new CvmListDecoder();
  public static final TagDecoder cvmResultDecoder = new CvmResultDecoder();
  public static final TagDecoder fourthDecoder = new FourthDecoder();
  public static final TagDecoder tlvDecoder = new TlvDecoder();
  public static final TagDecoder sixthDecoder = new SixthDecoder();
  public static final TagDecoder seventhDecoder = new SeventhDecoder();
  public static final TagDecoder aflDecoder = new AflDecoder();
}
