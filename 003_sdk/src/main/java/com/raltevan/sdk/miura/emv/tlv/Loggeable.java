/*
 * Single-method interface for writing an object's dump to a PrintStream with a caller-chosen line
 * prefix.
 */
package com.raltevan.sdk.miura.emv.tlv;

import java.io.PrintStream;

public interface Loggeable {
    void dump(PrintStream stream, String linePrefix);
}
