/*
 * Declares a type with no fields, constructors or methods beyond the implicit defaults.
 */
package com.raltevan.sdk.miura.emv.tlv;

public class CustomTLV {
		
}
