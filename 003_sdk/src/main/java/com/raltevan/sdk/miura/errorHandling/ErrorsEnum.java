/*
 * Catalogue of SDK failure kinds, with each constant pairing a numeric code and a readable message
 * that an Errors instance can carry. The first constants are grouped by device operation, such as
 * battery status, power on, reset, P2PE, card status, chip and swipe transactions, file transfer
 * and validation, and their codes rise from 1000. Later constants reuse codes already given to
 * earlier ones, so a code from getNo does not identify a single constant; only the constant itself
 * does. toString joins the code and the message into one display string, and the constant name
 * does not appear in it.
 */
package com.raltevan.sdk.miura.errorHandling;

public enum ErrorsEnum {
	// batteryStatus
	time_out_exception(1000,"Timeout Exception"),
	/**
	 * The battery status group uses 1001 to 1004, covering a read failure, the SW1 SW2 check, a
	 * missing TLV and low battery. The timeout constant above, at 1000, carries no operation
	 * prefix in its message.
	 */
	battery_status_reading_response_exception(1001, "Battery Status: Error while reading response"),
	battery_status_SW1_SW2(1002, "Battery Status: SW1 SW2 validation failure"),
	battery_status_no_tlv_match(1003,"No TLV DFA20A found for battery status response"),
	battery_status_low_batttery(1004,"Low Battery"),

	// powerOn
	power_on_reading_response_exception(1005, "Power On: Error while reading response"),
	power_on_SW1_SW2(1006, "Power On: SW1 SW2 validation failure"),

	// resetDevice
	reset_device_SW1_SW2(1007, "Reset Device: SW1 SW2 validation failure"),
	software_info_no_tlv_match(1008,"Reset Device: No TLV ef found for software information"),
	reset_device_reading_response_exception(1009, "Reset Device: Error while reading response"),

	// P2PEStatus
	p2pe_status_SW1_SW2(1011, "P2PE Status: SW1 SW2 validation failure"),
	/**
	 * The P2PE status group starts at 1011, and no constant in the list uses 1010.
	 */
	p2pe_status_reading_response_exception(1012,"P2PE Status: Error while reading response"),

	// cardStatus
	card_status_SW1_SW2(1013, "Card Status: SW1 SW2 validation failure"),
	card_status_reading_response_exception(1014, "Card Status: Error while reading response"),

	// waitForCardStatus
	wait_For_Card_Status_response_exception(1015, "Wait For Card Status: Error while reading response"),

	// chipTransaction
	chip_transaction_response_exception(1016, "Chip Transaction: Error while reading response"),
	/**
	 * Codes 1016 to 1027 belong to chip transactions, and 1020 is given again later to
	 * chip_transaction_card_blocked.
	 */
	chip_transaction_invalid_data_in_command_APDU(1017, "Chip Transaction: Invalid data in command APDU"),
	chip_transaction_terminal_not_ready(1018,"Chip Transaction: Terminal Not Ready"),
	chip_transaction_no_Smart_card_in_slot(1019, "Chip Transaction: No Smart card in slot"),
	chip_transaction_invalid_card(1020, "Chip Transaction: Invalid card, card responded incorrectly, no MSR fall back allowed"),
	chip_transaction_transaction_already_in_progress(1021, "Chip Transaction: Transaction already in progress"),
	chip_transaction_data_missing_from_command_APDU(1022, "Chip Transaction: Data missing from command APDU"),
	chip_transaction_unsupported_card(1023, "Chip Transaction: Unsupported card, EMV Kernel not configured for this card, MSR fall back allowed"),
	chip_transaction_missing_file(1024, "Chip Transaction: Missing file"),
	chip_transaction_ICC_read_error(1025, "Chip Transaction: ICC Read error"),
	chip_transaction_invalid_issuer_public_key_hash_check_failed(1026,"Chip Transaction: Invalid issuer public key,hash check failed"),
	chip_transaction_user_cancelled(1027, "Chip Transaction: User Cancelled"),
	
