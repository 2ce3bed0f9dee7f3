/*
 * Drives a card reader over a pair of byte streams. Most operations write a command built by
 * CommandBuilder to the output stream, then read the reader's framed reply, check its two trailing
 * status bytes and pull values out of its TLV data. startTransaction is the entry point for a
 * payment: it runs the device checks, waits for a chip or a swipe, and then either runs the chip
 * flow or keeps the swipe data for C_SwipeTransaction. Results collect in the shared HostRequest
 * and TerminalInfo objects, and most failures are caught and stored in the message field instead
 * of being thrown. Replies are read in arrival order from one input stream, so a reply one step
 * leaves unread would be taken as the answer to the next step.
 */
package com.raltevan.sdk.miura.response;

import com.raltevan.sdk.miura.emv.tlv.ConstructedTlv;
import com.raltevan.sdk.miura.emv.tlv.ISOUtil;
import com.raltevan.sdk.miura.emv.tlv.Tag;
import com.raltevan.sdk.miura.emv.tlv.Tlv;
import com.raltevan.sdk.miura.errorHandling.ErrorsEnum;
import com.raltevan.sdk.miura.errorHandling.NoTlvsFoundException;
import com.raltevan.sdk.miura.errorHandling.TLVParseException;
import com.raltevan.sdk.miura.errorHandling.TimeoutException;
import com.raltevan.sdk.miura.logging.LogEntry;
import com.raltevan.sdk.miura.logging.LogsEnum;
import com.raltevan.sdk.miura.messages.Message;
import com.raltevan.sdk.miura.messages.Type00Message;
import com.raltevan.sdk.miura.messages.Type11Message;
import com.raltevan.sdk.miura.request.HostRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.CommandBuilder;
import unnamed.TlvTags;

/**
 * Holds the state of one reader session and one transaction: the streams, the amount, the mode
 * flags, the gathered HostRequest and TerminalInfo, the stored swipe TLVs and the last error
 * message. Methods share these fields, so the order in which a caller invokes them matters. For
 * example, getDate must fill the terminal date before C_ChipTransaction builds its command, and
 * startTransaction must fill the swipe data before C_SwipeTransaction reads it.
 */
public class ResponseManager {

    /**
     * Every reply is read one byte at a time from this stream through read(). No method here
     * closes it or the output stream.
     */
    private final InputStream inputStream;
    private final OutputStream outputStream;
    /**
     * Must be 12 letters or digits for validateAmount to pass. C_ChipTransaction and
     * C_SwipeTransaction hex-decode it into the amount tag, so "000000001000" becomes the six
     * bytes 00 00 00 00 10 00. It stays null when the two-argument constructor is used.
     */
    private String amount;
    /**
     * Receives the command logs copied by logRequest after each write and one hex dump per reply
     * from logResponse, in the order the traffic happened.
     */
    private final List<LogEntry> logs = new ArrayList<LogEntry>();

    /**
     * Shared by all instances. C_ChipTransaction formats the terminal date as six digits and packs
     * them two digits per byte, giving three bytes.
     */
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMdd");
    public static SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss");
    /**
     * getDate parses the reader clock with this pattern, reading the DATE and TIME hex text joined
     * into one 12-digit string.
     */
    public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyMMddHHmmss");
    /**
     * Filled by C_waitForCardStatus when a magnetic swipe is seen, then read by startTransaction
     * and C_SwipeTransaction. It is only ever appended to, and firstMatch looks only at its first
     * element, so TLVs stored by a later wait are never looked at.
     */
    private final List<Tlv> swipeCardResponse = new ArrayList<Tlv>();

    private final HostRequest hostRequest = new HostRequest();
    private final TerminalInfo terminalInfo = new TerminalInfo();
    /**
     * Group 7 is the three digits that follow the '=' and the four digits after it. It needs a
     * leading ';', up to 19 digits or '*' characters, and a '?' after the trailing word
     * characters. parseServiceCode returns this group.
     */
    public static final String TRACK2_REGEX = "(^(;)(([0-9*]){0,19})(\\=)(\\d{4})(\\d{3})(\\w*)\\?.*$)";
    /**
     * When true, the prompt asks for the magnetic stripe, chip events no longer end the wait with
     * a chip result, and a swipe of a chip-flagged card is accepted as a fallback transaction.
     */
    private boolean fallback;
    /**
     * Set when the reader reports a smartcard byte of 1 or 2, or when the chip flow gets status 9F
     * 28. After the chip flow, startTransaction aborts and shows "CHIP Not Accepted." when this
     * flag is set.
     */
    private boolean chipTransactionUnsupportedFallbackAllowed;

    /**
     * Set by the cashback check in C_ChipTransaction when the application usage control allows
     * cashback. Callers read it through the getter to decide how to continue.
     */
    private boolean cashbackContinueFlag;

    /**
     * Holds the most recent error. Each failure overwrites it, so after a chain of calls only the
     * last failure's message is left.
     */
    private Message message;

    /**
     * Three-digit code taken from the swiped masked track by parseServiceCode. startTransaction
     * reads its first digit to decide whether the card must be inserted instead.
     */
    private String serviceCode;
    /**
     * When true, the chip and swipe flows call tipTransaction before showing "Request
     * Processing..".
     */
    private boolean tipFlag;

    /**
     * Makes C_ChipTransaction add the cashback indicator to the command and skip the cashback
     * country and usage check when the card sends its cashback-check template.
     */
    private boolean cashAtPOSFlag;

    public Message getMessage() {
        return message;
    }

    public void setMessage(Message message) {
        this.message = message;
    }

    public boolean isCashbackContinueFlag() {
        return cashbackContinueFlag;
    }

    public void setCashbackContinueFlag(boolean cashbackContinueFlag) {
        this.cashbackContinueFlag = cashbackContinueFlag;
    }

    public boolean isChipTransactionUnsupportedFallbackAllowed() {
        return chipTransactionUnsupportedFallbackAllowed;
    }

    public void setChipTransactionUnsupportedFallbackAllowed(boolean chipTransactionUnsupportedFallbackAllowed) {
        this.chipTransactionUnsupportedFallbackAllowed = chipTransactionUnsupportedFallbackAllowed;
    }

