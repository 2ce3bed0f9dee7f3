package com.raltevan.sdk.miura.emv.tlv;

import java.io.PrintStream;

/**
 * Callback for dumping values to a print stream.
 */
public interface TlvDumper {

	/**
	 * Dump the value to the given stream, using the given prefix.
	 */
	void dump(PrintStream ps, String prefix);

}
