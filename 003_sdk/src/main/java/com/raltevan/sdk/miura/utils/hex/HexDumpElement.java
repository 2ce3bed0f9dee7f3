package com.raltevan.sdk.miura.utils.hex;

/**
 * Lets an item of a hex dump report whether it stands for a byte.
 */
public interface HexDumpElement {
    public boolean isByte();
}
