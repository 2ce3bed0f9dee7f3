/*
 * Builds a fixed table of EMV TLV tags, each parsed from a hex string and recorded with a display
 * name and decoders in one shared metadata registry while the class initializes. Each public tag
 * field is created through defineTag, so reading any field means its metadata is already
 * registered.
 */
package unnamed;

import com.raltevan.sdk.miura.emv.decoders.DecoderRegistry;
import com.raltevan.sdk.miura.emv.decoders.PrimitiveDecoder;
import com.raltevan.sdk.miura.emv.tlv.Tag;

public final class EmvTagTable {
    /**
     * Must stay above the tag fields: static initializers run in textual order, so defineTag would
     * otherwise register into a null registry.
     */
    public static final TlvMetaDataRegistry metaData = new TlvMetaDataRegistry();
    
    public static final Tag ksnOnlineMessage = defineTag("C0", "KSN of online message", PrimitiveDecoder.DEFAULT);
    public static final Tag onlineMessage3 = defineTag("C2", "Online message3", PrimitiveDecoder.DEFAULT);
    public static final Tag ksnBatch = defineTag("C3", "KSN of Batch", PrimitiveDecoder.DEFAULT);
    public static final Tag maskedPan = defineTag("C4", "Masked PAN", PrimitiveDecoder.DEFAULT);
    public static final Tag batchMessage1 = defineTag("C5", "Batch message1", PrimitiveDecoder.DEFAULT);
    public static final Tag onlineEmvDataMessage2 = defineTag("70", "Online EMV data message2", PrimitiveDecoder.DEFAULT);
    public static final Tag merchantIdentifier = defineTag("9F16", "Merchant Identifier", PrimitiveDecoder.DEFAULT);


    /**
     * Leaves the long name null and pairs the default tag decoder with the caller's primitive
     * decoder.
     */
    private static Tag defineTag(String hexString, String name, PrimitiveDecoder decoder) {
        Tag tag = Tag.fromHex(hexString);
        metaData.register(tag, new TagMetaData(name, null, DecoderRegistry.DEFAULT_DECODER, decoder));
        return tag;
    }
    
    /**
     * Writes into the given registry, pairing the given tag decoder with the default primitive
     * decoder.
     */
    private static Tag registerTag(TlvMetaDataRegistry metaData, String hexString, String shortName, String longName, TagDecoder decoder) {
        Tag tag = Tag.fromHex(hexString);
        metaData.register(tag, new TagMetaData(shortName, longName, decoder, PrimitiveDecoder.DEFAULT));
        return tag;
    }

    /**
     * Same pairing as defineTag, but writes into the given registry.
     */
    private static Tag registerPrimitiveTag(TlvMetaDataRegistry metaData, String hexString, String shortName, PrimitiveDecoder primitiveDecoder) {
        Tag tag = Tag.fromHex(hexString);
        metaData.register(tag, new TagMetaData(shortName, null, DecoderRegistry.DEFAULT_DECODER, primitiveDecoder));
        return tag;
    }
}