	// transaction
	swipe_transaction_SW1_SW2(1028,"Swipe Transaction: SW1 SW2 validation failure"),
	swipe_transaction_cancelled(1029,"Swipe Transaction: Transaction cancelled"),
	swipe_transaction_error(1030,"Swipe Transaction: Transaction error"),
	swipe_transaction_reading_response_exception(1031,"Swipe Transaction: Error while reading response"),
	
	/**
	 * At 1032, validate_amount sits between the swipe group and the P2PE inject group, and its
	 * name carries neither prefix.
	 */
	validate_amount(1032,"Amount validation failed"),
	// P2PEInject
	p2pe_inject_HSM_files_missing(1033, "HSM file(s) missing."),
	p2pe_inject_failed_to_validate_HSM_crt(1034, "Failed to validate HSM.crt"),
	p2pe_inject_failed_to_load_RSA_key(1035, "Failed to load RSA key"),
	p2pe_inject_failed_to_validate_transport_key(1036,"Failed to validate transport key (kbpk files)"),
	p2pe_inject_failed_to_install_DUKPT_key(1037, "Failed to install DUKPT key"),
	p2pe_inject_failed_to_install_DUKPT_initial_key_serial_number(1038,"Failed to install the DUKPT initial key serial number."),
	p2pe_inject_internal_error(1039, "Internal error, contact Miura Systems"),
	p2pe_inject_reading_response_exception(1040, "Internal error, contact Miura Systems"),
	
	/**
	 * Get File entries are split across the list: 1041 here, and 1057 and 1058 further down.
	 */
	get_file_file_size_exception(1041,"Get File : File size is 0"),
	
	p2pe_status_root_certificate_error(1042, "P2PE Status: Root certificate error"),
	p2pe_status_product_certificate_error(1043, "P2PE Status: Product certificate error"),

	p2pe_status_terminal_certificate_error(1044, "P2PE Status: Terminal certificate error"),
	p2pe_status_key_signing_key_error(1045, "P2PE Status: Key signing key error"),
	p2pe_status_internal_error(1045, "P2PE Status: Internal error"),
	
	/**
	 * Codes 1046 to 1054 are swipe transaction conditions, including PED power events and
	 * unsolicited templates. Several of their messages carry no operation prefix.
	 */
	swipe_transaction_unknown_tag_recieved(1046, "Unknown tag recieved"),
	swipe_transaction_PED_powered_on(1047, "PED powered on, not expected mid transaction!"),
	swipe_transaction_PIN_entry_status_changed(1048,"PIN Entry Status changed"),
	swipe_transaction_application_selection_required(1049, "Application Selection required"),
	swipe_transaction_PED_powered_off(1050, "PED powered off, not expected mid transaction!"),
	swipe_transaction_PED_rebooting(1051, "PED rebooting, not expected mid transaction!"),
	swipe_transaction_PED_resetting(1052, "PED resetting, not expected mid transaction!"),
	swipe_transaction_missing_status_message(1053, "Missing Status Message in template E6 received"),
	swipe_transaction_unknown_unsolicited_template_received(1054, "Unknown unsolicited template received"),
	put_file_reading_response_exception(1055, "Put File: Error while reading response"),
	p2pe_initialize_reading_response_exception(1056, "Put File: Error while reading response"),
	get_file_SW1_SW2(1057, "Get File :  SW1 SW2 validation failure"),
	byte_output_stream_close_exception(1058, "Get File : Exception while Closing byte array output stream"),
	md5_no_algorithm_exception(1059, "MD5 no algorithm exceptoin"),
	/**
	 * These codes are separate from the TLVParseException and NoTlvsFoundException classes, which
	 * hold no ErrorsEnum value.
	 */
	tlv_parse_exception (1060,"Exception while parsing exception"),
	no_tlv_found_exception (1061,"No Matching TLV found"),
    
