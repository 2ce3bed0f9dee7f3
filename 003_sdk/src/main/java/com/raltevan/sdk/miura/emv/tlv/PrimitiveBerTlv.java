/*
 * Leaf BerTlv that holds a tag and its raw value bytes. It has no children, so findTlv returns
 * null and findTlvs and getChildren return empty lists.
 */
package com.raltevan.sdk.miura.emv.tlv;

import java.util.Collections;
import java.util.List;

public class PrimitiveBerTlv extends BerTlv {

    private final byte[] value;

    PrimitiveBerTlv(Tag tag, byte[] value) {
        super(tag);
        this.value = value;
    }

    @Override
    public byte[] getValue() {
        // Returns the stored array itself, so a caller that changes it changes this TLV.
        return value;
    }

    @Override
    public BerTlv findTlv(Tag tag) {
        return null;
    }

    @Override
    public List<BerTlv> findTlvs(Tag tag) {
        return Collections.emptyList();
    }

    @Override
    public List<BerTlv> getChildren() {
        return Collections.emptyList();
    }

    @Override
    public String toString() {
        return getTag() + ": " + ISOUtil.hexString(value);
    }
}