    /**
     * Returns the live list, not a copy, so the caller sees entries added later and any change it
     * makes reaches this object.
     */
    public List<LogEntry> getLogs() {
        return logs;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    public HostRequest getHostRequest() {
        return hostRequest;
    }

    public TerminalInfo getTerminalInfo() {
        return terminalInfo;
    }

    /**
     * Leaves amount null, which makes startTransaction fail at validateAmount. This form suits the
     * device-only calls such as file transfer, clock and configuration.
     */
    public ResponseManager(InputStream inputStream, OutputStream outputStream) {
        this.inputStream = inputStream;
        this.outputStream = outputStream;
    }

    public ResponseManager(InputStream inputStream, OutputStream outputStream, String amount) {
        this.inputStream = inputStream;
        this.outputStream = outputStream;
        this.amount = amount;
    }

    /**
     * Chains to the amount constructor, so the streams and the amount are set before the fallback
     * flag.
     */
    public ResponseManager(InputStream inputStream, OutputStream outputStream, String amount, boolean fallback) {
        this(inputStream, outputStream, amount);
        this.fallback = fallback;
    }

    public ResponseManager(InputStream inputStream, OutputStream outputStream, String amount, boolean fallback, boolean tipFlag) {
        this(inputStream, outputStream, amount);
        this.fallback = fallback;
        this.tipFlag = tipFlag;

    }

    /**
     * The cashback amount goes straight into hostRequest, where C_ChipTransaction checks it to
     * decide whether to add the cashback indicator tag.
     */
    public ResponseManager(InputStream inputStream, OutputStream outputStream, String amount, boolean fallback, String cashbackAmount) {
        this(inputStream, outputStream, amount);
        this.fallback = fallback;
        hostRequest.setCashbackAmount(cashbackAmount);
    }

    /**
     * The only constructor that can set cashAtPOSFlag. Every other one leaves it false.
     */
    public ResponseManager(InputStream inputStream, OutputStream outputStream, String amount, boolean fallback, boolean tipFlag, boolean cashAtPOSFlag) {
        this(inputStream, outputStream, amount);
        this.fallback = fallback;
        this.tipFlag = tipFlag;
        this.cashAtPOSFlag = cashAtPOSFlag;
    }

    /**
     * Runs a whole card-read session. The result is returned only through hostRequest, the flags
     * and message: the method itself returns nothing and catches its own failures.
     */
    public void startTransaction() {
        try {
            // Short-circuit order matters: the log is cleared, then the battery, the reset (which
            // also fills terminalInfo) and the P2PE state are checked, and the amount is checked
            // last. The first check that fails stops the chain. C_getp2peStatus gives 2 only when
            // bit 0 of its status byte is clear and bit 1 is set; for a status byte of 0 or 1 it
            // only logs, so this return leaves message unchanged. A null amount throws
            // NullPointerException inside validateAmount, and the catch below reports card_status.
            if (!removeSystemLog() || !C_batteryStatus()
                    || !C_resetDevice() || C_getp2peStatus() < 2 || !validateAmount(amount)) {
                return;
            }
            // Copied into hostRequest only after validation, so a rejected amount never reaches
            // the request.
            hostRequest.setAmount(amount);

            byte[] statusArr = null;
            // Parameter 1 asks for the current card status once. A null or empty result means
            // C_getCardStatus already failed, and the else branch reports card_status.
            if ((statusArr = C_getCardStatus((byte) 1)) != null && statusArr.length > 0) {
                int status = 0;

                if (statusArr[0] == 3) {
                    // Both branches show the same prompt for the same fallback value. The wait
                    // returns 1 for a chip, 2 for a swipe, 3 for a smartcard byte of 1 or 2, and 0
                    // after an escape key or a failure.
                    if (!fallback) {
                        status = C_waitForCardStatus((byte) 3, (byte) 7,
                                (byte) 29, "Insert Card / Swipe Card");
                    } else {
                        status = C_waitForCardStatus((byte) 3, (byte) 7,
                                (byte) 29, "Fallback Allowed.Please use mag stripe");
                    }
                } else {
                    if (!fallback) {
                        status = C_waitForCardStatus((byte) 3, (byte) 7,
                                (byte) 29, "Insert Card / Swipe Card");
                    } else {
                        status = C_waitForCardStatus((byte) 3, (byte) 7,
                                (byte) 29, "Fallback Allowed.Please use mag stripe");
                    }
                }

                // A chip result is only acted on outside fallback. A status of 1 with fallback set
                // cannot come back from C_waitForCardStatus, because it returns for chip events
                // only when fallback is false.
                if (status == 1 && !fallback) { // EMV chip transaction.
                    hostRequest.setEMVTransaction(true);
                    // Each display command has its own reply. Reading it here keeps that
                    // acknowledgement from being taken as the first reply of the chip transaction.
                    getOutputStream().write(CommandBuilder.displayText("Processing.....".getBytes()).toByteArray());
                    getResponseWithDefaultTimeout();
                    this.C_ChipTransaction();
                    // C_ChipTransaction sets this flag on status 9F 28, so the session is aborted
                    // and the customer is told the chip was refused.
                    if (isChipTransactionUnsupportedFallbackAllowed()) {
                        getOutputStream().write(CommandBuilder.abortTransaction().toByteArray());
                        getResponseWithDefaultTimeout();
                        getOutputStream().write(CommandBuilder.displayText("CHIP Not Accepted.".getBytes()).toByteArray());
                        getResponseWithDefaultTimeout();
                    }

                } else if (status == 2) {
                    try {
                        // The swipe TLVs were stored by C_waitForCardStatus. The masked track is
                        // kept as hex text and decoded back to its bytes so parseServiceCode can
                        // match it as track characters.
                        Tlv maskedTrackTlv = ResponseManager.firstMatch(swipeCardResponse, TlvTags.MASKED_TRACK2);
                        hostRequest.setMaskedTrack(ISOUtil.hexString(maskedTrackTlv.getValue()));
                        serviceCode = this.parseServiceCode(ISOUtil.hex2byte(hostRequest.getMaskedTrack()));
                        // The regex group is always three digits when it matches, so in practice
                        // this catches the null returned for a track that does not match
                        // TRACK2_REGEX.
                        if (serviceCode == null || serviceCode.length() != 3) {
                            setMessage(new Type11Message(
                                    ErrorsEnum.swipe_transaction_rejected_due_to_invalid_data.getMessage()));
                            return;
                        } else {
                            String chipCardFlag = serviceCode.substring(0, 1);
                            // A first digit of 2 or 6 is treated as a chip card. Outside fallback,
                            // such a swipe is refused so the customer inserts the card instead.
                            if (chipCardFlag.equals("2") || chipCardFlag.equals("6")) {
                                if (fallback) {
                                    // In fallback a chip-flagged swipe goes ahead, and is marked
                                    // in hostRequest with the text flag "true".
                                    hostRequest.setSwipeTransaction(true);
                                    getOutputStream().write(CommandBuilder.displayText("Processing.....".getBytes()).toByteArray());
                                    getResponseWithDefaultTimeout();
                                    hostRequest.setIsFallbackTransaction("true");

                                } else {
                                    // The abort reply is read before the message is shown. The
                                    // two-second sleep keeps the text on screen before its
                                    // acknowledgement is read and the swipe is rejected.
                                    getOutputStream().write(CommandBuilder.abortTransaction().toByteArray());
                                    getResponseWithDefaultTimeout();
                                    getOutputStream().write(CommandBuilder
                                            .displayText("Its a chip card.Please insert ".getBytes()).toByteArray());
                                    try {
                                        Thread.sleep(2000L);
                                    } catch (InterruptedException e) {
                                    }
                                    getResponseWithDefaultTimeout();
                                    setMessage(
                                            new Type11Message(ErrorsEnum.swipe_transaction_rejected_due_to_service_code
                                                    .getMessage()));
                                    return;
                                }
                            } else {
                                // A card without a chip flag goes ahead as a plain swipe, whatever
                                // the fallback setting.
                                hostRequest.setSwipeTransaction(true);
                                getOutputStream().write(CommandBuilder.displayText("Processing.....".getBytes()).toByteArray());
                                getResponseWithDefaultTimeout();
                            }
                        }
                    } catch (NoTlvsFoundException e) {
                        // A swipe TLV list with no usable first element ends up here. Only the
                        // stack trace is printed: no message is set and hostRequest keeps only the
                        // fields set so far.
                        e.printStackTrace();
                    }
                } else if (status == 3) {
                    // Smartcard byte 1 or 2 from the wait. Nothing else is done here, so the
                    // caller decides from the flag whether to offer the stripe.
                    this.chipTransactionUnsupportedFallbackAllowed = true;
                }
            } else {
                setMessage(new Type11Message(ErrorsEnum.card_status.getMessage()));
                return;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // Every failure type in this method, including a short reply array from the framing
            // code, is reported with the same card_status message.
            setMessage(new Type11Message(ErrorsEnum.card_status.getMessage()));
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            setMessage(new Type11Message(ErrorsEnum.card_status.getMessage()));
            e.printStackTrace();
        } catch (NullPointerException e) {
            setMessage(new Type11Message(ErrorsEnum.card_status.getMessage()));
            e.printStackTrace();
        } catch (IOException e) {
            setMessage(new Type11Message(ErrorsEnum.card_status.getMessage()));
            e.printStackTrace();
        } catch (TimeoutException e) {
            setMessage(new Type11Message(ErrorsEnum.card_status.getMessage()));
            e.printStackTrace();
        }
    }

    /**
     * Sends nothing. It reads the next reply, which the reader is expected to send by itself, and
     * logs the value of the first TLV in it. It returns true only for status 90 00 with data that
     * parses.
     */
    public boolean C_readPowerON() {
        try {
            PEDResponse response = this.getResponseWithDefaultTimeout();
            if (validateSw1Sw2(response.getSw1(), response.getSw2())) {
                // Only the first parsed TLV is used. Reply data that parses to an empty list makes
                // get(0) throw, and the catch-all below handles it.
                Tlv tlv = (Tlv) Tlv.parseBuffer(ByteBuffer.wrap(response.getData()), true).get(0);
                logs.add(new LogEntry(LogsEnum.read_power_on_tag,
                        " value is : " + ISOUtil.hexString(tlv.getValue())));
                return true;
            } else {
                setMessage(new Type11Message(ErrorsEnum.read_power_on.getMessage()));
            }
        } catch (IllegalArgumentException e) {
            setMessage(new Type11Message(ErrorsEnum.read_power_on.getMessage()));
            e.printStackTrace();
        } catch (NullPointerException e) {
            setMessage(new Type11Message(ErrorsEnum.read_power_on.getMessage()));
            e.printStackTrace();
        } catch (IOException e) {
            setMessage(new Type11Message(ErrorsEnum.read_power_on.getMessage()));
            e.printStackTrace();
        } catch (com.raltevan.sdk.miura.errorHandling.TimeoutException e) {
            setMessage(new Type11Message(ErrorsEnum.read_power_on.getMessage()));
            e.printStackTrace();
        } catch (TLVParseException e) {
            setMessage(new Type11Message(ErrorsEnum.read_power_on.getMessage()));
            e.printStackTrace();
        } catch (Exception e) {
            setMessage(new Type11Message(ErrorsEnum.read_power_on.getMessage()));
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns true only when the reader answers 90 00 and its first battery byte is above 3. On
     * low battery it shows an abort text and records battery_status_low_batttery before returning
     * false.
     */
    public boolean C_batteryStatus() {
        try {
            this.getOutputStream().write(CommandBuilder.batteryStatus().toByteArray());
            logRequest();
            PEDResponse response = this.getResponseWithDefaultTimeout();
            if (validateSw1Sw2(response.getSw1(), response.getSw2())) {
                List<Tlv> tlvs = Tlv.parseList(response.getData(), true);
                final Tlv tlv = ResponseManager.firstMatch(tlvs, TlvTags.BATTERY_PERCENTAGE);
                // The value byte is widened as a signed byte, so readings from 128 to 255 come out
                // negative. Only 4 to 127 pass the check below: for example 3 fails and 50 passes.
                final int batteryPercentage = Integer.valueOf(tlv.getValue()[0]);
                logs.add(new LogEntry(LogsEnum.battery_status_battery_percentage, String.valueOf(batteryPercentage)));
                if (batteryPercentage > 3) {
                    return true;
                } else {
                    this.getOutputStream()
                            .write(CommandBuilder.displayText("Transaction Aborted.Battery too low.".getBytes()).toByteArray());
                    // Reads the acknowledgement of the display command so it is not left in the
                    // stream for the next command.
                    this.getResponseWithDefaultTimeout();
                    setMessage(new Type11Message(ErrorsEnum.battery_status_low_batttery.getMessage()));
                    return false;
                }
            } else {
                setMessage(new Type11Message(ErrorsEnum.battery_status.getMessage()));
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            setMessage(new Type11Message(ErrorsEnum.battery_status.getMessage()));
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            setMessage(new Type11Message(ErrorsEnum.battery_status.getMessage()));
            e.printStackTrace();
        } catch (NullPointerException e) {
            setMessage(new Type11Message(ErrorsEnum.battery_status.getMessage()));
            e.printStackTrace();
        } catch (IOException e) {
            setMessage(new Type11Message(ErrorsEnum.battery_status.getMessage()));
            e.printStackTrace();
        } catch (TLVParseException e) {
            setMessage(new Type11Message(ErrorsEnum.battery_status.getMessage()));
            e.printStackTrace();
        } catch (NoTlvsFoundException e) {
            setMessage(new Type11Message(ErrorsEnum.battery_status.getMessage()));
            e.printStackTrace();
        } catch (Exception e) {
            setMessage(new Type11Message(ErrorsEnum.battery_status.getMessage()));
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Resets the reader and fills terminalInfo from the reply: the terminal ID and two
     * name/version pairs. It returns true only when all of these are found.
     */
    public boolean C_resetDevice() {
        try {
            this.getOutputStream().write(CommandBuilder.resetDevice().toByteArray());
            logRequest();
            PEDResponse response = this.getResponseWithDefaultTimeout();
            if (validateSw1Sw2(response.getSw1(), response.getSw2())) {
                List<Tlv> tlvs = Tlv.parseList(response.getData(), true);
                // firstMatch searches the children of the first TLV in the reply, so the terminal
                // ID must sit inside that first template.
                final String terminalId = new String(ResponseManager.firstMatch(tlvs, TlvTags.TERMINAL_ID)
                        .getValue());
                terminalInfo.setTerminalId(terminalId);
                // Collects every software-info block under a response template. findTlvs returns
                // null for an empty reply list, and calling isEmpty on that throws
                // NullPointerException, which is caught below.
                List<Tlv> efList = this.findTlvs(tlvs, new Tag[]{TlvTags.RESPONSE_TEMPLATE, TlvTags.SOFTWARE_INFO});
                if (!efList.isEmpty()) {
                    // The first software-info block gives the MPI name and version and the second
                    // gives the OS name and version, so the order of blocks in the reply decides
                    // which is which. With fewer than two blocks, get(1) throws
                    // IndexOutOfBoundsException and the catch-all reports reset_device.
                    terminalInfo.setMpiName(new String(this
                            .findTlvs(efList, new Tag[]{TlvTags.SOFTWARE_INFO, TlvTags.IDENTIFIER})
                            .get(0).getValue()));
                    terminalInfo.setMpiVersion(new String(this
                            .findTlvs(efList, new Tag[]{TlvTags.SOFTWARE_INFO, TlvTags.VERSION})
                            .get(0).getValue()));
                    terminalInfo.setOsName(new String(this
                            .findTlvs(efList, new Tag[]{TlvTags.SOFTWARE_INFO, TlvTags.IDENTIFIER})
                            .get(1).getValue()));
                    terminalInfo.setOsVersion(new String(this
                            .findTlvs(efList, new Tag[]{TlvTags.SOFTWARE_INFO, TlvTags.VERSION})
                            .get(1).getValue()));
                    logs.add(new LogEntry(LogsEnum.terminal_info, terminalInfo.toString()));
                    return true;
                } else {
                    setMessage(new Type11Message(ErrorsEnum.reset_device.getMessage()));
                }
            } else {
                setMessage(new Type11Message(ErrorsEnum.reset_device.getMessage()));
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            setMessage(new Type11Message(ErrorsEnum.reset_device.getMessage()));
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            setMessage(new Type11Message(ErrorsEnum.reset_device.getMessage()));
            e.printStackTrace();
        } catch (NullPointerException e) {
            setMessage(new Type11Message(ErrorsEnum.reset_device.getMessage()));
            e.printStackTrace();
        } catch (IOException e) {
            setMessage(new Type11Message(ErrorsEnum.reset_device.getMessage()));
            e.printStackTrace();
        } catch (NoTlvsFoundException e) {
            setMessage(new Type11Message(ErrorsEnum.reset_device.getMessage()));
            e.printStackTrace();
        } catch (TLVParseException e) {
            setMessage(new Type11Message(ErrorsEnum.reset_device.getMessage()));
            e.printStackTrace();
        } catch (Exception e) {
            setMessage(new Type11Message(ErrorsEnum.reset_device.getMessage()));
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sends the reboot form of the reset and only checks that the reply status is 90 00. Unlike
     * C_resetDevice, it reads no data.
     */
    public boolean C_resetDeviceReboot() {
        try {
            this.getOutputStream().write(CommandBuilder.resetDeviceReboot().toByteArray());
            logRequest();
            PEDResponse response = this.getResponseWithDefaultTimeout();
            if (!validateSw1Sw2(response.getSw1(), response.getSw2())) {
                setMessage(new Type11Message(ErrorsEnum.reset_device_reboot.getMessage()));
                return false;
            } else {
                return true;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            setMessage(new Type11Message(ErrorsEnum.reset_device_reboot.getMessage()));
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            setMessage(new Type11Message(ErrorsEnum.reset_device_reboot.getMessage()));
            e.printStackTrace();
        } catch (NullPointerException e) {
            setMessage(new Type11Message(ErrorsEnum.reset_device_reboot.getMessage()));
            e.printStackTrace();
        } catch (IOException e) {
            setMessage(new Type11Message(ErrorsEnum.reset_device_reboot.getMessage()));
            e.printStackTrace();
        } catch (Exception e) {
            setMessage(new Type11Message(ErrorsEnum.reset_device_reboot.getMessage()));
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reads the P2PE state byte and returns 0, 1 or 2 by testing bits in order. For example 0x00
     * gives 0, 0x03 gives 1 because bit 0 is tested first, and 0x02 gives 2. Any failure also
     * returns 0, so callers can tell a failure from an uninitialised reader only by message.
     */
    public int C_getp2peStatus() {
        try {
            this.getOutputStream().write(CommandBuilder.p2peStatus().toByteArray());
            logRequest();
            final PEDResponse response = this.getResponseWithDefaultTimeout();
            if (validateSw1Sw2(response.getSw1(), response.getSw2())) {
                final List<Tlv> tlvs = Tlv.parseList(response.getData(), true);
                final Tlv tlv = ResponseManager.firstMatch(tlvs, TlvTags.P2PE_STATUS);
                // The mask to 0xFF makes the zero test look at all eight bits, whatever the sign
                // of the byte.
                if ((tlv.getValue()[0] & 0xFF) == 0) {
                    logs.add(new LogEntry(LogsEnum.p2pe_status_uninitialize, null));
                    return 0;
                } else if ((tlv.getValue()[0] & 1) == 1) {
                    logs.add(new LogEntry(LogsEnum.p2pe_status_initialised, null));
                    return 1;
                } else if ((tlv.getValue()[0] & 2) == 2) {
                    logs.add(new LogEntry(LogsEnum.p2pe_status_pin_ready, null));
                    return 2;
                } else {
                    final byte status = tlv.getValue()[0];
                }
            } else if (validateSw1Sw2(response.getSw1(), response.getSw2(),
                    159, 129)) {
                // Status bytes 9F 81 to 9F 85, that is 159 with 129 to 133, each select a specific
                // certificate, key or internal error.
                setMessage(new Type11Message(ErrorsEnum.p2pe_status_root_certificate_error.getMessage()));
            } else if (validateSw1Sw2(response.getSw1(), response.getSw2(),
                    159, 130)) {
                setMessage(new Type11Message(ErrorsEnum.p2pe_status_product_certificate_error.getMessage()));
            } else if (validateSw1Sw2(response.getSw1(), response.getSw2(),
                    159, 131)) {
                setMessage(new Type11Message(ErrorsEnum.p2pe_status_terminal_certificate_error.getMessage()));
            } else if (validateSw1Sw2(response.getSw1(), response.getSw2(),
                    159, 132)) {
                setMessage(new Type11Message(ErrorsEnum.p2pe_status_key_signing_key_error.getMessage()));
            } else if (validateSw1Sw2(response.getSw1(), response.getSw2(),
                    159, 133)) {
                setMessage(new Type11Message(ErrorsEnum.p2pe_status_internal_error.getMessage()));
            }
            setMessage(new Type11Message(ErrorsEnum.p2pe_status.getMessage()));

        } catch (ArrayIndexOutOfBoundsException e) {
            setMessage(new Type11Message(ErrorsEnum.p2pe_status.getMessage()));
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            setMessage(new Type11Message(ErrorsEnum.p2pe_status.getMessage()));
            e.printStackTrace();
        } catch (NullPointerException e) {
            setMessage(new Type11Message(ErrorsEnum.p2pe_status.getMessage()));
            e.printStackTrace();
        } catch (IOException e) {
            setMessage(new Type11Message(ErrorsEnum.p2pe_status.getMessage()));
            e.printStackTrace();
        } catch (NoTlvsFoundException e) {
            setMessage(new Type11Message(ErrorsEnum.p2pe_status.getMessage()));
            e.printStackTrace();
        } catch (TLVParseException e) {
            setMessage(new Type11Message(ErrorsEnum.p2pe_status.getMessage()));
            e.printStackTrace();
        } catch (Exception e) {
            setMessage(new Type11Message(ErrorsEnum.p2pe_status.getMessage()));
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Queries card status with the given P1 and returns the raw status value bytes. It returns
     * null with message set when the reply status is not 90 00 or anything fails. startTransaction
     * reads only the first byte.
     */
    private byte[] C_getCardStatus(final byte p1) {
        try {
            this.getOutputStream()
                    .write(CommandBuilder.cardStatus(TlvTags.CARD_STATUS.getTagString().getBytes(), p1).toByteArray());
            logRequest();
            final PEDResponse response = this.getResponseWithDefaultTimeout();
            if (validateSw1Sw2(response.getSw1(), response.getSw2())) {
                final List<Tlv> tlvs = Tlv.parseList(response.getData(), true);
                final Tlv tlv = ResponseManager.firstMatch(tlvs, TlvTags.CARD_STATUS);
                return tlv.getValue();
            } else {
                setMessage(new Type11Message(ErrorsEnum.card_status.getMessage()));
                return null;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            setMessage(new Type11Message(ErrorsEnum.card_status.getMessage()));
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            setMessage(new Type11Message(ErrorsEnum.card_status.getMessage()));
            e.printStackTrace();
        } catch (NullPointerException e) {
            setMessage(new Type11Message(ErrorsEnum.card_status.getMessage()));
            e.printStackTrace();
        } catch (IOException e) {
            setMessage(new Type11Message(ErrorsEnum.card_status.getMessage()));
            e.printStackTrace();
        } catch (NoTlvsFoundException e) {
            setMessage(new Type11Message(ErrorsEnum.card_status.getMessage()));
            e.printStackTrace();
        } catch (TLVParseException e) {
            setMessage(new Type11Message(ErrorsEnum.card_status.getMessage()));
            e.printStackTrace();
        } catch (Exception e) {
            setMessage(new Type11Message(ErrorsEnum.card_status.getMessage()));
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Shows the prompt, then asks for key presses and card events and blocks until one of them
     * ends the wait. It returns 1 for a chip, 2 for a swipe, 3 for a smartcard byte of 1 or 2, and
     * 0 after escape or any failure. cs1 and cs2 give the smartcard and magnetic byte pair that
     * returns 0.
     */
    private int C_waitForCardStatus(final byte cs1, final byte cs2, final byte p1, String message) {
        int flag = 0;
        try {
            this.getOutputStream().write(CommandBuilder.displayText(message.getBytes()).toByteArray());
            logRequest();

            PEDResponse displayTextResp;
            // Wait until the display command has been acknowledged
            while (!(displayTextResp = this.getResponseWithDefaultTimeout()).isSolicited()
                    || !validateSw1Sw2(displayTextResp.getSw1(), displayTextResp.getSw2())) {

            }

            // No reply is read between these two writes. Their replies, and any later events, are
            // all handled by the loop below in the order they arrive.
            this.getOutputStream().write(CommandBuilder.keyboardStatus((byte) 1).toByteArray());
            logRequest();
            this.getOutputStream().write(CommandBuilder.cardStatus(TlvTags.CARD_STATUS.getTagString().getBytes(), p1).toByteArray());
            logRequest();
            // The only ways out are a card event, escape, or an exception from reading the stream.
            // Replies without data, or without a card status or keyboard TLV, just lead to the
            // next read.
            while (true) {
                final PEDResponse response = this.getResponseWithDefaultTimeout();
                if (response.getData() != null && response.getData().length > 0) {
                    List<Tlv> tlvs = Tlv.parseList(response.getData(), true);
                    if (ResponseManager.firstMatch(tlvs, TlvTags.CARD_STATUS) != null) {
                        byte smartcardBit = ResponseManager.firstMatch(tlvs, TlvTags.CARD_STATUS).getValue()[0];
                        byte magneticSwipeBit = ResponseManager.firstMatch(tlvs, TlvTags.CARD_STATUS).getValue()[1];
                        // With fallback off, any card event returns. The swipe check comes after
                        // the chip check, so when both bytes are set the result is 2. For example
                        // smartcard 3 with magnetic 0 gives 1, smartcard 1 gives 3, and smartcard
                        // 3 with magnetic 5 gives 2.
                        if ((smartcardBit > 0 || magneticSwipeBit > 0) && !fallback) {
                            if (smartcardBit > 0) {
                                flag = 1;
                                if (smartcardBit < 3) {
                                    flag = 3;
                                }
                            }
                            if (magneticSwipeBit > 0) {
                                flag = 2;
                                // The whole parsed reply is kept, so later steps can find the
                                // masked track, SRED data and KSN inside its first template.
                                swipeCardResponse.addAll(tlvs);
                            }
                            return flag;
                        } else if (magneticSwipeBit > 0 && fallback) {
                            flag = 2;
                            swipeCardResponse.addAll(tlvs);
                            return flag;
                        } else if (smartcardBit == cs1 && magneticSwipeBit == cs2) {
                            flag = 0;
                            return flag;
                        }
                    }
                    if (ResponseManager.firstMatch(tlvs, TlvTags.KEYBOARD_DATA) != null) {
                        // The cancel message is set for any key TLV, but only the escape byte ends
                        // the wait. A later card event still returns its flag with this message
                        // left set.
                        setMessage(new Type11Message(ErrorsEnum.chip_transaction_user_cancelled.getMessage()));
                        if (ResponseManager.firstMatch(tlvs, TlvTags.KEYBOARD_DATA).getValue()[0] == 27) { // 27 is the escape key
                            this.getOutputStream().write(CommandBuilder.displayText("Transaction Cancelled".getBytes()).toByteArray());
                            // The sleep comes before the display reply is read, so the text stays
                            // visible for two seconds before the method returns 0.
                            Thread.sleep(2000L);
                            logRequest();
                            this.getResponseWithDefaultTimeout();
                            return flag;
                        }
                    }
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            setMessage(new Type11Message(ErrorsEnum.wait_for_card_status.getMessage()));
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            setMessage(new Type11Message(ErrorsEnum.wait_for_card_status.getMessage()));
            e.printStackTrace();
        } catch (NullPointerException e) {
            setMessage(new Type11Message(ErrorsEnum.wait_for_card_status.getMessage()));
            e.printStackTrace();
        } catch (IOException e) {
            setMessage(new Type11Message(ErrorsEnum.wait_for_card_status.getMessage()));
            e.printStackTrace();
        } catch (NoTlvsFoundException e) {
            setMessage(new Type11Message(ErrorsEnum.wait_for_card_status.getMessage()));
            e.printStackTrace();
        } catch (TLVParseException e) {
            setMessage(new Type11Message(ErrorsEnum.wait_for_card_status.getMessage()));
            e.printStackTrace();
        } catch (Exception e) {
            setMessage(new Type11Message(ErrorsEnum.wait_for_card_status.getMessage()));
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * Builds and sends the chip start command, then handles replies until one ends the flow. Every
     * return gives false: results reach the caller through hostRequest, message,
     * cashbackContinueFlag and chipTransactionUnsupportedFallbackAllowed.
     */
    private boolean C_ChipTransaction() {
        try {
            List<Tlv> transactionData = new ArrayList<Tlv>();

            // The cashback indicator is added when a cashback amount was given and again when
            // cash-at-POS is set, so the tag can appear twice.
            if (hostRequest.getCashbackAmount() != null && hostRequest.getCashbackAmount().length() > 0) {
                Tlv _9CTlv = Tlv.createSingleBytePrimitive(TlvTags.CASHBACK_INDICATOR, 1);
                transactionData.add(_9CTlv);
            }
            // isCashAtPOS
            if (this.cashAtPOSFlag) {
                Tlv _9CTlv = Tlv.createSingleBytePrimitive(TlvTags.CASHBACK_INDICATOR, 1);
                transactionData.add(_9CTlv);
            }

            Tlv _9CTlv = Tlv.createSingleBytePrimitive(TlvTags.TRANSACTION_TYPE, 0);
            transactionData.add(_9CTlv);

            // Relies on amount having passed validateAmount. Twelve characters decode into a
            // six-byte amount.
            Tlv amountTlv = Tlv.createPrimitive(TlvTags.AMOUNT_AUTHORISED, ISOUtil.hex2byte(this.amount));
            transactionData.add(amountTlv);

            Tlv mID = Tlv.createPrimitive(TlvTags.TRANSACTION_CURRENCY_CODE, new byte[]{0x03, 0x56});
            transactionData.add(mID);

            Tlv getIncludePPSEFlag = Tlv.createSingleBytePrimitive(TlvTags.TRANSACTION_CURRENCY_EXPONENT, 2);
            transactionData.add(getIncludePPSEFlag);

            // Date & Time
            Tlv date = Tlv.createPrimitiveFromHex(TlvTags.DATE, ResponseManager.dateFormat.format(this.terminalInfo.getDateTime()));
            transactionData.add(date);

            Tlv time = Tlv.createPrimitiveFromHex(TlvTags.TIME, ResponseManager.timeFormat.format(this.terminalInfo.getDateTime()));
            transactionData.add(time);

            Tlv emvTlv = Tlv.createSingleBytePrimitive(TlvTags.EMV_FLAG, 1);
            transactionData.add(emvTlv);

            // All data items go inside one COMMAND_DATA template, which is encoded once and passed
            // whole to the start command.
            Tlv requestTlv = Tlv.createConstructed(TlvTags.COMMAND_DATA, transactionData);
            byte[] bytedata = requestTlv.encode();
            this.getOutputStream().write(CommandBuilder.startTransaction(bytedata).toByteArray());
            logRequest();

            PEDResponse response;

            // Reads replies until one returns or breaks. A reply with status 90 00 or an unlisted
            // status falls through to TLV handling; a status template or an unknown first tag
            // leads to the next read.
            while (true) {
                response = this.getResponseWithDefaultTimeout();
                // Errors come as 9F xx status bytes. Each one listed sets its own message and
                // breaks out; only 9F 41 (user cancel) returns directly.
                if (!validateSw1Sw2(response.getSw1(), response.getSw2())) {
                    if (validateSw1Sw2(response.getSw1(), response.getSw2(), 159,
                            33)) {
                        setMessage(new Type11Message(
                                ErrorsEnum.chip_transaction_invalid_data_in_command_APDU.getMessage()));
                        break;
                    } else if (validateSw1Sw2(response.getSw1(), response.getSw2(), 159,
                            34)) {
                        setMessage(new Type11Message(ErrorsEnum.chip_transaction_terminal_not_ready.getMessage()));
                        break;
                    } else if (validateSw1Sw2(response.getSw1(), response.getSw2(), 159,
                            35)) {
                        setMessage(new Type11Message("Card removed from slot."));
                        // Marks the removal in hostRequest so the caller can tell it apart from
                        // other errors recorded in message.
                        hostRequest.setCardRemovedFromSlotFlag(true);
                        break;
                    } else if (validateSw1Sw2(response.getSw1(), response.getSw2(), 159,
                            37)) {
                        // The blocked text is shown for two seconds before its acknowledgement is
                        // read, and then the error is recorded.
                        this.getOutputStream().write(CommandBuilder.displayText("Application Blocked.".getBytes()).toByteArray());
                        Thread.sleep(2000L);
                        this.getResponseWithDefaultTimeout();
                        setMessage(new Type11Message(ErrorsEnum.chip_transaction_card_blocked.getMessage()));
                        break;
                    } else if (validateSw1Sw2(response.getSw1(), response.getSw2(), 159,
                            38)) {
                        setMessage(new Type11Message(
                                ErrorsEnum.chip_transaction_transaction_already_in_progress.getMessage()));
                        break;
                    } else if (validateSw1Sw2(response.getSw1(), response.getSw2(), 159,
                            39)) {
                        setMessage(
                                new Type11Message(ErrorsEnum.chip_transaction_data_missing_from_command_APDU.getMessage()));
                        break;
                    } else if (validateSw1Sw2(response.getSw1(), response.getSw2(), 159,
                            40)) {
                        setMessage(new Type11Message(ErrorsEnum.chip_transaction_unsupported_card.getMessage()));
                        // Only this status sets the flag that makes startTransaction abort and
                        // show "CHIP Not Accepted.".
                        this.chipTransactionUnsupportedFallbackAllowed = true;
                        break;
                    } else if (validateSw1Sw2(response.getSw1(), response.getSw2(), 159,
                            42)) {
                        setMessage(new Type11Message(ErrorsEnum.chip_transaction_missing_file.getMessage()));
                        break;
                    } else if (validateSw1Sw2(response.getSw1(), response.getSw2(), 159,
                            48)) {
                        setMessage(new Type11Message(ErrorsEnum.chip_transaction_ICC_read_error.getMessage()));
                        break;
                    } else if (validateSw1Sw2(response.getSw1(), response.getSw2(), 159,
                            64)) {
                        setMessage(
                                new Type11Message(ErrorsEnum.chip_transaction_invalid_issuer_public_key_hash_check_failed
                                        .getMessage()));
                        break;
                    } else if (validateSw1Sw2(response.getSw1(), response.getSw2(), 159,
                            65)) {
                        setMessage(new Type11Message(ErrorsEnum.chip_transaction_user_cancelled.getMessage()));
                        return false;
                    }
                }
                List<Tlv> tlvs = Tlv.parseList(response.getData(), true);
                // A reply that parses to no TLVs is treated as the card leaving the slot. The
                // removal text is shown and acknowledged before returning.
                if (tlvs.isEmpty()) {
                    hostRequest.setCardRemovedFromSlotFlag(true);
                    setMessage(new Type11Message("Card removed from slot."));
                    this.getOutputStream().write(CommandBuilder.displayText("Card removed from slot.".getBytes()).toByteArray());
                    logRequest();
                    this.getResponseWithDefaultTimeout();

                    return false;
                } else {
                    Tlv constructedTag = tlvs.get(0);
                    // The first TLV's tag decides the step. Each check compares tag strings, so
                    // this works whatever Tlv subclass the parser returned.
                    if (constructedTag.getTag().getTagString().equals(TlvTags.ONLINE_REQUEST.getTagString())) {

                        if (tipFlag) {
                            this.tipTransaction();
                        }

                        // check expired application tvr value
                        Tlv tvrTlv = Tlv.findByTag(constructedTag.getChildren(), TlvTags.TERMINAL_VERIFICATION_RESULTS);
                        final String tvrValue = ISOUtil.hexString(tvrTlv.getValue());
                        // Hex-encoding then decoding gives back the original TVR bytes. The check
                        // is an exact match of the second byte with 0x40, so that byte with any
                        // other bit also set shows no text.
                        if (tvrValue != null && ISOUtil.hex2byte(tvrValue)[1] == 64) {
                            this.getOutputStream().write(CommandBuilder.displayText("Expired Application.".getBytes()).toByteArray());
                            Thread.sleep(2000L);
                            logRequest();
                            this.getResponseWithDefaultTimeout();
                        }
                        // Marked approved as soon as the card asks to go online.
                        // C_ChipTransaction_Continue clears this and sets it again only on a final
                        // approval.
                        hostRequest.setTransactionApproved(true);
                        this.getOutputStream().write(CommandBuilder.displayText("Request Processing..".getBytes()).toByteArray());
                        logRequest();
                        this.getResponseWithDefaultTimeout();
                        // Passes the whole reply, so generateHostRequestForChipTransaction
                        // searches the children of this ONLINE_REQUEST template.
                        this.generateHostRequestForChipTransaction(response.getData(), true);

                        return false;

                    } else if (constructedTag.getTag().getTagString().equals(TlvTags.CASHBACK_CHECK.getTagString())) {
                        // check cashback condition
                        if (!cashAtPOSFlag) {
                            Tlv terminalCC = ResponseManager.firstMatch(tlvs, TlvTags.TERMINAL_COUNTRY_CODE);
                            Tlv issuerCC = ResponseManager.firstMatch(tlvs, TlvTags.ISSUER_COUNTRY_CODE);
                            Tlv appUsageControl = ResponseManager.firstMatch(tlvs, TlvTags.APPLICATION_USAGE_CONTROL);
                            // Only the last byte of the usage control is compared. For example
                            // ...C0 allows cashback at once; ...80 allows it only when the
                            // terminal and issuer country codes match; any other ending records
                            // cashback_not_allowed.
                            if (ISOUtil.hexString(appUsageControl.getValue()).endsWith("C0")) {
                                this.cashbackContinueFlag = true;
                                return false;
                            } else if (ISOUtil.hexString(appUsageControl.getValue()).endsWith("80")) {
                                if (Arrays.equals(terminalCC.getValue(), issuerCC.getValue())) {
                                    this.cashbackContinueFlag = true;
                                    return false;
                                } else {
                                    setMessage(new Type11Message(ErrorsEnum.cashback_not_allowed.getMessage()));
                                    return false;
                                }
                            } else {
                                setMessage(new Type11Message(ErrorsEnum.cashback_not_allowed.getMessage()));
                            }
                        }
                        return false;
                    } else if (constructedTag.getTag().getTagString().equals(TlvTags.TRANSACTION_APPROVED.getTagString())) {
                        // An offline approval goes straight to building the host request, with no
                        // tip prompt and no TVR check.
                        hostRequest.setTransactionApproved(true);
                        this.getOutputStream().write(CommandBuilder.displayText("Request Processing..".getBytes()).toByteArray());
                        logRequest();
                        this.getResponseWithDefaultTimeout();
                        this.generateHostRequestForChipTransaction(response.getData(), true);
                        return false;

                    } else if (constructedTag.getTag().getTagString().equals(TlvTags.TRANSACTION_DECLINED.getTagString())) {
                        hostRequest.setTransactionApproved(false);
                        // Both flags are set so callers can tell a terminal decline apart from a
                        // card removal or an error, which leave terminalDeclined unset.
                        hostRequest.setTerminalDeclined(true);

                        this.getOutputStream().write(CommandBuilder.displayText("Transaction Declined..".getBytes()).toByteArray());
                        logRequest();
                        this.getResponseWithDefaultTimeout();

                        return false;

                    } else if (constructedTag.getTag().getTagString().equals(TlvTags.STATUS_TEMPLATE.getTagString())) {
                        // Status templates come during PIN entry. The value 02 marks the PIN as
                        // verified, and the loop then waits for the next reply.
                        Tlv pinEntryStatus = ResponseManager.firstMatch(tlvs, TlvTags.PIN_ENTRY_STATUS);
                        if (pinEntryStatus != null) {
                            if (ISOUtil.hexString(pinEntryStatus.getValue()).equals("02")) {
                                hostRequest.setPinVerifiedFlag(true);
                            }
                        }

                    }

                }
            }

        } catch (ArrayIndexOutOfBoundsException e) {
            // Any failure ends the flow with chip_transaction as the message. hostRequest keeps
            // whatever fields were set before the failure.
            setMessage(new Type11Message(ErrorsEnum.chip_transaction.getMessage()));
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            setMessage(new Type11Message(ErrorsEnum.chip_transaction.getMessage()));
            e.printStackTrace();
        } catch (NullPointerException e) {
            setMessage(new Type11Message(ErrorsEnum.chip_transaction.getMessage()));
            e.printStackTrace();
        } catch (IOException e) {
            setMessage(new Type11Message(ErrorsEnum.chip_transaction.getMessage()));
            e.printStackTrace();
        } catch (TLVParseException e) {
            setMessage(new Type11Message(ErrorsEnum.chip_transaction.getMessage()));
            e.printStackTrace();
        } catch (Exception e) {
            setMessage(new Type11Message(ErrorsEnum.chip_transaction.getMessage()));
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Continues the chip flow with transaction type 1 and an AMOUNT_OTHER of six zero bytes. It
     * has to follow a chip start that is waiting for the continue step, as on the cashback-check
     * return.
     */
    public void cashAtPOSContinueTransaction() {

        ArrayList<Tlv> tlvs = new ArrayList<Tlv>();

        Tlv _9cTlv = Tlv.createPrimitive(TlvTags.TRANSACTION_TYPE, new byte[]{1});
        tlvs.add(_9cTlv);

        Tlv _cashBackAmountTlv = Tlv.createPrimitiveFromHex(TlvTags.AMOUNT_OTHER, "000000000000");
        tlvs.add(_cashBackAmountTlv);

        Tlv E0 = Tlv.createConstructed(TlvTags.COMMAND_DATA, tlvs);
        C_ChipTransaction_Continue(E0.encode());

    }

    /**
     * Fills hostRequest from one reply. The ICC data is the encoding of a fixed list of tags,
     * appended in the order of the calls below. Then come the SRED track and KSN, the cardholder
     * name and, when present, the PIN block and its KSN. All tags are searched in the first
     * template's children. pinFlag is not read.
     */
    private void generateHostRequestForChipTransaction(byte[] responseData, boolean pinFlag) {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();

            List<Tlv> inputTlvs = Tlv.parseList(responseData, true);
            try {
                // The ICC masked track is optional. If it cannot be found, the masked track stored
                // earlier in hostRequest stays as it is.
                Tlv maskedTrackTlv = ResponseManager.firstMatch(inputTlvs, TlvTags.ICC_MASKED_TRACK2);
                hostRequest.setMaskedTrack(ISOUtil.hexString(maskedTrackTlv.getValue()));
            } catch (Exception e) {
            }

            // A tag that firstMatch does not find is skipped quietly. Only a lookup that throws
            // stops the list, and the outer catch then drops every tag after it. The calls wrapped
            // in try below may fail without stopping the list.
            this.createTagListToByteArray(inputTlvs, stream, TlvTags.APPLICATION_CRYPTOGRAM);

            this.createTagListToByteArray(inputTlvs, stream, TlvTags.TERMINAL_VERIFICATION_RESULTS);

            this.createTagListToByteArray(inputTlvs, stream, TlvTags.DATE);

            this.createTagListToByteArray(inputTlvs, stream, TlvTags.TRANSACTION_TYPE);

            this.createTagListToByteArray(inputTlvs, stream, TlvTags.TRANSACTION_CURRENCY_CODE);

            this.createTagListToByteArray(inputTlvs, stream, TlvTags.TERMINAL_APPLICATION_IDENTIFIER);

            try {
                this.createTagListToByteArray(inputTlvs, stream, TlvTags.PAN_SEQUENCE_NUMBER);
            } catch (Exception e) {
            }

            try {
                this.createTagListToByteArray(inputTlvs, stream, TlvTags.CVM_RESULTS);
            } catch (Exception e) {
            }

            this.createTagListToByteArray(inputTlvs, stream, TlvTags.AMOUNT_AUTHORISED);

            try {
                this.createTagListToByteArray(inputTlvs, stream, TlvTags.AMOUNT_OTHER);
            } catch (Exception e) {
            }

            try {
                this.createTagListToByteArray(inputTlvs, stream, TlvTags.GENERAL_TERMINAL_COUNTRY_CODE);
            } catch (Exception e) {
            }

            this.createTagListToByteArray(inputTlvs, stream, TlvTags.TERMINAL_COUNTRY_CODE);

            this.createTagListToByteArray(inputTlvs, stream, TlvTags.TERMINAL_ID);

            this.createTagListToByteArray(inputTlvs, stream, TlvTags.TRANSACTION_CERTIFICATE);

            this.createTagListToByteArray(inputTlvs, stream, TlvTags.ISSUER_APPLICATION_DATA);

            this.createTagListToByteArray(inputTlvs, stream, TlvTags.AUTHORISATION_RESPONSE_CODE);

            this.createTagListToByteArray(inputTlvs, stream, TlvTags.CARDHOLDER_VERIFICATION_METHOD);

            try {
                this.createTagListToByteArray(inputTlvs, stream, TlvTags.DUKPT_KSN);
            } catch (Exception e) {
            }

            // Set only after every tag has been appended, so a failure above leaves the earlier
            // ICC data in hostRequest unchanged.
            hostRequest.setIccData(stream.toByteArray());

            stream.close();

            // These three lookups have no try of their own. If one is not found, the value access
            // throws, the rest of the method is skipped, and the last catch records the error.
            Tlv track2Tlv = ResponseManager.firstMatch(inputTlvs, TlvTags.SRED_DATA);
            hostRequest.setTrack2(ISOUtil.hexString(track2Tlv.getValue()));

            Tlv ksnTlv = ResponseManager.firstMatch(inputTlvs, TlvTags.SRED_KSN);
            hostRequest.setKsn(ISOUtil.hexString(ksnTlv.getValue()));

            Tlv cardHolderTlv = ResponseManager.firstMatch(inputTlvs, TlvTags.CARDHOLDER_NAME);
            hostRequest.setCardHolderName(ISOUtil.hexString(cardHolderTlv.getValue()));

            // The PIN block and its KSN are optional together. If the PIN data is not found,
            // neither is set and the method still completes.
            try {
                Tlv pinDataTlv = ResponseManager.firstMatch(inputTlvs, TlvTags.PIN_DATA);
                hostRequest.setPinData(ISOUtil.hexString(pinDataTlv.getValue()));

                Tlv pinKsnTlv = ResponseManager.firstMatch(inputTlvs, TlvTags.PIN_KSN);
                hostRequest.setPinKsn(ISOUtil.hexString(pinKsnTlv.getValue()));
            } catch (Exception e) {
            }
        } catch (TLVParseException e) {
            setMessage(new Type11Message(ErrorsEnum.generate_host_request_for_chip.getMessage()));
            e.printStackTrace();
        } catch (NoTlvsFoundException e) {
            setMessage(new Type11Message(ErrorsEnum.generate_host_request_for_chip.getMessage()));
            e.printStackTrace();
        } catch (IOException e) {
            setMessage(new Type11Message(ErrorsEnum.generate_host_request_for_chip.getMessage()));
            e.printStackTrace();
        } catch (Exception e) {
            // a required tag, such as the SRED data or the cardholder name, is missing
            setMessage(new Type11Message(ErrorsEnum.generate_host_request_for_chip.getMessage()));
            e.printStackTrace();
        }
    }

    /**
     * Appends the first match's full TLV encoding (tag, length and value) to the stream, or
     * nothing when firstMatch returns null. It throws only when firstMatch itself throws.
     */
    private void createTagListToByteArray(List<Tlv> inputTlvs, ByteArrayOutputStream stream, Tag tag)
            throws NoTlvsFoundException, IOException {
        Tlv tlv = null;
        if ((tlv = ResponseManager.firstMatch(inputTlvs, tag)) != null) {
            stream.write(tlv.encode());
        }
    }

    /**
     * Sends the continue command, with the given data when it is not empty, and waits for a final
     * template. Approved fills the receipt fields and the host request; declined and online-again
     * build the host request too. Any status other than 90 00 is recorded as a user cancel.
     */
    public void C_ChipTransaction_Continue(byte[] switchResponse) {
        PEDResponse response = null;
        // The approval set when the card asked to go online is taken back here; only an approved
        // final reply sets it again.
        hostRequest.setTransactionApproved(false);
        try {
            if (switchResponse != null && switchResponse.length > 0) {
                this.getOutputStream().write(CommandBuilder.continueTransaction(switchResponse).toByteArray());
            } else {
                this.getOutputStream().write(CommandBuilder.continueTransactionWithoutData().toByteArray());
            }
            logRequest();
            while (true) {
                response = this.getResponseWithDefaultTimeout();
                if (validateSw1Sw2(response.getSw1(), response.getSw2())) {
                    List<Tlv> tlvs = Tlv.parseList(response.getData(), true);
                    // An empty reply list makes get(0) throw. A first tag other than the three
                    // handled leads to the next read.
                    Tlv constructedTag = tlvs.get(0);
                    if (constructedTag.getTag().getTagString().equals(TlvTags.TRANSACTION_APPROVED.getTagString())) {
                        // Each receipt field is read in its own try, so one that is missing prints
                        // a trace and the other fields are still read.
                        try {
                            Tlv tvrTlv = Tlv.findByTag(constructedTag.getChildren(), TlvTags.TERMINAL_VERIFICATION_RESULTS);
                            hostRequest.setTVR(ISOUtil.hexString(tvrTlv.getValue()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            Tlv tsiTlv = Tlv.findByTag(constructedTag.getChildren(), TlvTags.TRANSACTION_STATUS_INFORMATION);
                            hostRequest.setTSI(ISOUtil.hexString(tsiTlv.getValue()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            Tlv aidTlv = Tlv.findByTag(constructedTag.getChildren(), TlvTags.APPLICATION_IDENTIFIER);
                            hostRequest.setAID(ISOUtil.hexString(aidTlv.getValue()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            Tlv aidNameTlv = Tlv.findByTag(constructedTag.getChildren(), TlvTags.APPLICATION_LABEL);
                            // The label is stored as the hex text of its bytes, not as the
                            // characters, just like the other fields.
                            hostRequest.setAIDName(ISOUtil.hexString(aidNameTlv.getValue()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            Tlv tcTlv = Tlv.findByTag(constructedTag.getChildren(), TlvTags.TRANSACTION_CERTIFICATE);
                            hostRequest.setTC(ISOUtil.hexString(tcTlv.getValue()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Set again before the host request is built, so the approval is in place
                        // even if building the request records an error.
                        hostRequest.setTransactionApproved(true);
                        this.generateHostRequestForChipTransaction(response.getData(), false);
                        logs.add(new LogEntry(LogsEnum.chip_transaction_approved, null));
                        break;
                    } else if (constructedTag.getTag().getTagString().equals(TlvTags.TRANSACTION_DECLINED.getTagString())) {
                        hostRequest.setTransactionApproved(false);
                        this.generateHostRequestForChipTransaction(response.getData(), false);
                        logs.add(new LogEntry(LogsEnum.chip_transaction_declined, null));
                        break;
                    } else if (constructedTag.getTag().getTagString().equals(TlvTags.ONLINE_REQUEST.getTagString())) {
                        this.getOutputStream().write(CommandBuilder.displayText("Request Processing..".getBytes()).toByteArray());
                        logRequest();
                        this.getResponseWithDefaultTimeout();
                        // On a second online request the approval stays cleared by the step at the
                        // top of the method, and the host request is rebuilt from this reply.
                        this.generateHostRequestForChipTransaction(response.getData(), true);
                        break;
                    }
                } else {
                    setMessage(new Type11Message(ErrorsEnum.chip_transaction_user_cancelled.getMessage()));
                    break;
                }
            }
        } catch (TLVParseException e) {
            setMessage(new Type11Message(ErrorsEnum.chip_card_continue_transaction.getMessage()));
            e.printStackTrace();
        } catch (IOException e) {
            setMessage(new Type11Message(ErrorsEnum.chip_card_continue_transaction.getMessage()));
            e.printStackTrace();
        } catch (IndexOutOfBoundsException e) {
            // also a reply with no TLVs, whose first element tlvs.get(0) cannot give
            setMessage(new Type11Message(ErrorsEnum.chip_card_continue_transaction.getMessage()));
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            setMessage(new Type11Message(ErrorsEnum.chip_card_continue_transaction.getMessage()));
            e.printStackTrace();
        } catch (NullPointerException e) {
            setMessage(new Type11Message(ErrorsEnum.chip_card_continue_transaction.getMessage()));
            e.printStackTrace();
        } catch (com.raltevan.sdk.miura.errorHandling.TimeoutException e) {
            setMessage(new Type11Message(ErrorsEnum.chip_card_continue_transaction.getMessage()));
            e.printStackTrace();
        }
    }

    /**
     * Finishes a swipe from the TLVs kept by C_waitForCardStatus. With pinFlag it runs an
     * online-PIN command and copies the PIN block and KSN from the reply; without it only the
     * track and KSN are set. Both paths may prompt for a tip and then show "Request Processing..".
     */
    public void C_SwipeTransaction(boolean pinFlag, String scheme) throws IOException {
        PEDResponse response = null;
        try {
            if (swipeCardResponse == null) {
                return;
            } else {
                // All three values come from the first stored swipe template. A value that is not
                // found throws, and the catch-all reports swipe_transaction.
                Tlv sredDataTlv = ResponseManager.firstMatch(swipeCardResponse, TlvTags.SRED_DATA);
                String sredData = ISOUtil.hexString(sredDataTlv.getValue());

                Tlv sredKsnTlv = ResponseManager.firstMatch(swipeCardResponse, TlvTags.SRED_KSN);
                String sredKsn = ISOUtil.hexString(sredKsnTlv.getValue());

                Tlv maskedTrack2Tlv = ResponseManager.firstMatch(swipeCardResponse, TlvTags.MASKED_TRACK2);
                String maskedTrack2 = ISOUtil.hexString(maskedTrack2Tlv.getValue());

                if (pinFlag) {
                    List<Tlv> swipeTransactionData = new ArrayList<Tlv>();

                    Tlv amountTlv = Tlv.createPrimitive(TlvTags.AMOUNT_AUTHORISED, ISOUtil.hex2byte(this.amount));
                    swipeTransactionData.add(amountTlv);

                    Tlv schemeTlv = Tlv.createPrimitive(TlvTags.APPLICATION_LABEL,
                            (scheme != null) ? scheme.getBytes() : "".getBytes());
                    swipeTransactionData.add(schemeTlv);

                    Tlv maskedTrack2DataTlv = Tlv.createPrimitiveFromHex(TlvTags.MASKED_TRACK2, maskedTrack2);
                    swipeTransactionData.add(maskedTrack2DataTlv);

                    Tlv mID = Tlv.createPrimitive(TlvTags.TRANSACTION_CURRENCY_CODE, new byte[]{0x03, 0x56});
                    swipeTransactionData.add(mID);

                    Tlv getIncludePPSEFlag = Tlv.createSingleBytePrimitive(TlvTags.TRANSACTION_CURRENCY_EXPONENT, 2);
                    swipeTransactionData.add(getIncludePPSEFlag);

                    Tlv requestTlv = Tlv.createConstructed(TlvTags.COMMAND_DATA, swipeTransactionData);
                    byte[] bytedata = requestTlv.encode();
                    this.getOutputStream().write(CommandBuilder.onlinePin(bytedata).toByteArray());
                    logRequest();

                    // Keeps reading until there is an error, a one-byte error code, or a response
                    // template from a solicited reply. Unsolicited replies are skipped, and other
                    // templates record an error but keep waiting.
                    while (true) {
                        response = this.getResponseWithDefaultTimeout();
                        if (!validateSw1Sw2(response.getSw1(), response.getSw2())) {
                            setMessage(new Type11Message(ErrorsEnum.swipe_transaction.getMessage()));
                            break;
                        } else {
                            // A reply with exactly one data byte is an error code: 8 is reported
                            // as a cancel and any other value as a general swipe error.
                            if (response.getData().length == 1) {
                                byte[] errorcode = response.getData();
                                if (errorcode[0] == 8) {
                                    setMessage(new Type11Message(ErrorsEnum.swipe_transaction_cancelled.getMessage()));
                                } else {
                                    setMessage(new Type11Message(ErrorsEnum.swipe_transaction_error.getMessage()));
                                }
                                break;
                            }
                            List<Tlv> tlvs = Tlv.parseList(response.getData(), true);
                            // Reply data that parses to nothing makes get(0) throw, which ends the
                            // loop through the catch-all.
                            Tlv constructedTag = tlvs.get(0);
                            if (!response.isSolicited()) {
                                continue;
                            }
                            if (constructedTag.getTag().getTagString().equals(TlvTags.RESPONSE_TEMPLATE.getTagString())) {
                                if (tipFlag) {
                                    this.tipTransaction();
                                }

                                this.getOutputStream().write(CommandBuilder.displayText("Request Processing..".getBytes()).toByteArray());
                                logRequest();
                                this.getResponseWithDefaultTimeout();
                                // The SRED track and KSN are stored only once the PIN reply has
                                // come, so a failed PIN step leaves them unset.
                                hostRequest.setTrack2(sredData);
                                hostRequest.setKsn(sredKsn);

                                Tlv pinDataTlv = ResponseManager.firstMatch(tlvs, TlvTags.PIN_DATA);
                                hostRequest.setPinData(ISOUtil.hexString(pinDataTlv.getValue()));

                                Tlv pinKsnTlv = ResponseManager.firstMatch(tlvs, TlvTags.PIN_KSN);
                                hostRequest.setPinKsn(ISOUtil.hexString(pinKsnTlv.getValue()));
                                break;
                            } else {
                                setMessage(new Type11Message(ErrorsEnum.swipe_transaction.getMessage()));
                            }
                        }
                    }
                } else {
                    // Without a PIN the track and KSN are stored before any tip prompt, so they
                    // are set even if the tip step fails.
                    hostRequest.setTrack2(sredData);
                    hostRequest.setKsn(sredKsn);

                    if (tipFlag) {
                        this.tipTransaction();
                    }

                    this.getOutputStream().write(CommandBuilder.displayText("Request Processing..".getBytes()).toByteArray());
                    logRequest();
                    this.getResponseWithDefaultTimeout();

                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            setMessage(new Type11Message(ErrorsEnum.swipe_transaction.getMessage()));
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            setMessage(new Type11Message(ErrorsEnum.swipe_transaction.getMessage()));
            e.printStackTrace();
        } catch (NullPointerException e) {
            setMessage(new Type11Message(ErrorsEnum.swipe_transaction.getMessage()));
            e.printStackTrace();
        } catch (IOException e) {
            setMessage(new Type11Message(ErrorsEnum.swipe_transaction.getMessage()));
            e.printStackTrace();
        } catch (Exception e) {
            setMessage(new Type11Message(ErrorsEnum.swipe_transaction.getMessage()));
            e.printStackTrace();
        }
    }

    /**
     * Shows "Transaction Approved", reads its acknowledgement, then waits two seconds so the text
     * stays visible before control returns.
     */
    public void transactionApproved() {
        try {
            this.getOutputStream().write(CommandBuilder.displayText("Transaction Approved".getBytes()).toByteArray());
            logRequest();
            this.getResponseWithDefaultTimeout();
            Thread.sleep(2000L);
        } catch (ArrayIndexOutOfBoundsException e) {
            setMessage(new Type11Message(ErrorsEnum.transaction_approved.getMessage()));
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            setMessage(new Type11Message(ErrorsEnum.transaction_approved.getMessage()));
            e.printStackTrace();
        } catch (NullPointerException e) {
            setMessage(new Type11Message(ErrorsEnum.transaction_approved.getMessage()));
            e.printStackTrace();
        } catch (IOException e) {
            setMessage(new Type11Message(ErrorsEnum.transaction_approved.getMessage()));
            e.printStackTrace();
        } catch (TimeoutException e) {
            setMessage(new Type11Message(ErrorsEnum.transaction_approved.getMessage()));
            e.printStackTrace();
        } catch (InterruptedException e) {
            setMessage(new Type11Message(ErrorsEnum.transaction_approved.getMessage()));
            e.printStackTrace();
        }
    }

    /**
     * Same order as transactionApproved: display, read the acknowledgement, then hold for two
     * seconds.
     */
    public void transactionDeclined() {
        try {
            this.getOutputStream().write(CommandBuilder.displayText("Transaction Declined".getBytes()).toByteArray());
            logRequest();
            this.getResponseWithDefaultTimeout();
            Thread.sleep(2000L);
        } catch (ArrayIndexOutOfBoundsException e) {
            setMessage(new Type11Message(ErrorsEnum.transaction_declined.getMessage()));
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            setMessage(new Type11Message(ErrorsEnum.transaction_declined.getMessage()));
            e.printStackTrace();
        } catch (NullPointerException e) {
            setMessage(new Type11Message(ErrorsEnum.transaction_declined.getMessage()));
            e.printStackTrace();
        } catch (IOException e) {
            setMessage(new Type11Message(ErrorsEnum.transaction_declined.getMessage()));
            e.printStackTrace();
        } catch (TimeoutException e) {
            setMessage(new Type11Message(ErrorsEnum.transaction_declined.getMessage()));
            e.printStackTrace();
        } catch (InterruptedException e) {
            setMessage(new Type11Message(ErrorsEnum.transaction_declined.getMessage()));
            e.printStackTrace();
        }
    }

    /**
     * Shows any caller text, reads its acknowledgement, then holds for two seconds. A null message
     * throws NullPointerException, which is recorded as show_text.
     */
    public void showText(String message) {
        try {
            this.getOutputStream().write(CommandBuilder.displayText(message.getBytes()).toByteArray());
            logRequest();
            this.getResponseWithDefaultTimeout();
            Thread.sleep(2000L);
        } catch (ArrayIndexOutOfBoundsException e) {
            setMessage(new Type11Message(ErrorsEnum.show_text.getMessage()));
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            setMessage(new Type11Message(ErrorsEnum.show_text.getMessage()));
            e.printStackTrace();
        } catch (NullPointerException e) {
            setMessage(new Type11Message(ErrorsEnum.show_text.getMessage()));
            e.printStackTrace();
        } catch (IOException e) {
            setMessage(new Type11Message(ErrorsEnum.show_text.getMessage()));
            e.printStackTrace();
        } catch (TimeoutException e) {
            setMessage(new Type11Message(ErrorsEnum.show_text.getMessage()));
            e.printStackTrace();
        } catch (InterruptedException e) {
            setMessage(new Type11Message(ErrorsEnum.show_text.getMessage()));
            e.printStackTrace();
        }
    }

    /**
     * Puts one logical reply back together from one or more packets and splits off the status
     * pair. For example packet payloads AA BB and CC 90 00 give data AA BB CC with sw1 0x90 and
     * sw2 0x00. A combined payload shorter than two bytes makes the index negative and throws
     * ArrayIndexOutOfBoundsException.
     */
    private PEDResponse getResponseWithDefaultTimeout() throws IOException, ArrayIndexOutOfBoundsException,
            IllegalArgumentException, NullPointerException, TimeoutException {

        // This buffer is replaced by the first getPacket call before it is read.
        byte[] b = this.getByteArray();

        ByteArrayOutputStream responseStream = new ByteArrayOutputStream();

        PEDResponse response = new PEDResponse();

        // Bit 0 of the second header byte marks a packet that is chained to another. Only that
        // packet's payload of b[2] bytes after the three-byte header is kept; the extra byte
        // getPacket reads is left out.
        do {
            b = this.getPacket();
            responseStream.write(Arrays.copyOfRange(b, 3, (b[2] & 0xff) + 3));
        } while ((b[1] & 0x01) != 0);

        response.setSolicited(true);

        // The solicited flag comes from the last packet only. Bit 0x40 in its second byte marks a
        // reply the reader sent without being asked.
        if ((b[1] & 0x40) == 0x40) {
            response.setSolicited(false);
        }

        byte[] dataResponse = responseStream.toByteArray();

        response.setSw1(dataResponse[dataResponse.length - 2]);
        response.setSw2(dataResponse[dataResponse.length - 1]);

        response.setData(Arrays.copyOfRange(dataResponse, 0, dataResponse.length - 2));
        response.setLength(dataResponse.length - 2);
        // The log gets the data without the status pair, so the two status bytes never appear in
        // the hex dump.
        logResponse(response.getData(), response.getLength());

        return response;
    }

    /**
     * Reads a three-byte header and then the length from byte 2 plus one more byte. For example a
     * length of 5 reads bytes 3 to 8. The largest length, 255, fills up to index 258, which fits
     * the 1024-byte buffer.
     */
    private byte[] getPacket() throws IOException, TimeoutException {

        byte[] response = this.getByteArray();
        // Initial 3 Bytes
        response[0] = this.read();
        response[1] = this.read();
        response[2] = this.read();

        for (int i = 0; i < (response[2] & 0xff) + 1; i++) {
            response[i + 3] = this.read();
        }

        return response;
    }

    private byte read() throws IOException {
        int temp = this.getInputStream().read();
        // End of stream: the reader is gone, and no byte will come.
        if (temp < 0) {
            throw new EOFException("Card reader closed the connection");
        }
        return (byte) temp;
    }

    private byte[] getByteArray() {
        return new byte[1024];
    }

    private void logResponse(byte[] b, int length) {
        logs.add(new LogEntry(LogsEnum.log_response, ISOUtil.hexString(b, 0, length)));
    }

    /**
     * Follows a tag path down through constructed TLVs and returns every TLV at the end of the
     * path. For example [template, info] searches each top-level template for info children.
     * Matches that are not constructed are skipped while path tags remain. An empty list or path
     * returns null, not an empty list.
     */
    public List<Tlv> findTlvs(List<Tlv> tlvs, Tag[] tagList)
            throws NoTlvsFoundException {
        List<Tlv> returnList = new ArrayList<Tlv>();

        try {
            if (tagList.length == 0 || tlvs.isEmpty()) {
                return null;
            }

            final Tag headTag = tagList[0];
            final Tag[] tailTags = Arrays.copyOfRange(tagList, 1, tagList.length);
            for (final Tlv tlv : tlvs) {
                if (tlv.getTag().getTagString().equals(headTag.getTagString())) {
                    if (tailTags.length > 0 && tlv instanceof ConstructedTlv) {
                        final List<Tlv> childList = ((ConstructedTlv) tlv).getChildren();
                        // If a matched parent has no children, the inner call returns null and
                        // addAll throws. The catch then turns the whole search into
                        // NoTlvsFoundException.
                        returnList.addAll(this.findTlvs(childList, tailTags));
                    } else if (tailTags.length == 0) {
                        returnList.add(tlv);
                    }
                }
            }
            return returnList;
        } catch (Exception e) {
            throw new NoTlvsFoundException();
        }
    }

    /**
     * Searches only the children of the first TLV in the list, through findChild, so tags outside
     * that first template or below its direct children are not searched here. An empty list
     * returns null. A first element that is not constructed fails the cast and becomes
     * NoTlvsFoundException.
     */
    public static Tlv firstMatch(final List<Tlv> tlvs, final Tag tag)
            throws NoTlvsFoundException {
        try {
            final Iterator<Tlv> iterator = tlvs.iterator();
            if (!iterator.hasNext()) {
                return null;
            }
            final ConstructedTlv instlv = (ConstructedTlv) iterator.next();
            return instlv.findChild(tag);
        } catch (Exception e) {
            e.printStackTrace();
            throw new NoTlvsFoundException();
        }
    }

    /**
     * Bytes are signed, so both are masked to 0 to 255 before the compare. 0x90 is -112 as a byte
     * and 144 once masked.
     */
    private boolean validateSw1Sw2(byte sw1, byte sw2) {
        if ((sw1 & 0xFF) == 144 && (sw2 & 0xFF) == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Takes the expected pair as ints from 0 to 255. For example 159 with 65 matches reply bytes
     * 9F 41.
     */
    private boolean validateSw1Sw2(byte sw1, byte sw2, int compare1, int compare2) {
        if ((sw1 & 0xFF) == compare1 && (sw2 & 0xFF) == compare2) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Exactly 12 ASCII letters or digits. "000000001000" passes, and "1000" or "10.00" fail with
     * validate_amount. A null amount throws NullPointerException to the caller.
     */
    private boolean validateAmount(String amount) {
        if (amount.matches("[a-zA-Z0-9]{12}")) {
            return true;
        }
        setMessage(new Type11Message(ErrorsEnum.validate_amount.getMessage()));
        return false;
    }

    /**
     * Uploads fileData in chunks after selecting the file named fileName plus fileExt. It returns
     * true only when the reader's MD5 for the last chunk equals the local MD5 of the whole array.
     * The reply to select is read but not checked, and only the final chunk's reply is compared.
     */
    public boolean putFile(byte[] fileData, long fileSize, String message, String fileName, String fileExt) {
        boolean lastIterationFlag = false;
        boolean resultFlag = false;
        // Created before the try, so a null fileData throws NullPointerException here and reaches
        // the caller.
        final InputStream isReader = new ByteArrayInputStream(fileData);
        try {
            this.getOutputStream()
                    .write(CommandBuilder.selectFile((byte) 1, (byte) 0, (fileName + fileExt).getBytes()).toByteArray());
            logRequest();
            final PEDResponse response = this.getResponseWithDefaultTimeout();

            if (fileData != null) {
                final byte[] md5Sum = this.getMD5Sum(fileData);
                long offset = 0;
                // Chunks are 12800 bytes, or 25600 for files above 947912704 bytes. For example
                // 30000 bytes go as 12800 at offset 0, 12800 at 12800, and a last 4400 at 25600.
                // In six-digit hex those offsets are 000000, 003200 and 006400, and the last size
                // is 001130.
                long chunkSize = 12800L;

                if (fileSize > 947912704L) {
                    chunkSize = 25600L;
                }

                // A fileSize of zero or less skips the loop, so the method returns false.
                while (offset < fileSize) {
                    if (((fileSize - offset) < chunkSize)) {
                        chunkSize = fileSize - offset;
                    }

                    List<Tlv> streamBinaryData = new ArrayList<Tlv>();
                    String offsetHex = Long.toHexString(offset);
                    // The offset is left-padded to six hex digits, so 12800 becomes "003200".
                    // Offsets above 0xFFFFFF give more digits, and formZeroString then adds no
                    // zeros.
                    offsetHex = formZeroString(6 - offsetHex.length()) + offsetHex;

                    String streamSizeHex = Long.toHexString(chunkSize);
                    streamSizeHex = formZeroString(6 - streamSizeHex.length()) + streamSizeHex;

                    Tlv offsetDataTlv = Tlv.createPrimitiveFromHex(TlvTags.STREAM_OFFSET, offsetHex);
                    streamBinaryData.add(offsetDataTlv);

                    Tlv streamSizeDataTlv = Tlv.createPrimitiveFromHex(TlvTags.STREAM_SIZE, streamSizeHex);
                    streamBinaryData.add(streamSizeDataTlv);

                    Tlv filetypeTlv = Tlv.createSingleBytePrimitive(TlvTags.FILE_TYPE, 100);
                    streamBinaryData.add(filetypeTlv);

                    Tlv requestTlv = Tlv.createConstructed(TlvTags.COMMAND_DATA, streamBinaryData);
                    byte[] bytedata = requestTlv.encode();

                    // The first streamBinary argument is 1 only on the chunk that reaches fileSize
                    // exactly, and that also makes this the iteration whose reply carries the MD5.
                    if ((offset + chunkSize) == fileSize) {
                        this.getOutputStream()
                                .write(CommandBuilder.streamBinary((byte) 1, (byte) 3, bytedata).toByteArray());
                        logRequest();
                        lastIterationFlag = true;
                    } else {
                        this.getOutputStream()
                                .write(CommandBuilder.streamBinary((byte) 0, (byte) 3, bytedata).toByteArray());
                        logRequest();
                    }

                    // Each chunk's header goes out before its raw bytes, and the reply is read
                    // only after both have been written.
                    byte[] filechunk = new byte[(int) chunkSize];
                    isReader.read(filechunk);
                    this.getOutputStream().write(filechunk);
                    offset = offset + chunkSize;
                    final PEDResponse resp = this.getResponseWithDefaultTimeout();

                    if (validateSw1Sw2(resp.getSw1(), resp.getSw2())) {
                        if (lastIterationFlag) {
                            final List<Tlv> tlvs = Tlv.parseList(resp.getData(), true);
                            final byte[] fileMd5 = ResponseManager.firstMatch(tlvs, TlvTags.FILE_MD5)
                                    .getValue();
                            resultFlag = Arrays.equals(fileMd5, md5Sum);
                        }
                    }
                }
                return resultFlag;
            }
        } catch (ArrayIndexOutOfBoundsException | IllegalArgumentException | NullPointerException | IOException
                | TimeoutException e) {
            setMessage(new Type11Message(ErrorsEnum.put_file_reading_response_exception.getMessage()));
        } catch (Exception e) {
            setMessage(new Type11Message(ErrorsEnum.put_file_reading_response_exception.getMessage()));
        }
        return resultFlag;
    }

    /**
     * Returns length zeros, or an empty string when length is zero or negative. For example 2
     * gives "00".
     */
    private String formZeroString(int length) {
        String zeroString = "";
        for (int i = 0; i < length; i++) {
            zeroString += "0";
        }
        return zeroString;
    }

    /**
     * Returns the 16-byte MD5 of the whole array. It returns null when the platform has no MD5,
     * and putFile's comparison then fails unless the reader's MD5 lookup also gave null.
     */
    private byte[] getMD5Sum(byte[] fileData) {
        try {
            final MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(fileData);
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns true as soon as any reply arrives. The reply's status bytes are not checked.
     */
    public boolean C_p2peInitialize() {
        try {
            this.getOutputStream().write(CommandBuilder.p2peInitialise().toByteArray());
            logRequest();
            final PEDResponse response = this.getResponseWithDefaultTimeout();
            return true;
        } catch (ArrayIndexOutOfBoundsException | IllegalArgumentException | NullPointerException | IOException
                | TimeoutException e) {
            setMessage(new Type11Message(ErrorsEnum.p2pe_initialize_reading_response_exception.getMessage()));
        } catch (Exception e) {
            setMessage(new Type11Message(ErrorsEnum.p2pe_initialize_reading_response_exception.getMessage()));
        }
        return false;
    }

    /**
     * Returns false only for status bytes 9F E0 to 9F E6, each with its own message, or when
     * reading fails. A 90 00 reply or any other status returns true.
     */
    public boolean C_p2peInject() {
        try {
            this.getOutputStream().write(CommandBuilder.p2peImport().toByteArray());
            logRequest();
            PEDResponse response = this.getResponseWithDefaultTimeout();
            if (!validateSw1Sw2(response.getSw1(), response.getSw2())) {
                if (validateSw1Sw2(response.getSw1(), response.getSw2(),
                        159, 224)) {
                    setMessage(new Type11Message(ErrorsEnum.p2pe_inject_HSM_files_missing.getMessage()));
                    return false;
                } else if (validateSw1Sw2(response.getSw1(), response.getSw2(),
                        159, 225)) {
                    setMessage(new Type11Message(ErrorsEnum.p2pe_inject_failed_to_validate_HSM_crt.getMessage()));
                    return false;
                } else if (validateSw1Sw2(response.getSw1(), response.getSw2(),
                        159, 226)) {
                    setMessage(new Type11Message(ErrorsEnum.p2pe_inject_failed_to_load_RSA_key.getMessage()));
                    return false;
                } else if (validateSw1Sw2(response.getSw1(), response.getSw2(),
                        159, 227)) {
                    setMessage(new Type11Message(ErrorsEnum.p2pe_inject_failed_to_validate_transport_key.getMessage()));
                    return false;
                } else if (validateSw1Sw2(response.getSw1(), response.getSw2(),
                        159, 228)) {
                    setMessage(new Type11Message(ErrorsEnum.p2pe_inject_failed_to_install_DUKPT_key.getMessage()));
                    return false;
                } else if (validateSw1Sw2(response.getSw1(), response.getSw2(),
                        159, 229)) {
                    setMessage(new Type11Message(
                            ErrorsEnum.p2pe_inject_failed_to_install_DUKPT_initial_key_serial_number.getMessage()));
                    return false;
                } else if (validateSw1Sw2(response.getSw1(), response.getSw2(),
                        159, 230)) {
                    setMessage(new Type11Message(ErrorsEnum.p2pe_inject_internal_error.getMessage()));
                    return false;
                }
            }
            return true;
        } catch (ArrayIndexOutOfBoundsException e) {
            setMessage(new Type11Message(ErrorsEnum.p2peInject.getMessage()));
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            setMessage(new Type11Message(ErrorsEnum.p2peInject.getMessage()));
            e.printStackTrace();
        } catch (NullPointerException e) {
            setMessage(new Type11Message(ErrorsEnum.p2peInject.getMessage()));
            e.printStackTrace();
        } catch (IOException e) {
            setMessage(new Type11Message(ErrorsEnum.p2peInject.getMessage()));
            e.printStackTrace();
        } catch (TimeoutException e) {
            setMessage(new Type11Message(ErrorsEnum.p2peInject.getMessage()));
            e.printStackTrace();
        } catch (Exception e) {
            setMessage(new Type11Message(ErrorsEnum.p2peInject.getMessage()));
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Selects the named file, reads its size from the file-control template, then reads it in
     * blocks of up to 252 bytes. It returns the bytes read, or null after a failure or a non-90 00
     * select (which sets no message). A size of zero also returns null, with
     * get_file_file_size_exception.
     */
    public byte[] getFile(String fileName, String fileExt) {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] bs;
        try {
            this.getOutputStream()
                    .write(CommandBuilder.selectFile((byte) 0, (byte) 0, (fileName + fileExt).getBytes()).toByteArray());
            logRequest();
            final PEDResponse response = this.getResponseWithDefaultTimeout();

            if (validateSw1Sw2(response.getSw1(), response.getSw2())) {

                List<Tlv> tlvs = Tlv.parseList(response.getData(), true);
                List<Tlv> physicalSizeTag = findTlvs(tlvs, new Tag[]{TlvTags.FILE_CONTROL_TEMPLATE, TlvTags.FILE_SIZE});

                byte[] fileDataLen = physicalSizeTag.get(0).getValue();
                // The size bytes are read as one hex number, so 00 01 F4 gives "0001F4", which is
                // 500. A size of eight or more bytes could be too large for parseInt and would
                // throw NumberFormatException, which is caught below.
                final int filesize = Integer.parseInt(ISOUtil.hexString(fileDataLen), 16);
                if (filesize == 0) {
                    setMessage(new Type11Message(ErrorsEnum.get_file_file_size_exception.getMessage()));
                    return null;
                }
                long ioffset = 0;
                long ibytestoread = 252L;

                while (ioffset < filesize) {

                    // The last request is cut to what remains. For example 500 bytes are read as
                    // 252 and then 248.
                    if ((filesize - ioffset < ibytestoread)) {
                        ibytestoread = filesize - ioffset;
                    }

                    this.getOutputStream().write(CommandBuilder.readBinary((int) ioffset, (int) ibytestoread).toByteArray());
                    final PEDResponse readBinResp = this.getResponseWithDefaultTimeout();

                    if (validateSw1Sw2(readBinResp.getSw1(), readBinResp.getSw2())) {

                        baos.write(readBinResp.getData());
                        // The offset grows by the bytes actually returned, not by the amount asked
                        // for, so a short reply leads to a request for the rest.
                        ioffset = ioffset + readBinResp.getData().length;
                    } else {
                        // A failed block sets getFile and stops the loop, but the bytes read so
                        // far are still returned.
                        setMessage(new Type11Message(ErrorsEnum.getFile.getMessage()));
                        break;
                    }
                }
                bs = baos.toByteArray();
                return bs;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            setMessage(new Type11Message(ErrorsEnum.getFile.getMessage()));
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            setMessage(new Type11Message(ErrorsEnum.getFile.getMessage()));
            e.printStackTrace();
        } catch (NullPointerException e) {
            setMessage(new Type11Message(ErrorsEnum.getFile.getMessage()));
            e.printStackTrace();
        } catch (IOException e) {
            setMessage(new Type11Message(ErrorsEnum.getFile.getMessage()));
            e.printStackTrace();
        } catch (TimeoutException e) {
            setMessage(new Type11Message(ErrorsEnum.getFile.getMessage()));
            e.printStackTrace();
        } catch (Exception e) {
            setMessage(new Type11Message(ErrorsEnum.getFile.getMessage()));
            e.printStackTrace();
        } finally {
            try {
                baos.close();
            } catch (IOException e) {
                setMessage(new Type11Message(ErrorsEnum.getFile.getMessage()));
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Integer percentage, truncated: for example 50 of 200 gives 25 and 1 of 3 gives 33. A total
     * of zero throws ArithmeticException.
     */
    public static long getPercent(final long part, final long total) {
        return part * 100L / total;
    }

    /**
     * Divides by seconds first and then by 1024, both truncated: 2048000 bytes over 10 seconds
     * give 200. A diffSecs of zero throws ArithmeticException.
     */
    public static long getKBs(final long numBytes, final long diffSecs) {
        return numBytes / diffSecs / 1024L;
    }

    /**
     * Copies CommandBuilder's static requestLogs into this session's logs. It is called after each
     * write, so the copied entries follow the command just sent.
     */
    private void logRequest() {
        this.logs.addAll(CommandBuilder.requestLogs);
    }

    /**
     * Reads the reader clock into terminalInfo. C_ChipTransaction needs this before it can format
     * the date and time tags.
     */
    public void getDate() {
        try {
            this.getOutputStream().write(CommandBuilder.getSystemClock().toByteArray());
            logRequest();
            final PEDResponse response = this.getResponseWithDefaultTimeout();
            if (validateSw1Sw2(response.getSw1(), response.getSw2())) {
                final List<Tlv> tlvs = Tlv.parseList(response.getData(), true);
                // The DATE and TIME value bytes are read as hex text and joined into twelve digits
                // for the yyMMddHHmmss pattern. Parse errors, such as a bad month, are caught by
                // the catch-all.
                final String dateTime = ISOUtil.hexString(ResponseManager.firstMatch(tlvs, TlvTags.DATE).getValue()) + ISOUtil.hexString(ResponseManager.firstMatch(tlvs, TlvTags.TIME).getValue());
                terminalInfo.setDateTime(ResponseManager.dateTimeFormat.parse(dateTime));
            } else {
                setMessage(new Type11Message(ErrorsEnum.getDate.getMessage()));
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            setMessage(new Type11Message(ErrorsEnum.getDate.getMessage()));
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            setMessage(new Type11Message(ErrorsEnum.getDate.getMessage()));
            e.printStackTrace();
        } catch (NullPointerException e) {
            setMessage(new Type11Message(ErrorsEnum.getDate.getMessage()));
            e.printStackTrace();
        } catch (IOException e) {
            setMessage(new Type11Message(ErrorsEnum.getDate.getMessage()));
            e.printStackTrace();
        } catch (TLVParseException e) {
            setMessage(new Type11Message(ErrorsEnum.getDate.getMessage()));
            e.printStackTrace();
        } catch (NoTlvsFoundException e) {
            setMessage(new Type11Message(ErrorsEnum.getDate.getMessage()));
            e.printStackTrace();
        } catch (Exception e) {
            setMessage(new Type11Message(ErrorsEnum.getDate.getMessage()));
            e.printStackTrace();
        }
    }

    /**
     * date and time are hex digit strings, six digits each in the yyMMdd and HHmmss forms used by
     * getDate, packed into a COMMAND_DATA template. It returns true only for a 90 00 reply.
     */
    public boolean setDate(String date, String time) {
        try {
            List<Tlv> dateTimeData = new ArrayList<Tlv>();

            Tlv dateDataTlv = Tlv.createPrimitiveFromHex(TlvTags.DATE, date);
            dateTimeData.add(dateDataTlv);

            Tlv timeDataTlv = Tlv.createPrimitiveFromHex(TlvTags.TIME, time);
            dateTimeData.add(timeDataTlv);

            Tlv dateTimeTlv = Tlv.createConstructed(TlvTags.COMMAND_DATA, dateTimeData);
            this.getOutputStream().write(CommandBuilder.setSystemClock(dateTimeTlv.encode()).toByteArray());
            logRequest();
            final PEDResponse response = this.getResponseWithDefaultTimeout();
            if (!validateSw1Sw2(response.getSw1(), response.getSw2())) {
                setMessage(new Type11Message(ErrorsEnum.setDate.getMessage()));
                return false;
            }
            return true;
        } catch (ArrayIndexOutOfBoundsException e) {
            setMessage(new Type11Message(ErrorsEnum.setDate.getMessage()));
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            setMessage(new Type11Message(ErrorsEnum.setDate.getMessage()));
            e.printStackTrace();
        } catch (NullPointerException e) {
            setMessage(new Type11Message(ErrorsEnum.setDate.getMessage()));
            e.printStackTrace();
        } catch (IOException e) {
            setMessage(new Type11Message(ErrorsEnum.setDate.getMessage()));
            e.printStackTrace();
        } catch (Exception e) {
            setMessage(new Type11Message(ErrorsEnum.setDate.getMessage()));
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Accepts digits with an optional point and one or two decimals. "5" and "5.25" pass, while
     * "5.255", ".5" and "5." fail.
     */
    private boolean validateTip(String tip) {
        return tip.matches("^[0-9]+(\\.[0-9]{1,2})?$");
    }

    /**
     * Sends the system-log command with the second argument set to 1 and returns true once any
     * reply arrives. The status is not checked.
     */
    public boolean removeSystemLog() {
        try {
            this.getOutputStream().write(CommandBuilder.systemLog((byte) 0, (byte) 1).toByteArray());
            logRequest();
            this.getResponseWithDefaultTimeout();
            return true;
        } catch (ArrayIndexOutOfBoundsException e) {
            setMessage(new Type11Message(ErrorsEnum.remove_log.getMessage()));
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            setMessage(new Type11Message(ErrorsEnum.remove_log.getMessage()));
            e.printStackTrace();
        } catch (NullPointerException e) {
            setMessage(new Type11Message(ErrorsEnum.remove_log.getMessage()));
            e.printStackTrace();
        } catch (IOException e) {
            setMessage(new Type11Message(ErrorsEnum.remove_log.getMessage()));
            e.printStackTrace();
        } catch (TimeoutException e) {
            setMessage(new Type11Message(ErrorsEnum.remove_log.getMessage()));
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sends the system-log command with both arguments 0, then reads the file named "mpi" with
     * ".log" through getFile. getFile's null return for a failed read is passed straight on.
     */
    public byte[] getSystemLog() {
        try {
            this.getOutputStream().write(CommandBuilder.systemLog((byte) 0, (byte) 0).toByteArray());
            logRequest();
            this.getResponseWithDefaultTimeout();
            return this.getFile("mpi", ".log");
        } catch (ArrayIndexOutOfBoundsException e) {
            setMessage(new Type11Message(ErrorsEnum.get_system_log.getMessage()));
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            setMessage(new Type11Message(ErrorsEnum.get_system_log.getMessage()));
            e.printStackTrace();
        } catch (NullPointerException e) {
            setMessage(new Type11Message(ErrorsEnum.get_system_log.getMessage()));
            e.printStackTrace();
        } catch (IOException e) {
            setMessage(new Type11Message(ErrorsEnum.get_system_log.getMessage()));
            e.printStackTrace();
        } catch (TimeoutException e) {
            setMessage(new Type11Message(ErrorsEnum.get_system_log.getMessage()));
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Decodes the track bytes with the platform charset and matches the whole string against
     * TRACK2_REGEX. It returns group 7, or null when the string does not match.
     */
    private String parseServiceCode(byte[] track2) {
        String track2Str = new String(track2);
        try {
            Pattern track2Patern = Pattern.compile(TRACK2_REGEX);
            Matcher track2Matcher = track2Patern.matcher(track2Str);
            if (!track2Matcher.matches()) {
                return null;
            }
            return track2Matcher.group(7);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Aborts the current reader transaction, reads its acknowledgement, shows "Transaction
     * Aborted." and reads that reply too, then holds the text for two seconds.
     */
    public void abortTransaction() {
        try {
            this.getOutputStream().write(CommandBuilder.abortTransaction().toByteArray());
            logRequest();
            this.getResponseWithDefaultTimeout();
            this.getOutputStream().write(CommandBuilder.displayText("Transaction Aborted.".getBytes()).toByteArray());
            this.getResponseWithDefaultTimeout();
            Thread.sleep(2000L);
        } catch (ArrayIndexOutOfBoundsException e) {
            setMessage(new Type11Message(ErrorsEnum.abort_transaction.getMessage()));
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            setMessage(new Type11Message(ErrorsEnum.abort_transaction.getMessage()));
            e.printStackTrace();
        } catch (NullPointerException e) {
            setMessage(new Type11Message(ErrorsEnum.abort_transaction.getMessage()));
            e.printStackTrace();
        } catch (TimeoutException e) {
            setMessage(new Type11Message(ErrorsEnum.abort_transaction.getMessage()));
            e.printStackTrace();
        } catch (InterruptedException e) {
            setMessage(new Type11Message(ErrorsEnum.abort_transaction.getMessage()));
            e.printStackTrace();
        } catch (IOException e) {
            setMessage(new Type11Message(ErrorsEnum.abort_transaction.getMessage()));
            e.printStackTrace();
        }
    }

    /**
     * Asks the customer for a tip on the reader and stores the typed text in hostRequest when it
     * matches validateTip. Callers carry on whatever happens here: a cancel or a bad entry only
     * changes message.
     */
    public void tipTransaction() {
        try {
            List<Tlv> tipData = new ArrayList<Tlv>();

            // The entry-format and script-id bytes are passed to the reader as they stand.
            Tlv tipDataTlv = Tlv.createPrimitive(TlvTags.NUMERIC_ENTRY_FORMAT, new byte[]{0, 0, 0, 0x2d, 0, 0});
            tipData.add(tipDataTlv);

            Tlv scriptId = Tlv.createPrimitive(TlvTags.SCRIPT_ID, new byte[]{0x06, 0x02});
            tipData.add(scriptId);

            Tlv tipTlv = Tlv.createConstructed(TlvTags.COMMAND_DATA, tipData);
            byte[] tipBytedata = tipTlv.encode();
            this.getOutputStream().write(CommandBuilder.numericDataEntry(tipBytedata).toByteArray());
            logRequest();
            final PEDResponse response = this.getResponseWithDefaultTimeout();
            if (validateSw1Sw2(response.getSw1(), response.getSw2())) {
                final List<Tlv> tiptlv = Tlv.parseList(response.getData(), true);
                // The entered value is used as ASCII text, so for example "2.50" is stored as that
                // string.
                String tipAmount = new String(ResponseManager.firstMatch(tiptlv, TlvTags.NUMERIC_ENTRY_VALUE).getValue());
                if (!validateTip(tipAmount)) {
                    setMessage(new Type11Message(ErrorsEnum.tip_validaiton_exception.getMessage()));
                    return;
                }
                hostRequest.setTipAmount(tipAmount);
            } else if (validateSw1Sw2(response.getSw1(), response.getSw2(), 159, 65)) {
                // A cancel on the tip screen is recorded as a Type00Message, unlike the
                // Type11Message used for other failures here.
                setMessage(new Type00Message(ErrorsEnum.chip_transaction_user_cancelled.getMessage()));
                return;
            } else {
                setMessage(new Type11Message(ErrorsEnum.tip_transaction.getMessage()));
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            setMessage(new Type11Message(ErrorsEnum.tip_transaction.getMessage()));
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            setMessage(new Type11Message(ErrorsEnum.tip_transaction.getMessage()));
            e.printStackTrace();
        } catch (NullPointerException e) {
            setMessage(new Type11Message(ErrorsEnum.tip_transaction.getMessage()));
            e.printStackTrace();
        } catch (IOException e) {
            setMessage(new Type11Message(ErrorsEnum.tip_transaction.getMessage()));
            e.printStackTrace();
        } catch (TimeoutException e) {
            setMessage(new Type11Message(ErrorsEnum.tip_transaction.getMessage()));
            e.printStackTrace();
        } catch (TLVParseException e) {
            setMessage(new Type11Message(ErrorsEnum.tip_transaction.getMessage()));
            e.printStackTrace();
        } catch (NoTlvsFoundException e) {
            setMessage(new Type11Message(ErrorsEnum.tip_transaction.getMessage()));
            e.printStackTrace();
        } catch (Exception e) {
            setMessage(new Type11Message(ErrorsEnum.tip_transaction.getMessage()));
            e.printStackTrace();
        }
    }

    /**
     * Sends disconnect, reads the reply and waits two seconds. Failures are recorded under the
     * show_text message.
     */
    public void disconnect() {
        try {
            this.getOutputStream().write(CommandBuilder.disconnect().toByteArray());
            logRequest();
            this.getResponseWithDefaultTimeout();
            Thread.sleep(2000L);
        } catch (ArrayIndexOutOfBoundsException e) {
            setMessage(new Type11Message(ErrorsEnum.show_text.getMessage()));
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            setMessage(new Type11Message(ErrorsEnum.show_text.getMessage()));
            e.printStackTrace();
        } catch (NullPointerException e) {
            setMessage(new Type11Message(ErrorsEnum.show_text.getMessage()));
            e.printStackTrace();
        } catch (IOException e) {
            setMessage(new Type11Message(ErrorsEnum.show_text.getMessage()));
            e.printStackTrace();
        } catch (TimeoutException e) {
            setMessage(new Type11Message(ErrorsEnum.show_text.getMessage()));
            e.printStackTrace();
        } catch (InterruptedException e) {
            setMessage(new Type11Message(ErrorsEnum.show_text.getMessage()));
            e.printStackTrace();
        }
    }

    /**
     * Returns the reader's identifier-to-version pairs from each child of the response template.
     * The result is always a map, never null: it is empty, or holds the pairs read before a
     * failure, when something goes wrong. A reply whose first tag is not the template returns an
     * empty map and sets no message.
     */
    public Map<String, String> getConfiguration() {
        Map<String, String> list = new HashMap<String, String>();
        try {
            this.getOutputStream().write(CommandBuilder.getConfiguration().toByteArray());
            logRequest();
            final PEDResponse response = this.getResponseWithDefaultTimeout();
            if (validateSw1Sw2(response.getSw1(), response.getSw2())) {
                final List<Tlv> tlvs = Tlv.parseList(response.getData(), true);
                Tlv constructedTag;
                if (!tlvs.isEmpty() && (constructedTag = tlvs.get(0)).getTag().getTagString().equals(TlvTags.RESPONSE_TEMPLATE.getTagString())) {
                    for (int i = 0; i < constructedTag.getChildren().size(); i++) {

                        Tlv tag = (Tlv) constructedTag.getChildren().get(i);

                        Tlv keyTlv = Tlv.findByTag(tag.getChildren(), TlvTags.IDENTIFIER);
                        Tlv valueTlv = Tlv.findByTag(tag.getChildren(), TlvTags.VERSION);
                        // Hex-encoding and decoding give back the same bytes, which are then read
                        // as platform-charset text. A repeated identifier replaces the earlier
                        // version in the map.
                        list.put(new String(ISOUtil.hex2byte(ISOUtil.hexString(keyTlv.getValue()))),
                                new String(ISOUtil.hex2byte(ISOUtil.hexString(valueTlv.getValue()))));
                    }
                    return list;
                }
            } else {
                setMessage(new Type11Message(ErrorsEnum.getConfiguration.getMessage()));
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            setMessage(new Type11Message(ErrorsEnum.getConfiguration.getMessage()));
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            setMessage(new Type11Message(ErrorsEnum.getConfiguration.getMessage()));
            e.printStackTrace();
        } catch (NullPointerException e) {
            setMessage(new Type11Message(ErrorsEnum.getConfiguration.getMessage()));
            e.printStackTrace();
        } catch (IOException e) {
            setMessage(new Type11Message(ErrorsEnum.getConfiguration.getMessage()));
            e.printStackTrace();
        } catch (TLVParseException e) {
            setMessage(new Type11Message(ErrorsEnum.getConfiguration.getMessage()));
            e.printStackTrace();
        } catch (Exception e) {
            setMessage(new Type11Message(ErrorsEnum.getConfiguration.getMessage()));
            e.printStackTrace();
        }
        return list;
    }

}