	tip_validaiton_exception(1062,"Tip Validation Failed"),
	service_code_validaiton_exception(1063,"Service Code validation"),
	
	/**
	 * Its message tells the user that the transaction was aborted, not only that cashback was
	 * refused.
	 */
	cashback_not_allowed(1064,"Transaction aborted.Cashback not allowed."),
	
	remove_log(1065,"Error during removing the card reader log."),
	
	/**
	 * From here on codes repeat. read_power_on, battery_status, reset_device and
	 * reset_device_reboot all use 1066, so getNo cannot tell these four apart.
	 */
	read_power_on(1066,"Card Reader responded incorrectly."),
	battery_status(1066,"Battery status responded incorrectly."),
	reset_device(1066,"Reset device responded incorrectly."),
	reset_device_reboot(1066,"Reset device reboot responded incorrectly."),
	/**
	 * These five constants share 1042 with p2pe_status_root_certificate_error, which is declared
	 * earlier.
	 */
	p2pe_status(1042,"P2PE Status responded incorrectly."),
	card_status(1042,"Card Status responded incorrectly."),	
	wait_for_card_status(1042,"Card Status responded incorrectly."),
	generate_host_request_for_chip(1042,"Chip card transaction responded incorrectly."),
	chip_transaction(1042,"Chip transaction failed."),
	
	/**
	 * Two more constants at 1042. Their messages are prompts aimed at the cardholder rather than
	 * descriptions of the failure.
	 */
	swipe_transaction_rejected_due_to_service_code(1042,"Its a chip card.Swipe not allowed.Please insert the card."),
	swipe_transaction_rejected_due_to_invalid_data(1042,"Invalid data recieved from card.Please try again."),
	/**
	 * Shares 1020 with chip_transaction_invalid_card.
	 */
	chip_transaction_card_blocked(1020,"Application Blocked."),
	/**
	 * From swipe_transaction through tip_transaction, eleven constants use 1028. Together with
	 * swipe_transaction_SW1_SW2, that makes twelve constants with the same code.
	 */
	swipe_transaction(1028,"Swipe Transaction responded incorrectly."),
	chip_card_continue_transaction(1028,"Chip card continue Transaction responded incorrectly."),
	transaction_approved(1028,"Transaction approved responded incorrectly."),
	transaction_declined(1028,"Transaction declined responded incorrectly."),
	p2peInject(1028,"P2PE inject responded incorrectly."),
	getFile(1028,"Get file responded incorrectly."),
	getDate(1028,"Get date responded incorrectly."),
	setDate(1028,"Set date responded incorrectly."),
	get_system_log(1028,"Get system log responded incorrectly."),
	abort_transaction(1028,"Abort transaction responded incorrectly."),
	tip_transaction(1028,"Tip transaction responded incorrectly."),
	/**
	 * show_text and getConfiguration reuse 1029 and 1030, the codes of swipe_transaction_cancelled
	 * and swipe_transaction_error.
	 */
	show_text(1029,"Show text responded incorrectly."),
	getConfiguration(1030,"Get configuration responded incorrectly.");
	
	
	
	
	/**
	 * The numeric code returned by getNo and printed by toString. It is not unique across
	 * constants.
	 */
	private final int no;
	
	/**
	 * Display text. Some constants share the same text, for example card_status and
	 * wait_for_card_status.
	 */
	private final String message;

	/**
	 * Enum constructors are implicitly private, so the constants listed above are the only values
	 * this type can have.
	 */
	ErrorsEnum(int no, String message) {
		this.no = no;
		this.message = message;
	}

	/**
	 * Because codes repeat, equal getNo() values can belong to different operations. Compare the
	 * constants themselves with == when the exact failure matters.
	 */
	public int getNo() {
		return no;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		// For example, time_out_exception gives "Error # : 1000 Message :Timeout Exception", with
		// no space between the colon and the message.
		return new StringBuilder().append("Error # : ").append(no).append(" Message :").append(message).toString();
	}

}
