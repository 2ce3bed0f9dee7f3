/*
 * Drives a card reader over a pair of byte streams. Each step writes one command frame built by
 * MiuraCommands and reads the reply through getResponseWithDefaultTimeout, which joins chained
 * packets and splits off the two trailing status bytes. startTransaction runs the log clear,
 * battery check, reset and P2PE status check in that order, waits for a card, and then either runs
 * the chip flow or keeps the swipe data; the caller finishes with C_ChipTransaction_Continue,
 * cashAtPOSContinueTransaction or C_SwipeTransaction. Results build up in the shared HostRequest
 * and TerminalInfo. Failures do not throw: they overwrite the single message field, and each
 * exchange adds entries to the logs list. Other methods upload and download files in chunks, read
 * and set the device clock, and read the configuration.
 */
package com.raltevan.sdk.miura.response;

import com.raltevan.sdk.miura.commands.MiuraCommands;
import com.raltevan.sdk.miura.emv.EmvTags;
import com.raltevan.sdk.miura.emv.tlv.BerTlv;
import com.raltevan.sdk.miura.emv.tlv.ConstructedBerTlv;
import com.raltevan.sdk.miura.emv.tlv.ISOUtil;
import com.raltevan.sdk.miura.emv.tlv.Tag;
import com.raltevan.sdk.miura.errorHandling.ErrorsEnum;
import com.raltevan.sdk.miura.errorHandling.NoTlvsFoundException;
import com.raltevan.sdk.miura.errorHandling.TLVParseException;
import com.raltevan.sdk.miura.errorHandling.TimeoutException;
import com.raltevan.sdk.miura.logging.Log;
import com.raltevan.sdk.miura.logging.LogsEnum;
import com.raltevan.sdk.miura.messages.Message;
import com.raltevan.sdk.miura.messages.Success;
import com.raltevan.sdk.miura.request.HostRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ResponseManager {

	/**
	 * Replies are read in the order they arrive and carry no request id. A method that writes a
	 * command and does not read its reply leaves that reply for the next read of whichever method
	 * runs next.
	 */
	private final InputStream inputStream;
	private final OutputStream outputStream;
	/**
	 * amount must pass validateAmount and is then given to ISOUtil.hex2byte for the
	 * authorised-amount TLV of the chip and PIN requests. It stays null unless a constructor that
	 * takes an amount is used.
	 */
	private String amount;

	/**
	 * logs is filled by logRequest with the entries MiuraCommands keeps and by logResponse with
	 * each reply's data in hex. Nothing here clears it, so it grows for the life of the manager.
	 */
	private final List<com.raltevan.sdk.miura.logging.Log> logs = new ArrayList<com.raltevan.sdk.miura.logging.Log>();

	/**
	 * These three formats are static, so every manager shares them. dateFormat and timeFormat turn
	 * terminalInfo's date into the TRANSACTION_DATE and TRANSACTION_TIME strings of a chip
	 * request. dateTimeFormat parses the twelve digits that getDate reads from the device clock.
	 */
	public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMdd");
	public static SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss");
	public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyMMddHHmmss");

	/**
	 * Holds the parsed card-status replies of a swipe, appended by C_waitForCardStatus and read by
	 * startTransaction and C_SwipeTransaction. firstMatch searches only the first element, so
	 * those readers see the first swipe this manager captured.
	 */
	private final List<BerTlv> swipeCardResponse = new ArrayList<BerTlv>();

	/**
	 * Collects what the host side needs as the flows run: amount, track data, KSNs, PIN block, ICC
	 * data and the outcome flags. Callers read it through getHostRequest after a flow returns.
	 */
	private final HostRequest hostRequest = new HostRequest();
	/**
	 * C_resetDevice fills in the serial number and the software names and versions, and getDate
	 * fills in the device clock. C_ChipTransaction formats that clock value into the start
	 * request.
	 */
	private final TerminalInfo terminalInfo = new TerminalInfo();

	/**
	 * Matches text that starts with ';', followed by up to 19 digits or '*', then '=', four
	 * digits, three digits, any word characters and '?'. parseServiceCode takes the three-digit
	 * group.
	 */
	public static final String TRACK2_REGEX = "(^(;)(([0-9*]){0,19})(\\=)(\\d{4})(\\d{3})(\\w*)\\?.*$)";

	/**
	 * fallback picks the card prompt and makes the card wait accept only swipes.
	 * chipTransactionUnsupportedFallbackAllowed is set on wait result 3 or status 9F28, and
	 * startTransaction reads it after the chip flow to abort. cashbackContinueFlag is set at the
	 * decision step when the card's usage control allows cashback.
	 */
	private boolean fallback, chipTransactionUnsupportedFallbackAllowed, cashbackContinueFlag;
	/**
	 * Holds only the latest outcome. Every failure path overwrites it and nothing here resets it,
	 * so after a flow only the last recorded message survives.
	 */
	private Message message;
	/**
	 * The three-digit service code of the last swipe checked, or null when the masked track did
	 * not match TRACK2_REGEX.
	 */
	private String serviceCode;

	/**
	 * tipFlag makes the online-approval step of the chip flow, and both swipe paths, ask the
	 * cardholder for a tip first.
	 */
	private boolean tipFlag;
	/**
	 * cashAtPOSFlag adds a CONFIGURE_TRM_STAGE TLV to the chip start request and skips the
	 * usage-control cashback check at the decision step.
	 */
	private boolean cashAtPOSFlag;

	/**
	 * Steps record their outcome here instead of throwing, so the value is null until some step
	 * sets it. Read it after each public call.
	 */
	public Message getMessage() {
		return message;
	}

	public void setMessage(Message message) {
		this.message = message;
	}

	/**
	 * @return the cashbackContinueFlag
	 */
	public boolean isCashbackContinueFlag() {
		return cashbackContinueFlag;
	}

	/**
	 * @param cashbackContinueFlag
	 *            the cashbackContinueFlag to set
	 */
	public void setCashbackContinueFlag(boolean cashbackContinueFlag) {
		this.cashbackContinueFlag = cashbackContinueFlag;
	}

	/**
	 * @return the chipTransactionUnsupportedFallbackAllowed
	 */
	public boolean isChipTransactionUnsupportedFallbackAllowed() {
		return chipTransactionUnsupportedFallbackAllowed;
	}

	/**
	 * @param chipTransactionUnsupportedFallbackAllowed
	 *            the chipTransactionUnsupportedFallbackAllowed to set
	 */
	public void setChipTransactionUnsupportedFallbackAllowed(boolean chipTransactionUnsupportedFallbackAllowed) {
		this.chipTransactionUnsupportedFallbackAllowed = chipTransactionUnsupportedFallbackAllowed;
	}

	/**
	 * @return the logs
	 */
	public List<com.raltevan.sdk.miura.logging.Log> getLogs() {
		return logs;
	}

	/**
	 * @return the inputStream
	 */
	public InputStream getInputStream() {
		return inputStream;
	}

	/**
	 * @return the outputStream
	 */
	public OutputStream getOutputStream() {
		return outputStream;
	}

	/**
	 * @return the hostRequest
	 */
	public HostRequest getHostRequest() {
		return hostRequest;
	}

	/**
	 * @return the terminalInfo
	 */
	public TerminalInfo getTerminalInfo() {
		return terminalInfo;
	}

	/**
	 * @param inputStream
	 * @param outputStream
	 */
	public ResponseManager(InputStream inputStream, OutputStream outputStream) {
		// Only the streams are set and amount stays null. Use this for the device utilities such
		// as files, clock, P2PE, text and configuration, because startTransaction,
		// C_ChipTransaction and the PIN swipe path all read amount.
		this.inputStream = inputStream;
		this.outputStream = outputStream;
	}

	/**
	 * @param inputStream
	 * @param outputStream
	 * @param amount
	 */
	public ResponseManager(InputStream inputStream, OutputStream outputStream, String amount) {
		this.inputStream = inputStream;
		this.outputStream = outputStream;
		// No flags are set, so fallback, tip and Cash-at-POS handling stay off.
		this.amount = amount;
	}

	/**
	 * @param inputStream
	 * @param outputStream
	 * @param amount
	 * @param fallback
	 */
	public ResponseManager(InputStream inputStream, OutputStream outputStream, String amount, boolean fallback) {
		this(inputStream, outputStream, amount);
		// Chains to the amount constructor, then sets fallback. fallback changes the prompt and
		// makes C_waitForCardStatus react only to magnetic swipes.
		this.fallback = fallback;
	}

	/**
	 * @param inputStream
	 * @param outputStream
	 * @param amount
	 * @param fallback
	 * @param tipFlag
	 */
	public ResponseManager(InputStream inputStream, OutputStream outputStream, String amount, boolean fallback,
			boolean tipFlag) {
		this(inputStream, outputStream, amount);
		this.fallback = fallback;
		// With tipFlag set, tipTransaction runs inside the chip online-approval step and in both
		// swipe paths, before the processing text is shown.
		this.tipFlag = tipFlag;
	}

	/**
	 * The cashback amount is stored straight into hostRequest. When it is non-empty,
	 * C_ChipTransaction adds the CONFIGURE_TRM_STAGE TLV to its start request.
	 */
	public ResponseManager(InputStream inputStream, OutputStream outputStream, String amount, boolean fallback,
			String cashbackAmount) {
		this(inputStream, outputStream, amount);
		this.fallback = fallback;
		hostRequest.setCashbackAmount(cashbackAmount);
	}

	/**
	 * Sets tip prompting and Cash-at-POS handling together. With cashAtPOSFlag, the decision step
	 * of the chip flow skips the usage-control cashback check.
	 */
	public ResponseManager(InputStream inputStream, OutputStream outputStream, String amount, boolean fallback,
			boolean tipFlag, boolean cashAtPOSFlag) {
		this(inputStream, outputStream, amount);
		this.fallback = fallback;
		this.tipFlag = tipFlag;
		this.cashAtPOSFlag = cashAtPOSFlag;
	}

	/**
	 * Start the Transaction
	 */
	public void startTransaction() {

		// The checks run left to right and stop at the first one that fails, which has set its own
		// message. A P2PE result of 0 or 1 also stops here, but those two branches only log and
		// set no message.
		try {
			if (this.removeSystemLog() && C_batteryStatus() && C_resetDevice() && C_getp2peStatus() >= 2) {
				// amount must be exactly 12 letters or digits. A null amount throws
				// NullPointerException, which the handler below sets as an error message.
				if (validateAmount(amount)) {

					// append authorized amount to hostRequest
					hostRequest.setAmount(amount);

					// The slot status is read once before the wait. Every failure in
					// C_getCardStatus returns null, which sends startTransaction to the
					// card_status error below.
					byte[] statusArr = C_getCardStatus((byte) 1);
					boolean isResponse = (statusArr != null && statusArr.length > 0);

					if (isResponse) {
						int waitForCardStatus = 0;
						if (statusArr[0] == 3) {

							// check modes of payment
							if (!fallback) {
								// Only the prompt text depends on fallback. The expected status
								// bytes 3 and 7 and the P1 value 29 are passed unchanged to
								// C_waitForCardStatus.
								waitForCardStatus = C_waitForCardStatus((byte) 3, (byte) 7, (byte) 29,
										"Insert Card / Swipe Card");
							} else {
								waitForCardStatus = C_waitForCardStatus((byte) 3, (byte) 7, (byte) 29,
										"Fallback Allowed.Please use mag stripe");

							}

						} else {

							if (!fallback) {
								waitForCardStatus = C_waitForCardStatus((byte) 3, (byte) 7, (byte) 29,
										"Insert Card / Swipe Card");
							} else {
								waitForCardStatus = C_waitForCardStatus((byte) 3, (byte) 7, (byte) 29,
										"Fallback Allowed.Please use mag stripe");
							}

						}

						// Result 1 runs the chip flow only when fallback is off. With fallback on,
						// C_waitForCardStatus returns 2 for a swipe and 0 in every other case, so
						// this branch is never entered.
						if (waitForCardStatus == 1 && !fallback) {

							hostRequest.setEMVTransaction(true);

							// process request for chip card
							getOutputStream().write(
									MiuraCommands.createDisplayText("Processing.....".getBytes()).getData());
							// The reply to the display command is read and dropped, so the first
							// read inside C_ChipTransaction gets that method's own replies.
							getResponseWithDefaultTimeout();

							// The return value is not used. The results land in hostRequest, in
							// message and in the chipTransactionUnsupportedFallbackAllowed flag.
							C_ChipTransaction();

							// The flag is set when the card answered 9F28. The running device
							// transaction is aborted and the cardholder told, while the flag stays
							// set for the caller to offer a swipe.
							if (isChipTransactionUnsupportedFallbackAllowed()) {

								getOutputStream().write(MiuraCommands.ABORT_TRANSACTION().getData());
								getResponseWithDefaultTimeout();

								getOutputStream().write(MiuraCommands.createDisplayText("CHIP Not Accepted.".getBytes())
										.getData());
								getResponseWithDefaultTimeout();

							}
						} else if (waitForCardStatus == 2) {
							try {
								// The masked track comes from the first captured swipe reply. Its
								// hex is stored, then turned back into bytes for parseServiceCode.
								// If the lookup throws, the NoTlvsFoundException is only printed
								// and message is left unchanged.
								hostRequest.setMaskedTrack(firstMatch(swipeCardResponse, EmvTags.MASKED_TRACK_2)
										.getValueAsHexString());

								// check service code value - for chip card its
								// value is 2xx or 6xx
								serviceCode = parseServiceCode(ISOUtil.hex2byte(hostRequest.getMaskedTrack()));
								// A track that fails TRACK2_REGEX gives a null code and the
								// invalid-data error. A match always yields exactly three digits.
								if (null != serviceCode && serviceCode.length() == 3) {
									// extract first digit from service code
									String chipCardFlag = serviceCode.substring(0, 1);
									// For example, a service code of 201 starts with 2 and is
									// treated as a chip card, while 101 goes to the magnetic
									// branch below.
									if (chipCardFlag.equals("2") || chipCardFlag.equals("6")) {
										// its a chip card
										if (fallback) {
											// process request for chip cards
											// only if fallback is allowed
											hostRequest.setSwipeTransaction(true);

											// process request
											getOutputStream().write(MiuraCommands.createDisplayText("Processing.....".getBytes())
													.getData());
											getResponseWithDefaultTimeout();

											// set fallback flag
											hostRequest.setIsFallbackTransaction("true");

										} else {
											// Without fallback the swipe of a chip card is
											// refused. The device transaction is aborted, the
											// insert prompt is held for two seconds, and the
											// rejection is recorded in message.
											getOutputStream().write(MiuraCommands.ABORT_TRANSACTION().getData());
											getResponseWithDefaultTimeout();

											getOutputStream().write(MiuraCommands
													.createDisplayText("Its a chip card.Please insert ".getBytes())
													.getData());
											try {
												// The pause falls between writing the prompt and
												// reading its reply, so no other command is sent
												// while the text is shown. An interrupt only cuts
												// the pause short.
												Thread.sleep(2000);
											} catch (InterruptedException e) {
												// ignore
											}
											getResponseWithDefaultTimeout();

											this.setMessage(
													new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.swipe_transaction_rejected_due_to_service_code.getMessage()));
										}
									} else {
										// its a mag card

										hostRequest.setSwipeTransaction(true);

										// process request
										getOutputStream().write(MiuraCommands.createDisplayText("Processing.....".getBytes())
												.getData());
										// A magnetic-only card stops at the processing text. The
										// caller finishes it with C_SwipeTransaction, which reads
										// swipeCardResponse.
										this.getResponseWithDefaultTimeout();

									}
								} else {
									this.setMessage(
											new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.swipe_transaction_rejected_due_to_invalid_data.getMessage()));
								}

							} catch (NoTlvsFoundException e) {
								e.printStackTrace();
							}

						} else if (waitForCardStatus == 3) {
							// Result 3 means a chip was reported with a smartcard byte below 3, as
							// C_waitForCardStatus decides. No chip flow runs, and the flag tells
							// the caller a swipe may be offered.
							chipTransactionUnsupportedFallbackAllowed = true;
						}
					} else {
						// construct error message
						this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.card_status.getMessage()));
					}
				}
			}

		} catch (ArrayIndexOutOfBoundsException e) {
			// Every exception that reaches this method ends with the same card_status message,
			// replacing any more specific message a step had set. This includes stream errors and
			// a null amount.
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.card_status.getMessage()));
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.card_status.getMessage()));
			e.printStackTrace();
		} catch (NullPointerException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.card_status.getMessage()));
			e.printStackTrace();
		} catch (IOException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.card_status.getMessage()));
			e.printStackTrace();
		} catch (TimeoutException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.card_status.getMessage()));
			e.printStackTrace();
		}

	}

	/**
	 * Read the power-on response of the device
	 */
	public boolean C_readPowerON() {
		try {
			// No command is written. The method simply waits for the next frame, so it returns
			// only once the device sends one, and the read blocks until then.
			PEDResponse response = getResponseWithDefaultTimeout();
			if (validateSw1Sw2(response.getSw1(), response.getSw2())) {
				// The whole data part is parsed as one TLV and only its value is logged. Success
				// needs status 9000 and a data part that parses.
				BerTlv tlv = BerTlv.parse(response.getData());

				logs.add(new Log(LogsEnum.read_power_on_tag, " value is : " + tlv.getValueAsHexString()));

				return true;
			} else {
				// construct error message
				this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.read_power_on.getMessage()));
			}

		} catch (IllegalArgumentException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.read_power_on.getMessage()));
			e.printStackTrace();
		} catch (NullPointerException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.read_power_on.getMessage()));
			e.printStackTrace();
		} catch (IOException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.read_power_on.getMessage()));
			e.printStackTrace();
		} catch (TimeoutException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.read_power_on.getMessage()));
			e.printStackTrace();
		} catch (TLVParseException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.read_power_on.getMessage()));
			e.printStackTrace();
		} catch (Exception e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.read_power_on.getMessage()));
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Read the battery state of the mpi
	 */
	public boolean C_batteryStatus() {

		try {

			// The reply must carry status 9000 and a BATTERY_STATUS tag inside its first
			// constructed TLV.
			getOutputStream().write(MiuraCommands.BATTERY_STATUS().getData());

			logRequest();

			PEDResponse response = getResponseWithDefaultTimeout();

			if (validateSw1Sw2(response.getSw1(), response.getSw2())) {

				List<BerTlv> tlvs = BerTlv.parseList(response.getData(), true);

				// Only byte 0 of the value is read, as a signed Java byte widened to int. For
				// example, 0x32 gives 50 and passes, while 0x03 gives 3.
				int batteryPercentage = Integer
						.valueOf(firstMatch(tlvs, EmvTags.BATTERY_STATUS).getValue()[0]);

				logs.add(new Log(LogsEnum.battery_status_battery_percentage,
						String.valueOf(batteryPercentage)));

				// The test is strict, so a reading of exactly 3 shows the low-battery text and
				// records battery_status_low_batttery.
				if (batteryPercentage > 3) {
					return true;
				} else {

					getOutputStream().write(MiuraCommands
							.createDisplayText("Transaction Aborted.Battery too low.".getBytes())
							.getData());
					getResponseWithDefaultTimeout();

					this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.battery_status_low_batttery.getMessage()));

				}

			} else {

				// construct error message
				this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.battery_status.getMessage()));

			}

		} catch (ArrayIndexOutOfBoundsException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.battery_status.getMessage()));
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.battery_status.getMessage()));
			e.printStackTrace();
		} catch (NullPointerException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.battery_status.getMessage()));
			e.printStackTrace();
		} catch (IOException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.battery_status.getMessage()));
			e.printStackTrace();
		} catch (TLVParseException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.battery_status.getMessage()));
			e.printStackTrace();
		} catch (NoTlvsFoundException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.battery_status.getMessage()));
			e.printStackTrace();
		} catch (Exception e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.battery_status.getMessage()));
			e.printStackTrace();
		}

		return false;

	}

	/**
	 * Reset device and read essential device details
	 */
	public boolean C_resetDevice() {
		try {

			// The reset reply carries the device serial number and a RESPONSE_DATA template whose
			// SOFTWARE_INFORMATION entries describe the installed software.
			getOutputStream().write(MiuraCommands.resetDevice().getData());

			logRequest();

			PEDResponse response = getResponseWithDefaultTimeout();

			if (validateSw1Sw2(response.getSw1(), response.getSw2())) {
				List<BerTlv> tlvs = BerTlv.parseList(response.getData(), true);

				// The serial number bytes become a String in the platform default charset and are
				// stored as the terminal id.
				String terminalId = new String(
						firstMatch(tlvs, EmvTags.INTERFACE_DEVICE_SERIAL_NUMBER).getValue());

				terminalInfo.setTerminalId(terminalId);

				// Follows the path top-level RESPONSE_DATA, then its SOFTWARE_INFORMATION
				// children. findTlvs returns every match in the order the device sent them.
				List<BerTlv> efList = findTlvs(tlvs, new Tag[] { EmvTags.RESPONSE_DATA, EmvTags.SOFTWARE_INFORMATION });

				if (!efList.isEmpty()) {

					// The first SOFTWARE_INFORMATION entry gives the MPI name and version, and the
					// second gives the OS, so the device must list them in that order. With fewer
					// than two entries, get(1) throws IndexOutOfBoundsException, which the general
					// handler records as a reset error.
					terminalInfo
							.setMpiName(new String(findTlvs(efList, new Tag[] { EmvTags.SOFTWARE_INFORMATION, EmvTags.IDENTIFIER })
									.get(0).getValue()));

					terminalInfo
							.setMpiVersion(new String(findTlvs(efList, new Tag[] { EmvTags.SOFTWARE_INFORMATION, EmvTags.VERSION })
									.get(0).getValue()));

					terminalInfo
							.setOsName(new String(findTlvs(efList, new Tag[] { EmvTags.SOFTWARE_INFORMATION, EmvTags.IDENTIFIER })
									.get(1).getValue()));

					terminalInfo
							.setOsVersion(new String(findTlvs(efList, new Tag[] { EmvTags.SOFTWARE_INFORMATION, EmvTags.VERSION })
									.get(1).getValue()));

					logs.add(new Log(LogsEnum.terminal_info, terminalInfo.toString()));

					return true;

				} else {

					// construct error message
					this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.reset_device.getMessage()));

				}

			} else {
				// construct error message
				this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.reset_device.getMessage()));
			}

		} catch (ArrayIndexOutOfBoundsException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.reset_device.getMessage()));
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.reset_device.getMessage()));
			e.printStackTrace();
		} catch (NullPointerException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.reset_device.getMessage()));
			e.printStackTrace();
		} catch (IOException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.reset_device.getMessage()));
			e.printStackTrace();
		} catch (NoTlvsFoundException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.reset_device.getMessage()));
			e.printStackTrace();
		} catch (TLVParseException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.reset_device.getMessage()));
			e.printStackTrace();
		} catch (Exception e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.reset_device.getMessage()));
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Reset and reboot the device
	 */
	public boolean C_resetDeviceReboot() {

		try {

			// Only status 9000 counts as success; the reply data is not read.
			getOutputStream().write(MiuraCommands.resetDeviceReboot().getData());

			logRequest();

			PEDResponse response = getResponseWithDefaultTimeout();

			if (validateSw1Sw2(response.getSw1(), response.getSw2())) {
				return true;
			} else {
				// construct error message
				this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.reset_device_reboot.getMessage()));
			}

		} catch (ArrayIndexOutOfBoundsException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.reset_device_reboot.getMessage()));
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.reset_device_reboot.getMessage()));
			e.printStackTrace();
		} catch (NullPointerException e1) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.reset_device_reboot.getMessage()));
			e1.printStackTrace();
		} catch (IOException e1) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.reset_device_reboot.getMessage()));
			e1.printStackTrace();
		} catch (Exception e1) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.reset_device_reboot.getMessage()));
			e1.printStackTrace();
		}

		return false;
	}

	/**
	 * check the initialization and PIN-readiness of the P2PE module
	 */
	public int C_getp2peStatus() {

		try {

			getOutputStream().write(MiuraCommands.P2PEStatus().getData());

			logRequest();

			PEDResponse response = getResponseWithDefaultTimeout();

			if (validateSw1Sw2(response.getSw1(), response.getSw2())) {
				List<BerTlv> tlvs = BerTlv.parseList(response.getData(), true);
				// If the lookup yields no TLV, reading its value throws NullPointerException. That
				// is handled as p2pe_status, and the method returns 0.
				BerTlv matchedTlv = firstMatch(tlvs, EmvTags.P2PE_STATUS);

				// The bits are tested in order and the first match wins. 0x00 returns 0, and any
				// odd value returns 1 even when bit 0x02 is also set. Only values with bit 0x01
				// clear and bit 0x02 set return 2, and with both clear and bit 0x04 set, 4. For
				// example, 0x03 returns 1, 0x02 returns 2 and 0x04 returns 4. startTransaction
				// proceeds only on 2 or more.
				if ((matchedTlv.getValue()[0] & 0xff) == 0) {

					logs.add(new Log(LogsEnum.p2pe_status_uninitialize, null));

					return 0;

				} else if ((matchedTlv.getValue()[0] & 1) == 1) {

					logs.add(new Log(LogsEnum.p2pe_status_initialised, null));

					return 1;

				} else if ((matchedTlv.getValue()[0] & 2) == 2) {

					logs.add(new Log(LogsEnum.p2pe_status_pin_ready, null));

					return 2;
				} else if ((matchedTlv.getValue()[0] & 4) == 4) {

					logs.add(new Log(LogsEnum.p2pe_status_sred_ready, null));

					return 4;
				}
				// construct error message
				this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.p2pe_status.getMessage()));
			} else if (validateSw1Sw2(response.getSw1(), response.getSw2(), 0x9f, 0x81)) {

				// Statuses 9F81 to 9F85 each map to their own certificate, key or internal error,
				// and any other status gives the generic one. The method returns 0 in every one of
				// these cases.
				this.setMessage(
						new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.p2pe_status_root_certificate_error.getMessage()));

			} else if (validateSw1Sw2(response.getSw1(), response.getSw2(), 0x9f, 0x82)) {

				this.setMessage(
						new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.p2pe_status_product_certificate_error.getMessage()));

			} else if (validateSw1Sw2(response.getSw1(), response.getSw2(), 0x9f, 0x83)) {

				this.setMessage(
						new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.p2pe_status_terminal_certificate_error.getMessage()));

			} else if (validateSw1Sw2(response.getSw1(), response.getSw2(), 0x9f, 0x84)) {

				this.setMessage(
						new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.p2pe_status_key_signing_key_error.getMessage()));

			} else if (validateSw1Sw2(response.getSw1(), response.getSw2(), 0x9f, 0x85)) {

				this.setMessage(
						new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.p2pe_status_internal_error.getMessage()));

			} else {

				// construct error message
				this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.p2pe_status.getMessage()));
			}

		} catch (ArrayIndexOutOfBoundsException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.p2pe_status.getMessage()));
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.p2pe_status.getMessage()));
			e.printStackTrace();
		} catch (NullPointerException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.p2pe_status.getMessage()));
			e.printStackTrace();
		} catch (IOException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.p2pe_status.getMessage()));
			e.printStackTrace();
		} catch (NoTlvsFoundException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.p2pe_status.getMessage()));
			e.printStackTrace();
		} catch (TLVParseException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.p2pe_status.getMessage()));
			e.printStackTrace();
		} catch (Exception e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.p2pe_status.getMessage()));
			e.printStackTrace();
		}

		// Every path that does not return a bit value ends here with 0. startTransaction treats
		// that like an uninitialised module.
		return 0;
	}

	/**
	 * get card slot status
	 */
	private byte[] C_getCardStatus(byte p1Value) {

		try {

			// The request names the CARD_STATUS tag by the bytes of its hex string and passes P1
			// through. startTransaction reads byte 0 of the returned value, and
			// C_waitForCardStatus reads bytes 0 and 1.
			getOutputStream().write(MiuraCommands.CARD_STATUS(EmvTags.CARD_STATUS.getHexString().getBytes(), p1Value)
					.getData());

			logRequest();

			PEDResponse response = this.getResponseWithDefaultTimeout();

			if (validateSw1Sw2(response.getSw1(), response.getSw2())) {

				List<BerTlv> tlvs = BerTlv.parseList(response.getData(), true);
				BerTlv tlv = firstMatch(tlvs, EmvTags.CARD_STATUS);

				return tlv.getValue();

			} else {
				// construct error message
				this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.card_status.getMessage()));
			}

		} catch (ArrayIndexOutOfBoundsException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.card_status.getMessage()));
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.card_status.getMessage()));
			e.printStackTrace();
		} catch (NullPointerException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.card_status.getMessage()));
			e.printStackTrace();
		} catch (IOException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.card_status.getMessage()));
			e.printStackTrace();
		} catch (NoTlvsFoundException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.card_status.getMessage()));
			e.printStackTrace();
		} catch (TLVParseException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.card_status.getMessage()));
			e.printStackTrace();
		} catch (Exception e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.card_status.getMessage()));
			e.printStackTrace();
		}

		// Every failure returns null, each after setting card_status.
		return null;
	}

	/**
	 * Wait for Card Status
	 * 
	 * @param expectedSmartcardBit
	 * @param expectedMagneticBit
	 * @param p1Value
	 * @param message
	 * @return 1 - for chip card 2 - for swipe card 0 - failure 3- for fallback
	 */
	private int C_waitForCardStatus(byte expectedSmartcardBit, byte expectedMagneticBit, byte p1Value, String message) {

		// Only the card branches return anything other than 0. A cancel, a match on the expected
		// status bytes and any exception all return 0.
		int flag = 0;

		try {

			// The prompt's own reply is awaited first. Unsolicited frames and non-9000 replies
			// arriving in between are skipped, so the loop ends only on a solicited 9000.
			getOutputStream().write(MiuraCommands.createDisplayText(message.getBytes()).getData());

			logRequest();

			// wait for the solicited display text response
			PEDResponse displayTextResp;

			do {
				displayTextResp = getResponseWithDefaultTimeout();
			} while (!displayTextResp.isSolicited()
					|| !validateSw1Sw2(displayTextResp.getSw1(), displayTextResp.getSw2()));

			// The keyboard and card status commands are both sent before any reply is read. Their
			// replies and later events all arrive in the loop below, which reacts to what a frame
			// contains rather than to which command it answers.
			getOutputStream().write(MiuraCommands.KEYBOARD_STATUS((byte) 1).getData());

			logRequest();

			getOutputStream().write(MiuraCommands.CARD_STATUS(EmvTags.CARD_STATUS.getHexString().getBytes(), p1Value)
					.getData());

			logRequest();

			// The loop has no time limit of its own. It ends on a card event, the expected status
			// bytes, the escape key or a read failure, and replies with no data are skipped.
			while (true) {
				PEDResponse response = getResponseWithDefaultTimeout();

				if (response.getData() != null && response.getData().length > 0) {

					List<BerTlv> tlvs = BerTlv.parseList(response.getData(), true);

					if (null != firstMatch(tlvs, EmvTags.CARD_STATUS)) {

						// Byte 0 is the smartcard state and byte 1 the magnetic state. A value
						// shorter than two bytes throws ArrayIndexOutOfBoundsException, and the
						// method returns 0.
						byte smartcardBit = firstMatch(tlvs, EmvTags.CARD_STATUS).getValue()[0];
						byte magneticSwipeBit = firstMatch(tlvs, EmvTags.CARD_STATUS)
								.getValue()[1];

						// Without fallback any card event returns. Smartcard 1 with magnetic 0
						// gives 1, then 3 because 1 is below 3, while smartcard 3 stays 1. Any
						// magnetic value above 0 gives 2 even if a chip was also seen, and the
						// swipe TLVs are kept. The bytes are signed, so values 0x80 and above are
						// not counted as present.
						if ((smartcardBit > 0 | magneticSwipeBit > 0) && !fallback) {
							if (smartcardBit > 0) {
								flag = 1;

								if (smartcardBit < 3) {
									flag = 3;
								}
							}
							if (magneticSwipeBit > 0) {
								flag = 2;
								swipeCardResponse.addAll(tlvs);
							}

							return flag;
						} else if (magneticSwipeBit > 0 && fallback) {
							flag = 2;
							swipeCardResponse.addAll(tlvs);

							return flag;
						} else {
							// stop waiting when the card status equals the
							// expected smartcard and magnetic values
							if (smartcardBit == expectedSmartcardBit && magneticSwipeBit == expectedMagneticBit) {
								flag = 0;
								return flag;
							}

						}
					}
					// Any keyboard data sets the user-cancelled message. Keys other than escape
					// keep the wait going, with that message already in place.
					if (null != firstMatch(tlvs, EmvTags.KEYBOARD_DATA)) {

						// construct error message
						this.setMessage(
								new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.chip_transaction_user_cancelled.getMessage()));

						byte keyboardData = firstMatch(tlvs, EmvTags.KEYBOARD_DATA).getValue()[0];
						// esc key pressed
						if (keyboardData == 0x1B) {
							// Escape returns 0 after the cancel text has been held for two
							// seconds. logRequest and the reply read come after the pause.
							getOutputStream().write(MiuraCommands.createDisplayText("Transaction Cancelled".getBytes())
									.getData());
							Thread.sleep(2000);
							logRequest();
							getResponseWithDefaultTimeout();

							return flag;
						}
					}
				}

			}

		} catch (ArrayIndexOutOfBoundsException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.wait_for_card_status.getMessage()));
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.wait_for_card_status.getMessage()));
			e.printStackTrace();
		} catch (NullPointerException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.wait_for_card_status.getMessage()));
			e.printStackTrace();
		} catch (IOException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.wait_for_card_status.getMessage()));
			e.printStackTrace();
		} catch (NoTlvsFoundException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.wait_for_card_status.getMessage()));
			e.printStackTrace();
		} catch (TLVParseException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.wait_for_card_status.getMessage()));
			e.printStackTrace();
		} catch (Exception e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.wait_for_card_status.getMessage()));
			e.printStackTrace();
		}

		return flag;
	}

	/**
	 * User(i.e. cardholder) has presented a smart card, initiate a
	 * cardholder-present EMV contact chip transaction
	 */
	private boolean C_ChipTransaction() {

		boolean flag = false;

		try {

			List<BerTlv> transactionData = new ArrayList<BerTlv>();

			// A non-empty cashback amount adds a CONFIGURE_TRM_STAGE TLV, and so does the
			// Cash-at-POS flag.
			if (hostRequest.getCashbackAmount() != null && hostRequest.getCashbackAmount().length() > 0) {
				transactionData.add(BerTlv.newInstance(EmvTags.CONFIGURE_TRM_STAGE, 0x01));
			}

			// for Cash-At-POS
			if (cashAtPOSFlag) {
				transactionData.add(BerTlv.newInstance(EmvTags.CONFIGURE_TRM_STAGE, 0x01));
			}

			// The TLVs go into COMMAND_DATA in this order: transaction type, authorised amount,
			// currency code and exponent, date, time and the application-selection setting.
			transactionData.add(BerTlv.newInstance(EmvTags.TRANSACTION_TYPE, 0x00));

			// Uses the same twelve-character amount that validateAmount accepted in
			// startTransaction, converted by ISOUtil.hex2byte.
			transactionData.add(BerTlv.newInstance(EmvTags.AMOUNT_AUTHORISED_NUMERIC, ISOUtil.hex2byte(amount)));

			transactionData.add(BerTlv.newInstance(EmvTags.TRANSACTION_CURRENCY_CODE, new byte[] { 0x03, 0x56 }));

			transactionData.add(BerTlv.newInstance(EmvTags.TRANSACTION_CURRENCY_EXPONENT, 0x02));
			// Date and time come from terminalInfo.getDateTime(), and getDate is the method here
			// that sets it from the device clock. Call getDate first so the request carries the
			// device's own time.
			transactionData.add(BerTlv.newInstance(EmvTags.TRANSACTION_DATE, dateFormat.format(terminalInfo.getDateTime())));
			transactionData.add(BerTlv.newInstance(EmvTags.TRANSACTION_TIME, timeFormat.format(terminalInfo.getDateTime())));
			transactionData.add(BerTlv.newInstance(EmvTags.CONFIGURE_APPLICATION_SELECTION, 0x01));

			BerTlv requestTlv = BerTlv.newInstance(EmvTags.COMMAND_DATA, transactionData);

			byte[] bytedata = requestTlv.toBinary();

			// START_TRANSACTION is sent once. The loop then reads status and event frames until
			// one of them ends the flow.
			getOutputStream().write(MiuraCommands.START_TRANSACTION(bytedata).getData());

			logRequest();

			while (true) {

				PEDResponse response = getResponseWithDefaultTimeout();

				// The listed error statuses end the flow, each with its own message. Any other
				// non-9000 status is not handled here, and its data is still parsed below.
				if (!validateSw1Sw2(response.getSw1(), response.getSw2())) {

					if (validateSw1Sw2(response.getSw1(), response.getSw2(), 0x9F, 0x21)) {

						this.setMessage(
								new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.chip_transaction_invalid_data_in_command_APDU.getMessage()));
						break;
					} else if (validateSw1Sw2(response.getSw1(), response.getSw2(), 0x9F, 0x22)) {

						this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.chip_transaction_terminal_not_ready.getMessage()));
						break;
					} else if (validateSw1Sw2(response.getSw1(), response.getSw2(), 0x9F, 0x23)) {

						// Both 9F23 and an empty TLV list count as the card leaving the slot, and
						// both set the flag on hostRequest.
						this.setMessage(new com.raltevan.sdk.miura.messages.Error("Card removed from slot."));
						hostRequest.setCardRemovedFromSlotFlag(true);
						break;
					} else if (validateSw1Sw2(response.getSw1(), response.getSw2(), 0x9F, 0x25)) {
						// The blocked notice is held for two seconds and its reply read before
						// card_blocked is recorded.
						getOutputStream().write(MiuraCommands.createDisplayText("Application Blocked.".getBytes())
								.getData());
						Thread.sleep(2000);
						getResponseWithDefaultTimeout();
						this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.chip_transaction_card_blocked.getMessage()));
						break;
					} else if (validateSw1Sw2(response.getSw1(), response.getSw2(), 0x9F, 0x26)) {

						this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.chip_transaction_transaction_already_in_progress.getMessage()));
						break;
					} else if (validateSw1Sw2(response.getSw1(), response.getSw2(), 0x9F, 0x27)) {

						this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.chip_transaction_data_missing_from_command_APDU.getMessage()));
						break;
					} else if (validateSw1Sw2(response.getSw1(), response.getSw2(), 0x9F, 0x28)) {

						this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.chip_transaction_unsupported_card.getMessage()));
						// Only the unsupported-card status sets the flag that startTransaction
						// uses to abort the device transaction and offer a swipe.
						chipTransactionUnsupportedFallbackAllowed = true;
						break;
					} else if (validateSw1Sw2(response.getSw1(), response.getSw2(), 0x9F, 0x2A)) {

						this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.chip_transaction_missing_file.getMessage()));
						break;
					} else if (validateSw1Sw2(response.getSw1(), response.getSw2(), 0x9F, 0x30)) {

						this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.chip_transaction_ICC_read_error.getMessage()));
						break;
					} else if (validateSw1Sw2(response.getSw1(), response.getSw2(), 0x9F, 0x40)) {

						this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.chip_transaction_invalid_issuer_public_key_hash_check_failed.getMessage()));
						break;
					} else if (validateSw1Sw2(response.getSw1(), response.getSw2(), 0x9F, 0x41)) {

						this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.chip_transaction_user_cancelled.getMessage()));
						break;
					}

				}

				List<BerTlv> tlvs = BerTlv.parseList(response.getData(), true);

				// An empty TLV list is treated as the card leaving the slot. The notice is shown,
				// and its reply is read before the loop ends.
				if (tlvs.isEmpty()) {
					hostRequest.setCardRemovedFromSlotFlag(true);
					this.setMessage(new com.raltevan.sdk.miura.messages.Error("Card removed from slot."));

					getOutputStream().write(MiuraCommands.createDisplayText("Card removed from slot.".getBytes())
							.getData());
					logRequest();
					getResponseWithDefaultTimeout();
					break;
				}

				// The tag of the first TLV says which event the frame reports. A frame with any
				// other tag falls through, and the loop reads again.
				BerTlv constructedTag = tlvs.get(0);

				// Online authorisation runs an optional tip prompt and an expiry notice, then
				// builds the ICC data for the host and ends the loop. The caller then sends the
				// host reply through C_ChipTransaction_Continue, which clears the approval set
				// here.
				if (constructedTag.getTag().getHexString().equals(EmvTags.ONLINE_AUTHORISATION_REQUIRED.getHexString())) {

					// for tip transaction
					if (tipFlag) {
						tipTransaction();
					}

					// get TVR for expiry check
					String tvrValue = BerTlv
							.findTlv(constructedTag.getChildren(), EmvTags.TERMINAL_VERIFICATION_RESULTS).getValueAsHexString();

					if (tvrValue != null) {

						// The expired notice is shown only when TVR byte 1 equals exactly 0x40;
						// any other bit in that byte skips it. The transaction goes on in both
						// cases.
						byte[] tvr = ISOUtil.hex2byte(tvrValue);

						// application expired
						if (tvr[1] == 0x40) {
							getOutputStream().write(MiuraCommands
									.createDisplayText("Expired Application.".getBytes())
									.getData());
							Thread.sleep(2000);
							logRequest();
							getResponseWithDefaultTimeout();
						}
					}

					hostRequest.setTransactionApproved(true);

					getOutputStream().write(MiuraCommands.createDisplayText("Request Processing..".getBytes()).getData());

					logRequest();

					this.getResponseWithDefaultTimeout();

					generateHostRequestForChipTransaction(response.getData(), true);

					break;
				} else if (constructedTag.getTag().getHexString().equals(EmvTags.DECISION_REQUIRED.getHexString())) {

					// Cashback is allowed when the usage-control hex ends in C0, or ends in 80 and
					// the terminal and issuer country codes are equal; otherwise
					// cashback_not_allowed is recorded. The loop ends in every case, so the caller
					// decides how to continue.
					if (!cashAtPOSFlag) {

						BerTlv terminalCC = firstMatch(tlvs, EmvTags.TERMINAL_COUNTRY_CODE);

						BerTlv issuerCC = firstMatch(tlvs, EmvTags.ISSUER_COUNTRY_CODE);

						BerTlv appUsageControl = firstMatch(tlvs, EmvTags.APPLICATION_USAGE_CONTROL);

						if (ISOUtil.hexString(appUsageControl.getValue()).endsWith("C0")) {
							cashbackContinueFlag = true;
						} else if (ISOUtil.hexString(appUsageControl.getValue()).endsWith("80")) {

							if (Arrays.equals(terminalCC.getValue(), issuerCC.getValue())) {
								cashbackContinueFlag = true;
							} else {
								this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.cashback_not_allowed.getMessage()));
							}
						} else {
							this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.cashback_not_allowed.getMessage()));
						}

					}
					break;
				} else if (constructedTag.getTag().getHexString().equals(EmvTags.TRANSACTION_APPROVED.getHexString())) {

					// Approval without going online builds the same host data as the online case,
					// with no tip prompt or expiry check.
					hostRequest.setTransactionApproved(true);

					getOutputStream().write(MiuraCommands.createDisplayText("Request Processing..".getBytes()).getData());

					logRequest();

					this.getResponseWithDefaultTimeout();

					this.generateHostRequestForChipTransaction(response.getData(), true);

					break;

				} else if (constructedTag.getTag().getHexString().equals(EmvTags.TRANSACTION_DECLINED.getHexString())) {

					// A terminal decline builds no ICC data. terminalDeclined records that the
					// decline came from the device.
					hostRequest.setTransactionApproved(false);
					hostRequest.setTerminalDeclined(true);

					getOutputStream().write(MiuraCommands.createDisplayText("Transaction Declined..".getBytes())
							.getData());

					logRequest();
					this.getResponseWithDefaultTimeout();

					break;

				} else if (constructedTag.getTag().getHexString().equals(EmvTags.TERMINAL_STATUS_CHANGED.getHexString())) {

					// Status updates keep the loop running. A PIN entry status whose hex is
					// exactly "02" marks the PIN as verified.
					BerTlv pinEntryStatus = firstMatch(tlvs, EmvTags.PIN_ENTRY_STATUS);

					if (null != pinEntryStatus) {

						if (ISOUtil.hexString(pinEntryStatus.getValue()).equals("02")) {
							hostRequest.setPinVerifiedFlag(true);
						}
					}
				}
			}

		} catch (ArrayIndexOutOfBoundsException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.chip_transaction.getMessage()));
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.chip_transaction.getMessage()));
			e.printStackTrace();
		} catch (NullPointerException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.chip_transaction.getMessage()));
			e.printStackTrace();
		} catch (IOException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.chip_transaction.getMessage()));
			e.printStackTrace();
		} catch (TLVParseException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.chip_transaction.getMessage()));
			e.printStackTrace();
		} catch (Exception e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.chip_transaction.getMessage()));
			e.printStackTrace();
		}

		return flag;

	}

	/**
	 * Builds a continue request that sets the transaction type to 01 and the other amount to
	 * twelve zeros, and passes it to C_ChipTransaction_Continue, which reads the replies and
	 * updates hostRequest.
	 */
	public void cashAtPOSContinueTransaction() {

		ArrayList<BerTlv> tlvs = new ArrayList<BerTlv>();

		BerTlv transactionTypeTlv = BerTlv.newInstance(EmvTags.TRANSACTION_TYPE, new byte[] { (byte) 0x01 });
		tlvs.add(transactionTypeTlv);

		// The other amount is passed as a twelve-character string, while the type is passed as raw
		// bytes.
		BerTlv cashBackAmountTlv = BerTlv.newInstance(EmvTags.AMOUNT_OTHER_NUMERIC,
				"000000000000");

		tlvs.add(cashBackAmountTlv);

		BerTlv commandDataTlv = BerTlv.newInstance(EmvTags.COMMAND_DATA, tlvs);

		C_ChipTransaction_Continue(commandDataTlv.toBinary());
	}

	/**
	 * @param responseData
	 * @param pinFlag
	 */
	private void generateHostRequestForChipTransaction(byte[] responseData, boolean pinFlag) {

		List<BerTlv> inputTlvs;
		try {
			// stream gathers each chosen tag's full TLV encoding in the order of the calls below.
			// Tags found nowhere in the frame are skipped, while a lookup that throws ends the
			// whole build unless it has its own try.
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// responseData is the whole data part of the reply, and firstMatch searches inside its
			// first constructed TLV.
			inputTlvs = BerTlv.parseList(responseData, true);

			// append emv specific tags to host request

			// masked track II
			try {
				// The ICC masked track is optional. A failed lookup leaves the value that
				// hostRequest already held.
				hostRequest.setMaskedTrack(
						firstMatch(inputTlvs, EmvTags.ICC_MASKED_TRACK_2).getValueAsHexString());
			} catch (Exception e) {
				// do nothing , continue the request process
			}

			// Application Interchange Profile
			createTagListToByteArray(inputTlvs, stream, EmvTags.APPLICATION_INTERCHANGE_PROFILE);

			// TVR
			createTagListToByteArray(inputTlvs, stream, EmvTags.TERMINAL_VERIFICATION_RESULTS);

			// Transaction Date
			createTagListToByteArray(inputTlvs, stream, EmvTags.TRANSACTION_DATE);

			// Transaction type
			createTagListToByteArray(inputTlvs, stream, EmvTags.TRANSACTION_TYPE);

			// Transaction Currency code
			createTagListToByteArray(inputTlvs, stream, EmvTags.TRANSACTION_CURRENCY_CODE);

			// Terminal Capabilities
			createTagListToByteArray(inputTlvs, stream, EmvTags.TERMINAL_CAPABILITIES);

			// Card Sequence number
			try {
				// The sequence number, CVM results, other amount, issuer application data and
				// script results each have their own try, so a lookup failure skips only that tag.
				createTagListToByteArray(inputTlvs, stream,
						EmvTags.APPLICATION_PRIMARY_ACCOUNT_NUMBER_SEQUENCE_NUMBER);
			} catch (Exception e) {
				// ignore
			}

			// CVM Result
			try {
				createTagListToByteArray(inputTlvs, stream,
						EmvTags.CARDHOLDER_VERIFICATION_METHOD_RESULTS);
			} catch (Exception e) {
				// ignore
			}

			// authorized amount - 9f 02
			createTagListToByteArray(inputTlvs, stream, EmvTags.AMOUNT_AUTHORISED_NUMERIC);

			// cashback amount
			try {
				createTagListToByteArray(inputTlvs, stream, EmvTags.AMOUNT_OTHER_NUMERIC);
			} catch (Exception e) {
				// ignore
			}

			// Issuer Application Data
			try {
				createTagListToByteArray(inputTlvs, stream, EmvTags.ISSUER_APPLICATION_DATA);
			} catch (Exception e) {
				// ignore
			}

			// terminal country code
			createTagListToByteArray(inputTlvs, stream, EmvTags.TERMINAL_COUNTRY_CODE);

			// IFD Serial Number
			createTagListToByteArray(inputTlvs, stream, EmvTags.INTERFACE_DEVICE_SERIAL_NUMBER);

			// Application Cryptogram
			createTagListToByteArray(inputTlvs, stream, EmvTags.APPLICATION_CRYPTOGRAM);

			// crpytogram Info data
			createTagListToByteArray(inputTlvs, stream, EmvTags.CRYPTOGRAM_INFORMATION_DATA);

			// application transaction counter
			createTagListToByteArray(inputTlvs, stream, EmvTags.APPLICATION_TRANSACTION_COUNTER);

			// an unpredictable number from the terminal
			createTagListToByteArray(inputTlvs, stream, EmvTags.UNPREDICTABLE_NUMBER);
			// issuer script results
			try {
				createTagListToByteArray(inputTlvs, stream, EmvTags.ISSUER_SCRIPT_RESULTS);
			} catch (Exception e) {
				// ignore
			}

			// add all tags value into iccData - Field 55
			hostRequest.setIccData(stream.toByteArray());

			// Closing a ByteArrayOutputStream has no effect; the bytes were already copied by
			// toByteArray.
			stream.close();

			// Track II and other details
			hostRequest.setTrack2(firstMatch(inputTlvs, EmvTags.SRED_DATA).getValueAsHexString());
			hostRequest.setKsn(firstMatch(inputTlvs, EmvTags.SRED_KSN).getValueAsHexString());
			hostRequest.setCardHolderName(
					firstMatch(inputTlvs, EmvTags.CARD_HOLDER_NAME).getValueAsHexString());

			// PIN details
			try {
				// The PIN block and its KSN share one try, so if the PIN data lookup fails the KSN
				// is not set either.
				hostRequest.setPinData(
						firstMatch(inputTlvs, EmvTags.ONLINE_PIN_DATA).getValueAsHexString());
				hostRequest.setPinKsn(firstMatch(inputTlvs, EmvTags.ONLINE_PIN_KSN)
						.getValueAsHexString());
			} catch (Exception e) {
				// ignore - chip card may not require Pin
			}

		} catch (TLVParseException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.generate_host_request_for_chip.getMessage()));
			e.printStackTrace();
		} catch (NoTlvsFoundException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.generate_host_request_for_chip.getMessage()));
			e.printStackTrace();
		} catch (IOException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.generate_host_request_for_chip.getMessage()));
			e.printStackTrace();
		} catch (Exception e) {
			// a required tag, such as the SRED data or the cardholder name, is missing
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.generate_host_request_for_chip.getMessage()));
			e.printStackTrace();
		}

	}

	/**
	 * This method is used to add the particular tag to byteArrayStream
	 * 
	 * @param inputTlvs
	 * @param stream
	 * @param tag
	 * @throws NoTlvsFoundException
	 * @throws IOException
	 */
	private void createTagListToByteArray(List<BerTlv> inputTlvs, ByteArrayOutputStream stream, Tag tag)
			throws NoTlvsFoundException, IOException {

		// The found TLV is written in its toBinary form. A null result writes nothing, and
		// exceptions from firstMatch pass to the caller.
		BerTlv tlv = firstMatch(inputTlvs, tag);

		if (null != tlv) {
			stream.write(tlv.toBinary());
		}
	}

	/**
	 * @param switchResponse
	 * 
	 *            This method is responsible for sending the response from host
	 *            to the Miura device
	 * 
	 */
	public void C_ChipTransaction_Continue(byte[] switchResponse) {

		// The approval set when the card asked to go online is taken back here; only an approved
		// final reply sets it again.
		hostRequest.setTransactionApproved(false);
		try {
			// A null or empty host reply sends the continue command without data.
			if (switchResponse != null && switchResponse.length > 0) {
				getOutputStream().write(MiuraCommands.CONTINUE_TRANSACTION(switchResponse).getData());
			} else {
				getOutputStream().write(MiuraCommands.CONTINUE_TRANSACTION_WITHOUT_DATA().getData());
			}

			logRequest();

			while (true) {

				PEDResponse response = getResponseWithDefaultTimeout();

				// Here any non-9000 status is recorded as a user cancel, without the detailed
				// codes that C_ChipTransaction checks.
				if (!validateSw1Sw2(response.getSw1(), response.getSw2())) {
					this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.chip_transaction_user_cancelled.getMessage()));
					break;
				}

				List<BerTlv> tlvs = BerTlv.parseList(response.getData(), true);

				BerTlv constructedTag = tlvs.get(0);

				// On approval, the TVR, TSI, AID, label and cryptogram are each read in their own
				// try, so one missing tag does not stop the rest. Approval is then set and the ICC
				// data rebuilt from this frame.
				if (constructedTag.getTag().getHexString().equals(EmvTags.TRANSACTION_APPROVED.getHexString())) {

					try {
						hostRequest.setTVR(BerTlv
								.findTlv(constructedTag.getChildren(), EmvTags.TERMINAL_VERIFICATION_RESULTS)
								.getValueAsHexString());
					} catch (Exception e) {
						e.printStackTrace();
					}

					try {
						hostRequest.setTSI(
								BerTlv.findTlv(constructedTag.getChildren(), EmvTags.TRANSACTION_STATUS_INFORMATION)
										.getValueAsHexString());
					} catch (Exception e) {
						e.printStackTrace();
					}

					try {
						hostRequest.setAID(BerTlv.findTlv(constructedTag.getChildren(),
								EmvTags.APPLICATION_IDENTIFIER_TERMINAL).getValueAsHexString());
					} catch (Exception e) {
						e.printStackTrace();
					}

					try {
						hostRequest.setAIDName(BerTlv.findTlv(constructedTag.getChildren(), EmvTags.APPLICATION_LABEL)
								.getValueAsHexString());
					} catch (Exception e) {
						e.printStackTrace();
					}

					try {
						hostRequest.setTC(BerTlv.findTlv(constructedTag.getChildren(), EmvTags.APPLICATION_CRYPTOGRAM)
								.getValueAsHexString());
					} catch (Exception e) {
						e.printStackTrace();
					}

					hostRequest.setTransactionApproved(true);

					generateHostRequestForChipTransaction(response.getData(), false);

					logs.add(new Log(LogsEnum.chip_transaction_approved, null));

					break;
				} else if (constructedTag.getTag().getHexString().equals(EmvTags.TRANSACTION_DECLINED.getHexString())) {

					// A decline also rebuilds the host data from the final frame, so the caller
					// has the card's data for it.
					hostRequest.setTransactionApproved(false);

					generateHostRequestForChipTransaction(response.getData(), false);

					logs.add(new Log(LogsEnum.chip_transaction_declined, null));

					break;
				} else if (constructedTag.getTag().getHexString().equals(EmvTags.ONLINE_AUTHORISATION_REQUIRED.getHexString())) {

					getOutputStream().write(MiuraCommands.createDisplayText("Request Processing..".getBytes())
							.getData());

					logRequest();

					this.getResponseWithDefaultTimeout();

					generateHostRequestForChipTransaction(response.getData(), true);

					break;

				}

			}

		} catch (TLVParseException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.chip_card_continue_transaction.getMessage()));
			e.printStackTrace();
		} catch (IOException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.chip_card_continue_transaction.getMessage()));
			e.printStackTrace();
		} catch (IndexOutOfBoundsException e) {
			// also a reply with no TLVs, whose first element tlvs.get(0) cannot give
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.chip_card_continue_transaction.getMessage()));
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.chip_card_continue_transaction.getMessage()));
			e.printStackTrace();
		} catch (NullPointerException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.chip_card_continue_transaction.getMessage()));
			e.printStackTrace();
		} catch (TimeoutException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.chip_card_continue_transaction.getMessage()));
			e.printStackTrace();
		}

	}

	/**
	 * This is a method responsible for continuing the swipe transaction flow.
	 * 
	 * @param pinFlag
	 * @param scheme
	 * @throws IOException
	 */
	public void C_SwipeTransaction(boolean pinFlag, String scheme) throws IOException {

		try {

			// The data must come from a wait that returned 2. With nothing captured, firstMatch
			// returns null and reading the value throws NullPointerException, which is handled as
			// swipe_transaction.
			if (null != swipeCardResponse) {

				String sredData = firstMatch(swipeCardResponse, EmvTags.SRED_DATA).getValueAsHexString();
				String sredKsn = firstMatch(swipeCardResponse, EmvTags.SRED_KSN).getValueAsHexString();
				String maskedTrack2 = firstMatch(swipeCardResponse, EmvTags.MASKED_TRACK_2)
						.getValueAsHexString();

				// With pinFlag the device is asked for an online PIN, sending the amount, scheme
				// label, masked track and currency. Without it, only the track data and KSN are
				// stored.
				if (pinFlag) {

					List<BerTlv> swipeTransactionData = new ArrayList<BerTlv>();

					swipeTransactionData.add(BerTlv.newInstance(EmvTags.AMOUNT_AUTHORISED_NUMERIC,
							ISOUtil.hex2byte(amount)));

					// A null scheme is sent as an empty label.
					swipeTransactionData.add(BerTlv.newInstance(EmvTags.APPLICATION_LABEL,
							(scheme != null ? scheme.getBytes() : "".getBytes())));

					swipeTransactionData.add(BerTlv.newInstance(EmvTags.MASKED_TRACK_2, maskedTrack2));

					swipeTransactionData.add(BerTlv.newInstance(EmvTags.TRANSACTION_CURRENCY_CODE, new byte[] { 0x03, 0x56 }));

					swipeTransactionData.add(BerTlv.newInstance(EmvTags.TRANSACTION_CURRENCY_EXPONENT, 0x02));

					BerTlv requestTlv = BerTlv.newInstance(EmvTags.COMMAND_DATA, swipeTransactionData);

					byte[] bytedata = requestTlv.toBinary();

					getOutputStream().write(MiuraCommands.ONLINE_PIN(bytedata).getData());

					logRequest();

					while (true) {

						PEDResponse response = getResponseWithDefaultTimeout();

						if (!validateSw1Sw2(response.getSw1(), response.getSw2())) {
							this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.swipe_transaction.getMessage()));
							break;
						}

						// A one-byte data part is an error code rather than TLVs. 0x08 is recorded
						// as cancelled and anything else as a general swipe error, and the loop
						// ends either way.
						if (response.getData().length == 1) {

							byte[] errorcode = response.getData();
							if (errorcode[0] == 0x08) {
								this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.swipe_transaction_cancelled.getMessage()));
							} else {
								this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.swipe_transaction_error.getMessage()));
							}
							break;
						}

						List<BerTlv> tlvs = BerTlv.parseList(response.getData(), true);

						BerTlv constructedTag = tlvs.get(0);

						// Unsolicited frames are skipped after parsing, so only a solicited reply
						// can end the loop.
						if (!response.isSolicited()) {
							continue;
						}

						// A solicited RESPONSE_DATA frame holds the PIN block and its KSN. Any
						// other solicited frame sets the swipe error, and the loop keeps reading.
						if (constructedTag.getTag().getHexString().equals(EmvTags.RESPONSE_DATA.getHexString())) {

							// for tip transaction
							if (tipFlag) {
								tipTransaction();
							}

							getOutputStream().write(MiuraCommands.createDisplayText("Request Processing..".getBytes())
									.getData());

							logRequest();

							this.getResponseWithDefaultTimeout();

							hostRequest.setTrack2(sredData);

							hostRequest.setKsn(sredKsn);

							hostRequest.setPinData(firstMatch(tlvs, EmvTags.ONLINE_PIN_DATA)
									.getValueAsHexString());

							hostRequest.setPinKsn(firstMatch(tlvs, EmvTags.ONLINE_PIN_KSN)
									.getValueAsHexString());

							break;

						} else {
							this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.swipe_transaction.getMessage()));
						}

					}

				} else {
					// set Track 2 value
					hostRequest.setTrack2(sredData);

					hostRequest.setKsn(sredKsn);

					// for tip transaction
					if (tipFlag) {
						tipTransaction();
					}
					// The processing text comes after any tip entry, and its reply is read and
					// dropped.
					getOutputStream().write(MiuraCommands.createDisplayText("Request Processing..".getBytes())
							.getData());

					logRequest();

					// Get Response
					this.getResponseWithDefaultTimeout();

				}

			}

		} catch (ArrayIndexOutOfBoundsException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.swipe_transaction.getMessage()));
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.swipe_transaction.getMessage()));
			e.printStackTrace();
		} catch (NullPointerException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.swipe_transaction.getMessage()));
			e.printStackTrace();
		} catch (IOException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.swipe_transaction.getMessage()));
			e.printStackTrace();
		} catch (Exception e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.swipe_transaction.getMessage()));
			e.printStackTrace();
		}

	}

	/**
	 * Transaction Approved message
	 */
	public void transactionApproved() {

		try {

			// Shows the text, reads its reply, then holds for two seconds before returning.
			// hostRequest is not changed.
			getOutputStream().write(MiuraCommands.createDisplayText("Transaction Approved".getBytes()).getData());

			logRequest();

			this.getResponseWithDefaultTimeout();

			Thread.sleep(2000);

		} catch (ArrayIndexOutOfBoundsException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.transaction_approved.getMessage()));
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.transaction_approved.getMessage()));
			e.printStackTrace();
		} catch (NullPointerException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.transaction_approved.getMessage()));
			e.printStackTrace();
		} catch (IOException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.transaction_approved.getMessage()));
			e.printStackTrace();
		} catch (TimeoutException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.transaction_approved.getMessage()));
			e.printStackTrace();
		} catch (InterruptedException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.transaction_approved.getMessage()));
			e.printStackTrace();
		}
	}

	/**
	 * Transaction Declined message
	 */
	public void transactionDeclined() {

		try {

			// Same sequence as transactionApproved, with the decline text.
			getOutputStream().write(MiuraCommands.createDisplayText("Transaction Declined".getBytes()).getData());

			logRequest();

			this.getResponseWithDefaultTimeout();

			Thread.sleep(2000);

		} catch (ArrayIndexOutOfBoundsException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.transaction_declined.getMessage()));
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.transaction_declined.getMessage()));
			e.printStackTrace();
		} catch (NullPointerException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.transaction_declined.getMessage()));
			e.printStackTrace();
		} catch (IOException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.transaction_declined.getMessage()));
			e.printStackTrace();
		} catch (TimeoutException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.transaction_declined.getMessage()));
			e.printStackTrace();
		} catch (InterruptedException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.transaction_declined.getMessage()));
			e.printStackTrace();
		}
	}

	/**
	 * Display user provided text message
	 * 
	 * @param message
	 */
	public void showText(String message) {

		try {

			// The text is sent as bytes in the platform default charset. A null message throws
			// NullPointerException at getBytes, which is recorded as show_text.
			getOutputStream().write(MiuraCommands.createDisplayText(message.getBytes()).getData());

			logRequest();

			this.getResponseWithDefaultTimeout();

			Thread.sleep(2000);

		} catch (ArrayIndexOutOfBoundsException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.show_text.getMessage()));
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.show_text.getMessage()));
			e.printStackTrace();
		} catch (NullPointerException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.show_text.getMessage()));
			e.printStackTrace();
		} catch (IOException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.show_text.getMessage()));
			e.printStackTrace();
		} catch (TimeoutException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.show_text.getMessage()));
			e.printStackTrace();
		} catch (InterruptedException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.show_text.getMessage()));
			e.printStackTrace();
		}
	}

	/**
	 * method responsible for reading the (possibly chained) response.
	 * 
	 * @return
	 * @throws IOException
	 * @throws ArrayIndexOutOfBoundsException
	 * @throws IllegalArgumentException
	 * @throws NullPointerException
	 * @throws TimeoutException
	 */
	private PEDResponse getResponseWithDefaultTimeout() throws IOException, ArrayIndexOutOfBoundsException,
			IllegalArgumentException, NullPointerException, TimeoutException {

		// buffer for reading incoming responses
		byte[] packetData;

		packetData = getByteArray();

		// A response structure containing the command field
		ByteArrayOutputStream responseStruct = new ByteArrayOutputStream();

		// The response is filled only after all chained packets have arrived.
		PEDResponse response = new PEDResponse();

		// iterate while the response is fragmented (chaining bit set)
		do {

			packetData = getPacket();

			// Each packet's payload is copied from byte 3 for the length in byte 2, leaving out
			// the trailing byte that getPacket also reads. For example, a length of 5 copies
			// indices 3 to 7 and drops index 8.
			responseStruct.write(Arrays.copyOfRange(packetData, 3, ((packetData[2] & 0xFF) + 3)));

		} while ((packetData[1] & 0x01) != 0);

		// Only the flag byte of the last packet decides. Bit 0x01 means more packets follow, and
		// bit 0x40 marks the frame as unsolicited.
		response.setSolicited(true);

		if ((packetData[1] & 0x40) == 64) {
			response.setSolicited(false);
		}

		// The last two bytes of the joined payload become SW1 and SW2, and the rest is the data. A
		// payload of fewer than two bytes gives a negative index and throws
		// ArrayIndexOutOfBoundsException.
		byte[] dataResponse = responseStruct.toByteArray();

		// set sw1 and sw2 to response object
		response.setSw1(dataResponse[dataResponse.length - 2]);
		response.setSw2(dataResponse[dataResponse.length - 1]);

		// set data to response object
		response.setData(Arrays.copyOfRange(dataResponse, 0, dataResponse.length - 2));
		response.setLength(dataResponse.length - 2);

		// The data part of every reply is logged in hex.
		logResponse(response.getData(), response.getLength());

		return response;

	}

	/**
	 * Read one response packet.
	 * 
	 * @return
	 * @throws IOException
	 * @throws TimeoutException
	 */
	private byte[] getPacket() throws IOException, TimeoutException {

		// buffer for reading incoming responses
		byte[] response;

		// The 1024-byte buffer is larger than the biggest possible packet: 3 header bytes, up to
		// 255 payload bytes and the trailing byte, 259 in all.
		response = getByteArray();

		// read the first 3 bytes of response data (00th, 1st & 2nd byte) to get
		// status and length
		response[0] = read();
		response[1] = read();
		response[2] = read();

		// read the payload bytes plus one trailing byte
		for (int i = 0; i < (response[2] & 0xFF) + 1; i++) {
			// The length byte is masked to 0..255. Reading length + 1 bytes also consumes the
			// trailing byte, so the next read starts at a new packet.
			response[i + 3] = read();
		}

		return response;
	}

	/**
	 * read 1 byte from inputstream
	 * 
	 * @return
	 * @throws IOException
	 */
	private byte read() throws IOException {

		int temp;

		// A negative result is the end of the stream: the reader is gone, and no byte will come.
		// No timeout is applied at this level, even though callers declare TimeoutException.
		temp = getInputStream().read();
		if (temp < 0) {
			throw new EOFException("Card reader closed the connection");
		}

		return (byte) temp;

	}

	/**
	 * create a byte array of size 1024
	 * 
	 * @return
	 */
	private byte[] getByteArray() {
		byte[] response = new byte[1024];

		return response;
	}

	/**
	 * log the response
	 * 
	 * @param b
	 * @param length
	 */
	private void logResponse(byte[] b, int length) {
		// length is the size of the data part, so the whole of it is logged.
		logs.add(new Log(LogsEnum.log_response, ISOUtil.hexString(b, 0, length)));
	}

	/**
	 * @param tlvs
	 * @param tagList
	 *            path of tags to follow
	 * @return
	 * @throws NoTlvsFoundException
	 */
	public List<BerTlv> findTlvs(List<BerTlv> tlvs, Tag[] tagList) throws NoTlvsFoundException {

		ArrayList<BerTlv> returnList = new ArrayList<BerTlv>();

		try {
			// Follows a path of tags. A TLV matching the head tag is returned when that tag is the
			// last one, or searched for the rest of the path when it is constructed. For example,
			// [RESPONSE_DATA, SOFTWARE_INFORMATION] gives every SOFTWARE_INFORMATION directly
			// inside a top-level RESPONSE_DATA. Inside the recursion, a null for an empty child
			// list reaches addAll, and the NullPointerException becomes NoTlvsFoundException.
			if (tagList.length == 0 || tlvs.isEmpty()) {
				return null;
			}
			Tag headTag = tagList[0];
			Tag[] tailTags = Arrays.copyOfRange(tagList, 1, tagList.length);

			for (BerTlv tlv : tlvs) {

				if (tlv.getTag().getHexString().equals(headTag.getHexString())) {
					if (tailTags.length > 0 && tlv instanceof ConstructedBerTlv) {
						returnList.addAll(findTlvs(((ConstructedBerTlv) tlv).getChildren(), tailTags));
					} else if (tailTags.length == 0) {
						returnList.add(tlv);
					}
				}
			}
		} catch (Exception e) {
			throw new NoTlvsFoundException();
		}

		return returnList;
	}

	/**
	 * Searches the first (constructed) TLV of the list for the tag.
	 * 
	 * @param tlvs
	 * @param tag
	 * @return
	 * @throws NoTlvsFoundException
	 */
	public static BerTlv firstMatch(List<BerTlv> tlvs, Tag tag) throws NoTlvsFoundException {

		try {
			// Only the first element of the list is examined: it is cast to ConstructedBerTlv,
			// searched with findTlv, and that result is returned at once. An empty list gives
			// null. A primitive first TLV or a null list becomes NoTlvsFoundException.
			for (BerTlv tlv : tlvs) {
				ConstructedBerTlv btlv = (ConstructedBerTlv) tlv;
				BerTlv berTlv = btlv.findTlv(tag);
				return berTlv;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new NoTlvsFoundException();
		}
		return null;
	}

	/**
	 * Native exception handle using 2 bytes SW1, SW2.
	 * 
	 * @param sw1
	 * @param sw2
	 * @return success : 90 00 message :
	 * 
	 *         all else - error
	 */
	private boolean validateSw1Sw2(byte sw1, byte sw2) {

		// The bytes are masked because Java bytes are signed. 0x90 read from the stream is -112
		// and would never equal the int 0x90 without the mask.
		if (((sw1 & 0xff) == 0x90) && ((sw2 & 0xFF) == 0x00)) {
			return true;
		}

		return false;
	}

	/**
	 * Native exception handle using 2 bytes sw1, sw2.
	 * 
	 * @param sw1
	 * @param sw2
	 * @param compare1
	 * @param compare2
	 * @return true if sw1 and sw2 equal compare1 and compare2
	 */
	private boolean validateSw1Sw2(byte sw1, byte sw2, int compare1, int compare2) {

		// The same masking applies to any code pair. For example, sw1 0x9F and sw2 0x28 match the
		// arguments 0x9F and 0x28.
		if (((sw1 & 0xff) == compare1) && ((sw2 & 0xFF) == compare2)) {
			return true;
		}

		return false;

	}

	/**
	 * Validates that the amount consists of 12 alphanumeric characters.
	 * 
	 * @param amount
	 * @return true if valid
	 */
	private boolean validateAmount(String amount) {

		// For example, "000000001500" passes, while "15.00" or any string that is not exactly
		// twelve letters or digits fails and sets validate_amount.
		if (amount.matches("[a-zA-Z0-9]{12}")) {
			return true;
		}
		this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.validate_amount.getMessage()));
		return false;
	}

	/**
	 * Uploads a file to the device in chunks and verifies its MD5 sum.
	 * 
	 * @param fileData
	 * @param fileSize
	 * @param message
	 * @param fileName
	 * @param fileExt
	 * @return true if the device reports a matching MD5 sum
	 */
	public boolean putFile(byte[] fileData, long fileSize, String message, String fileName, String fileExt) {

		// lastIterationFlag marks the chunk that reaches fileSize, after which the device's MD5
		// sum is compared. resultFlag stays false on any error.
		boolean lastIterationFlag = false, resultFlag = false;

		ByteArrayInputStream bais = new ByteArrayInputStream(fileData);

		try {

			// The name and extension are joined into one name, so "mpi" and ".log" give "mpi.log".
			getOutputStream().write(MiuraCommands.SELECT_FILE((byte) 0x01, (byte) 0x00, (fileName + fileExt).getBytes()).getData());

			logRequest();

			getResponseWithDefaultTimeout();

			if (null != fileData) {

				// The digest is taken over the whole array before any chunk is sent, and compared
				// with the device's sum after the last chunk.
				byte[] md5Sum = getMD5Sum(fileData);

				// Chunks are 12800 bytes, or 25600 bytes above the size limit, and the last chunk
				// holds whatever remains. For example, 30000 bytes go as 12800 at offset 000000,
				// 12800 at 003200 and 4400 at 006400.
				long offset = 0, chunkSize = 12800;

				if (fileSize > 947912704) {
					chunkSize = 25 * 1024;
				}

				while (offset < fileSize) {

					if ((fileSize - offset) < chunkSize) {
						chunkSize = fileSize - offset;
					}

					List<BerTlv> streamBinaryData = new ArrayList<BerTlv>();

					String offsetHex = Long.toHexString(offset);
					// Offset and size are sent as six hex digits, padded by formZeroString. For
					// example, 12800 is 3200 in hex and becomes "003200".
					String offsetString = formZeroString(6 - offsetHex.length()) + offsetHex;

					String streamSizeHex = Long.toHexString(chunkSize);
					String streamSizeString = formZeroString(6 - streamSizeHex.length()) + streamSizeHex;

					streamBinaryData.add(BerTlv.newInstance(EmvTags.STREAM_OFFSET, offsetString));
					streamBinaryData.add(BerTlv.newInstance(EmvTags.STREAM_SIZE, streamSizeString));
					streamBinaryData.add(BerTlv.newInstance(EmvTags.STREAM_TIMEOUT, 0x64));

					BerTlv requestTlv = BerTlv.newInstance(EmvTags.COMMAND_DATA, streamBinaryData);

					byte[] bytedata = requestTlv.toBinary();

					// The chunk that reaches fileSize is sent with P1 0x01 and every earlier one
					// with 0x00.
					if ((offset + chunkSize) == fileSize) {
						getOutputStream().write(MiuraCommands.STREAM_BINARY((byte) 0x01, (byte) 0x03, bytedata).getData());
						lastIterationFlag = true;
					} else {
						getOutputStream().write(MiuraCommands.STREAM_BINARY((byte) 0x00, (byte) 0x03, bytedata).getData());
					}

					logRequest();

					// write file chunk
					byte[] filechunk = new byte[(int) chunkSize];

					// The raw chunk bytes follow the STREAM_BINARY frame directly on the output
					// stream, with no framing of their own.
					bais.read(filechunk);

					getOutputStream().write(filechunk);

					offset = offset + chunkSize;

					// One reply is read for each chunk. For the earlier chunks it is only logged,
					// and a non-9000 reply does not stop the upload.
					PEDResponse response = getResponseWithDefaultTimeout();

					if (validateSw1Sw2(response.getSw1(), response.getSw2()) && lastIterationFlag) {

						List<BerTlv> tlvs = BerTlv.parseList(response.getData(), true);
						byte[] fileMd5 = firstMatch(tlvs, EmvTags.FILE_MD5SUM).getValue();
						// True only when the device's FILE_MD5SUM equals the local digest byte for
						// byte.
						resultFlag = Arrays.equals(fileMd5, md5Sum);
					}
				}

			}
		} catch (FileNotFoundException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.put_file_reading_response_exception.getMessage()));
		} catch (ArrayIndexOutOfBoundsException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.put_file_reading_response_exception.getMessage()));
		} catch (IllegalArgumentException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.put_file_reading_response_exception.getMessage()));
		} catch (NullPointerException e1) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.put_file_reading_response_exception.getMessage()));
		} catch (IOException e1) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.put_file_reading_response_exception.getMessage()));
		} catch (TimeoutException e1) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.put_file_reading_response_exception.getMessage()));
		} catch (Exception e1) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.put_file_reading_response_exception.getMessage()));
		}

		return resultFlag;
	}

	/**
	 * Builds a string of the given number of zeros.
	 * 
	 * @param length
	 * @return
	 */
	private String formZeroString(int length) {
		String zeroString = "";
		// A length of zero or less gives "", so a hex string already six digits or longer is used
		// unchanged. For example, 6 - 4 = 2 gives "00".
		for (int i = 0; i < length; i++) {
			zeroString = zeroString + "0";
		}
		return zeroString;
	}

	/**
	 * 
	 * @param fileData
	 * @return MD5 digest of the data, or null if MD5 is unavailable
	 */
	private byte[] getMD5Sum(byte[] fileData) {

		try {
			// MD5 is one of the digests every Java platform must provide, so the null return is
			// not expected in practice.
			MessageDigest md = MessageDigest.getInstance("MD5");

			md.update(fileData);

			return md.digest();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Initialise the P2PE module
	 * 
	 * @return true if the response was read
	 */
	public boolean C_p2peInitialize() {

		try {
			// Returns true once any reply is read, whatever its status.
			getOutputStream().write(MiuraCommands.P2PE_INITIALISE().getData());
			logRequest();
			getResponseWithDefaultTimeout();
			return true;
		} catch (ArrayIndexOutOfBoundsException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.p2pe_initialize_reading_response_exception.getMessage()));
		} catch (IllegalArgumentException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.p2pe_initialize_reading_response_exception.getMessage()));
		} catch (NullPointerException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.p2pe_initialize_reading_response_exception.getMessage()));
		} catch (IOException e1) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.p2pe_initialize_reading_response_exception.getMessage()));
		} catch (TimeoutException e1) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.p2pe_initialize_reading_response_exception.getMessage()));
		} catch (Exception e1) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.p2pe_initialize_reading_response_exception.getMessage()));
		}
		return false;

	}

	/**
	 * Performing the key injection steps
	 * 
	 * @return false for the known injection errors, true otherwise
	 */
	public boolean C_p2peInject() {
		try {
			getOutputStream().write(MiuraCommands.P2PE_INJECT().getData());

			logRequest();

			PEDResponse response = getResponseWithDefaultTimeout();

			// Status 9000, and any status outside 9FE0 to 9FE6, returns true. Each listed code
			// sets its own message and returns false.
			if (validateSw1Sw2(response.getSw1(), response.getSw2())) {
				return true;
			} else if (validateSw1Sw2(response.getSw1(), response.getSw2(), 0x9f, 0xe0)) {

				this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.p2pe_inject_HSM_files_missing.getMessage()));
				return false;

			} else if (validateSw1Sw2(response.getSw1(), response.getSw2(), 0x9f, 0xe1)) {

				this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.p2pe_inject_failed_to_validate_HSM_crt.getMessage()));
				return false;

			} else if (validateSw1Sw2(response.getSw1(), response.getSw2(), 0x9f, 0xe2)) {

				this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.p2pe_inject_failed_to_load_RSA_key.getMessage()));
				return false;

			} else if (validateSw1Sw2(response.getSw1(), response.getSw2(), 0x9f, 0xe3)) {

				this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.p2pe_inject_failed_to_validate_transport_key.getMessage()));
				return false;

			} else if (validateSw1Sw2(response.getSw1(), response.getSw2(), 0x9f, 0xe4)) {

				this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.p2pe_inject_failed_to_install_DUKPT_key.getMessage()));
				return false;

			} else if (validateSw1Sw2(response.getSw1(), response.getSw2(), 0x9f, 0xe5)) {

				this.setMessage(
						new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.p2pe_inject_failed_to_install_DUKPT_initial_key_serial_number.getMessage()));
				return false;

			} else if (validateSw1Sw2(response.getSw1(), response.getSw2(), 0x9f, 0xe6)) {

				this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.p2pe_inject_internal_error.getMessage()));
				return false;

			}

			return true;

		} catch (ArrayIndexOutOfBoundsException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.p2peInject.getMessage()));
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.p2peInject.getMessage()));
			e.printStackTrace();
		} catch (NullPointerException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.p2peInject.getMessage()));
			e.printStackTrace();
		} catch (IOException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.p2peInject.getMessage()));
			e.printStackTrace();
		} catch (TimeoutException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.p2peInject.getMessage()));
			e.printStackTrace();
		} catch (Exception e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.p2peInject.getMessage()));
			e.printStackTrace();
		}

		return false;

	}

	/**
	 * Retrieve the contents of a file in chunks
	 * 
	 * @param fileName
	 *            File name - Must select a filename
	 * @param fileExt
	 *            File Extension - Must select a file extension
	 * @return the file contents read so far, or null on failure
	 */
	public byte[] getFile(String fileName, String fileExt) {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		try {
			// P1 is 0x00 here, where putFile uses 0x01. The selection reply carries the file size
			// in its FCI template.
			getOutputStream().write(MiuraCommands.SELECT_FILE((byte) 0x00, (byte) 0x00, (fileName + fileExt).getBytes()).getData());

			logRequest();

			PEDResponse response = getResponseWithDefaultTimeout();
			if (validateSw1Sw2(response.getSw1(), response.getSw2())) {

				// parse the received payload
				List<BerTlv> tlvs = BerTlv.parseList(response.getData(), true);

				// The size is the value of the first RESPONSE_MESSAGE_TEMPLATE_FORMAT_1 inside
				// FCI_TEMPLATE, read as hex digits. For example, bytes 00 00 02 58 give
				// "00000258", which is 600.
				List<BerTlv> efList = findTlvs(tlvs, new Tag[] { EmvTags.FCI_TEMPLATE,
						EmvTags.RESPONSE_MESSAGE_TEMPLATE_FORMAT_1 });
				byte[] fileDataLen = efList.get(0).getValue();

				final int filesize = Integer.parseInt(ISOUtil.hexString(fileDataLen),
						16);

				// A size of zero returns null with its own message, before any read.
				if (filesize == 0) {
					this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.get_file_file_size_exception.getMessage()));
					return null;
				}

				int ioffset = 0;
				// Each read asks for at most 0xfc, that is 252, bytes. For example, 600 bytes are
				// read as 252 at offset 0, 252 at 252 and 96 at 504. The offset moves by the bytes
				// actually returned, so a short reply is followed by a further read.
				int ibytestoread = 0xfc;

				while (ioffset < filesize) {
					if (filesize - ioffset < ibytestoread)
						ibytestoread = filesize - ioffset;

					getOutputStream().write(MiuraCommands.READ_BINARY(ioffset, ibytestoread).getData());

					final PEDResponse readBinResp = getResponseWithDefaultTimeout();
					if (validateSw1Sw2(readBinResp.getSw1(), readBinResp.getSw2())) {
						baos.write(readBinResp.getData());
						ioffset += readBinResp.getData().length;
					} else {
						// A failed read records getFile but still returns the bytes read so far,
						// not null.
						this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.getFile.getMessage()));
						break;
					}

				}
				return baos.toByteArray();
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.getFile.getMessage()));
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.getFile.getMessage()));
			e.printStackTrace();
		} catch (NullPointerException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.getFile.getMessage()));
			e.printStackTrace();
		} catch (IOException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.getFile.getMessage()));
			e.printStackTrace();
		} catch (TimeoutException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.getFile.getMessage()));
			e.printStackTrace();
		} catch (Exception e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.getFile.getMessage()));
			e.printStackTrace();
		} finally {
			try {
				// Closing the ByteArrayOutputStream has no effect, so the returned array is
				// unaffected.
				baos.close();
			} catch (IOException e) {
				this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.getFile.getMessage()));
				e.printStackTrace();
			}
		}

		// Also reached when the selection status is not 9000, in which case no message is set.
		return null;
	}

	/**
	 * Percentage of part in total.
	 */
	public static long getPercent(long part, long total) {
		// Integer arithmetic truncates: getPercent(25, 200) is 2500 / 200 = 12. A total of 0
		// throws ArithmeticException.
		return ((part * 100) / total);
	}

	/**
	 * Transfer rate in KB per second.
	 */
	public static long getKBs(long numBytes, long diffSecs) {
		// Divides by the seconds, then by 1024, truncating each time. For example, 1048576 bytes
		// over 4 seconds give 262144 / 1024 = 256. Zero seconds throws ArithmeticException.
		return ((numBytes / diffSecs / 1024));
	}

	/**
	 * Append the request logs recorded by MiuraCommands
	 */
	private void logRequest() {

		// Copies every entry MiuraCommands.logs holds at the time of the call. It is called right
		// after each command write, so the request entry lands before the reply's entry.
		logs.addAll(MiuraCommands.logs);
	}

	/**
	 * Get system date
	 */
	public void getDate() {

		try {
			getOutputStream().write(MiuraCommands.GET_SYSTEM_CLOCK().getData());
			logRequest();
			PEDResponse response = getResponseWithDefaultTimeout();

			if (validateSw1Sw2(response.getSw1(), response.getSw2())) {
				List<BerTlv> tlvs = BerTlv.parseList(response.getData(), true);

				// The date and time values are joined as hex digits and parsed as yyMMddHHmmss, so
				// together they must give twelve digits. A parse failure throws ParseException,
				// which the general handler records.
				String dateTime = ISOUtil.hexString(firstMatch(tlvs, EmvTags.TRANSACTION_DATE)
						.getValue())
						+ ISOUtil.hexString(firstMatch(tlvs,
								EmvTags.TRANSACTION_TIME).getValue());

				terminalInfo.setDateTime(ResponseManager.dateTimeFormat.parse(dateTime));

			} else {
				// construct error message
				this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.getDate.getMessage()));
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.getDate.getMessage()));
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.getDate.getMessage()));
			e.printStackTrace();
		} catch (NullPointerException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.getDate.getMessage()));
			e.printStackTrace();
		} catch (IOException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.getDate.getMessage()));
			e.printStackTrace();
		} catch (TLVParseException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.getDate.getMessage()));
			e.printStackTrace();
		} catch (NoTlvsFoundException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.getDate.getMessage()));
			e.printStackTrace();
		} catch (Exception e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.getDate.getMessage()));
			e.printStackTrace();
		}

	}

	/**
	 * Set system date
	 * 
	 * @param date
	 * @param time
	 * @return success : 90 00 message :
	 * 
	 *         all else - error
	 */
	public boolean setDate(String date, String time) {
		try {
			List<BerTlv> dateTimeData = new ArrayList<BerTlv>();

			// The date and time strings are passed unchanged to BerTlv.newInstance and sent inside
			// one COMMAND_DATA. Only status 9000 returns true.
			dateTimeData.add(BerTlv.newInstance(EmvTags.TRANSACTION_DATE, date));

			dateTimeData.add(BerTlv.newInstance(EmvTags.TRANSACTION_TIME, time));

			BerTlv dateTimeTlv = BerTlv.newInstance(EmvTags.COMMAND_DATA, dateTimeData);

			getOutputStream().write(MiuraCommands.SYSTEM_CLOCK(dateTimeTlv.toBinary()).getData());

			logRequest();

			PEDResponse response = getResponseWithDefaultTimeout();

			if (validateSw1Sw2(response.getSw1(), response.getSw2())) {
				return true;
			} else {
				// construct error message
				this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.setDate.getMessage()));
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.setDate.getMessage()));
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.setDate.getMessage()));
			e.printStackTrace();
		} catch (NullPointerException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.setDate.getMessage()));
			e.printStackTrace();
		} catch (IOException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.setDate.getMessage()));
			e.printStackTrace();
		} catch (Exception e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.setDate.getMessage()));
			e.printStackTrace();
		}

		return false;

	}

	/**
	 * @param tip
	 */
	private boolean validateTip(String tip) {

		// For example, "12", "12.5" and "12.50" pass, while "12.345", ".5" and "" fail. A null tip
		// throws NullPointerException.
		String regex = "^[0-9]+(\\.[0-9]{1,2})?$";

		return tip.matches(regex);
	}

	/**
	 * Delete system log on MPI
	 * 
	 * @return true if the response was read
	 */
	public boolean removeSystemLog() {
		try {

			// Returns true as soon as a reply is read, whatever its status. startTransaction
			// therefore stops here only on a read failure.
			getOutputStream().write(MiuraCommands.SYSTEM_LOG((byte) 0x00, (byte) 0x01).getData());

			logRequest();

			getResponseWithDefaultTimeout();
			return true;
		} catch (ArrayIndexOutOfBoundsException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.remove_log.getMessage()));
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.remove_log.getMessage()));
			e.printStackTrace();
		} catch (NullPointerException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.remove_log.getMessage()));
			e.printStackTrace();
		} catch (IOException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.remove_log.getMessage()));
			e.printStackTrace();
		} catch (TimeoutException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.remove_log.getMessage()));
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Get the system logs
	 * 
	 * @return the log file contents, or null on failure
	 */
	public byte[] getSystemLog() {

		try {

			// The reply to the system-log command is read and dropped. The log is then fetched as
			// the file mpi.log through getFile, whose failures return null with their own message.
			getOutputStream().write(MiuraCommands.SYSTEM_LOG((byte) 0x00, (byte) 0x00).getData());

			logRequest();

			getResponseWithDefaultTimeout();

			return getFile("mpi", ".log");
		} catch (ArrayIndexOutOfBoundsException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.get_system_log.getMessage()));
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.get_system_log.getMessage()));
			e.printStackTrace();
		} catch (NullPointerException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.get_system_log.getMessage()));
			e.printStackTrace();
		} catch (IOException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.get_system_log.getMessage()));
			e.printStackTrace();
		} catch (TimeoutException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.get_system_log.getMessage()));
			e.printStackTrace();
		}

		return null;

	}

	/**
	 * @param track2
	 * @return the service code, or null if the track does not match
	 */
	private String parseServiceCode(byte[] track2) {

		// The track bytes are decoded in the platform default charset and the whole string must
		// match TRACK2_REGEX. For example, ";1234****5678=0000201000?" gives 201.
		String track2Str = new String(track2);

		try {
			Pattern track2Pattern = Pattern.compile(ResponseManager.TRACK2_REGEX);

			Matcher track2Matcher = track2Pattern.matcher(track2Str);

			if (!track2Matcher.matches()) {
				return null;
			}

			// group 3: pan, group 6: yymm, group 7: service code
			String serviceCode = track2Matcher.group(7);
			return serviceCode;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Abort any running transaction.
	 */
	public void abortTransaction() {
		try {

			// Sends the abort and then the notice, reading each reply in turn, and holds for two
			// seconds at the end.
			getOutputStream().write(MiuraCommands.ABORT_TRANSACTION().getData());

			logRequest();

			getResponseWithDefaultTimeout();

			getOutputStream().write(MiuraCommands.createDisplayText("Transaction Aborted.".getBytes())
					.getData());

			getResponseWithDefaultTimeout();

			Thread.sleep(2000);

		} catch (ArrayIndexOutOfBoundsException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.abort_transaction.getMessage()));
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.abort_transaction.getMessage()));
			e.printStackTrace();
		} catch (NullPointerException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.abort_transaction.getMessage()));
			e.printStackTrace();
		} catch (TimeoutException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.abort_transaction.getMessage()));
			e.printStackTrace();
		} catch (InterruptedException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.abort_transaction.getMessage()));
			e.printStackTrace();
		} catch (IOException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.abort_transaction.getMessage()));
			e.printStackTrace();
		}

	}

	/**
	 * asks the cardholder for the tip amount
	 */
	public void tipTransaction() {

		try {

			List<BerTlv> tipData = new ArrayList<BerTlv>();

			byte[] prompt = new byte[6];

			prompt[3] = 0x2D; // hyphen

			tipData.add(BerTlv.newInstance(EmvTags.SECURE_PROMPT, prompt));

			tipData.add(BerTlv.newInstance(EmvTags.NUMBER_FORMAT, new byte[] { 0x06, 0x02 }));

			BerTlv tipTlv = BerTlv.newInstance(EmvTags.COMMAND_DATA, tipData);

			byte[] tipBytedata = tipTlv.toBinary();

			// The cardholder's entry returns as NUMERIC_DATA. It is read as a String and stored
			// only if validateTip accepts it, otherwise tip_validaiton_exception is recorded.
			getOutputStream().write(MiuraCommands.GET_NUMERIC_DATA(tipBytedata).getData());

			logRequest();

			PEDResponse response = getResponseWithDefaultTimeout();

			if (validateSw1Sw2(response.getSw1(), response.getSw2())) {

				List<BerTlv> tipTlvs = BerTlv.parseList(response.getData(), true);

				String tipAmount = new String(firstMatch(tipTlvs, EmvTags.NUMERIC_DATA).getValue());

				if (!validateTip(tipAmount)) {

					this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.tip_validaiton_exception.getMessage()));

				} else {
					hostRequest.setTipAmount(tipAmount);
				}

			} else if (validateSw1Sw2(response.getSw1(), response.getSw2(), 0x9F, 0x41)) {
				// A 9F41 status is recorded as a Success message carrying the user-cancelled text,
				// not as an Error, and no tip is stored.
				this.setMessage(new Success(ErrorsEnum.chip_transaction_user_cancelled.getMessage()));
			} else {
				this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.tip_transaction.getMessage()));
			}

		} catch (ArrayIndexOutOfBoundsException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.tip_transaction.getMessage()));
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.tip_transaction.getMessage()));
			e.printStackTrace();
		} catch (NullPointerException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.tip_transaction.getMessage()));
			e.printStackTrace();
		} catch (IOException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.tip_transaction.getMessage()));
			e.printStackTrace();
		} catch (TimeoutException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.tip_transaction.getMessage()));
			e.printStackTrace();

		} catch (TLVParseException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.tip_transaction.getMessage()));
			e.printStackTrace();
		} catch (NoTlvsFoundException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.tip_transaction.getMessage()));
			e.printStackTrace();
		} catch (Exception e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.tip_transaction.getMessage()));
			e.printStackTrace();
		}
	}

	/**
	 * Disconnect from the device
	 */
	public void disconnect() {
		try {

			// Sends the command, reads its reply and holds for two seconds. Failures are recorded
			// as show_text.
			getOutputStream().write(MiuraCommands.DISCONNECT().getData());

			logRequest();

			getResponseWithDefaultTimeout();

			Thread.sleep(2000);

		} catch (ArrayIndexOutOfBoundsException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.show_text.getMessage()));
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.show_text.getMessage()));
			e.printStackTrace();
		} catch (NullPointerException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.show_text.getMessage()));
			e.printStackTrace();
		} catch (IOException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.show_text.getMessage()));
			e.printStackTrace();
		} catch (TimeoutException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.show_text.getMessage()));
			e.printStackTrace();
		} catch (InterruptedException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.show_text.getMessage()));
			e.printStackTrace();
		}
	}

	public Map<String, String> getConfiguration() {

		Map<String, String> list = new HashMap<String, String>();

		try {

			getOutputStream().write(MiuraCommands.GET_CONFIGURATION().getData());

			logRequest();

			PEDResponse response = getResponseWithDefaultTimeout();

			if (validateSw1Sw2(response.getSw1(), response.getSw2())) {

				int i;

				List<BerTlv> tlvs = BerTlv.parseList(response.getData(), true);

				if (!tlvs.isEmpty()) {

					BerTlv constructedTag = tlvs.get(0);

					if (constructedTag.getTag().getHexString().equals(EmvTags.RESPONSE_DATA.getHexString())) {

						// Each child of the first RESPONSE_DATA becomes one entry, with IDENTIFIER
						// as the key and VERSION as the value. A repeated identifier overwrites
						// the earlier entry.
						for (i = 0; i < constructedTag.getChildren().size(); i++) {

							BerTlv tag = constructedTag.getChildren().get(i);

							// The values go to hex and back to bytes, then become Strings in the
							// platform default charset.
							list.put(
									new String(ISOUtil.hex2byte(BerTlv.findTlv(tag.getChildren(), EmvTags.IDENTIFIER)
											.getValueAsHexString())),
									new String(ISOUtil.hex2byte(BerTlv.findTlv(tag.getChildren(), EmvTags.VERSION)
											.getValueAsHexString())));
						}

						return list;
					}
				}
			} else {
				this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.getConfiguration.getMessage()));
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.getConfiguration.getMessage()));
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.getConfiguration.getMessage()));
			e.printStackTrace();
		} catch (NullPointerException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.getConfiguration.getMessage()));
			e.printStackTrace();
		} catch (IOException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.getConfiguration.getMessage()));
			e.printStackTrace();
		} catch (TLVParseException e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.getConfiguration.getMessage()));
			e.printStackTrace();
		} catch (Exception e) {
			this.setMessage(new com.raltevan.sdk.miura.messages.Error(ErrorsEnum.getConfiguration.getMessage()));
			e.printStackTrace();
		}

		// The map is empty when the status is not 9000 or the first TLV is not RESPONSE_DATA; in
		// the second case no message is set. An exception partway through returns the entries
		// added so far.
		return list;
	}
}
