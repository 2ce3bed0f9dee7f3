/*
 * Declares a final class with no fields or methods, so it cannot be subclassed.
 */
package com.raltevan.sdk.miura.emv.tlv;

public final class TlvHelper {
}
