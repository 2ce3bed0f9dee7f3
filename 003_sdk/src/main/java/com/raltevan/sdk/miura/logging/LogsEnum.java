/*
 * Fixed catalogue of log entries, each carrying a number, a message text and a LogType given at
 * declaration.
 */
package com.raltevan.sdk.miura.logging;

public enum LogsEnum {
 log_request_command(2001,"Command: ",LogType.INFO),
 log_request (2001,"Request: ",LogType.INFO),
 log_response (2001,"Response: ",LogType.INFO),
 
 read_power_on_tag(2001,"Read Power ON: E6 tag",LogType.INFO),
 
 battery_status_battery_percentage(2001,"Battery Percentage",LogType.DISPLAY),
 battery_status_tlv_tag (2002,"TLV tag is",LogType.INFO),

 p2pe_status_initialised(2008, "Initialised",LogType.INFO),
 p2pe_status_pin_ready(2009,"PIN Ready",LogType.INFO),
 p2pe_status_sred_ready(2010,"SRED Ready",LogType.INFO),
 p2pe_status_uninitialize(2013,"",LogType.INFO),
 
 chip_transaction_approved(2011,"Transction Approved",LogType.INFO),
 chip_transaction_declined(2011,"Transction Declined",LogType.INFO),
 
 hsm_request(2011,"HSM Request ",LogType.INFO),
 hsm_respone(2011,"HSM Respnse ",LogType.INFO),
 
 terminal_info(2011,"Terminal Info",LogType.INFO); 
 
 
 /**
  * Numbers are not unique: 2001 and 2011 are each shared by several entries, so a number alone
  * cannot identify an entry.
  */
 private final int no;
 private final String message;
 private final LogType type;
 
 LogsEnum(int no,String message,LogType type)
 {
 this.no=no;
 this.message=message;
 this.type=type;
 }
 
 public int getNo()
 {
	 return this.no;
 }
 
 public String getMessage()
 {
	 return this.message;
 }
 
 public LogType getType()
 {
	 return this.type;
 }
 
 
 /**
  * Returns the message text rather than the constant name, so appending an entry, as Log.toString
  * does, writes for example "Battery Percentage".
  */
 @Override
 public String toString()
 {
	 return getMessage();
 }
}
