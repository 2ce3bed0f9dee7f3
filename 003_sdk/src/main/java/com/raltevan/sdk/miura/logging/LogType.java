/*
 * Two log categories; among LogsEnum entries only battery_status_battery_percentage uses DISPLAY.
 */
package com.raltevan.sdk.miura.logging;

public enum LogType {
 DISPLAY,
 INFO,
}
