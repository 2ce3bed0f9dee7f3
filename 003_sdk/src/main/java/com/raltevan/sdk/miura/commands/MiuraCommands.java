/*
 * Builds framed request packets for a card reader as Command objects; nothing here does any I/O to
 * a device. Each public builder sets fixed header bytes: NAD 0x01, PCB 0x00, a base LEN of 0x04,
 * and its own CLA, INS, P1 and P2. It then stores a label in the static command field and passes
 * everything to one of three framing methods. Those methods add an optional length-prefixed data
 * field and an optional trailing expected-length byte, raise LEN to count every byte from CLA up
 * to the checksum, and append an XOR checksum of the frame. They also replace the static logs list
 * with the label and the frame in hex, so every builder sets command before it calls a framing
 * method.
 */
package com.raltevan.sdk.miura.commands;

import com.raltevan.sdk.miura.emv.tlv.ISOUtil;
import com.raltevan.sdk.miura.logging.Log;
import com.raltevan.sdk.miura.logging.LogsEnum;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class holds Commands related to Miura
 */
public class MiuraCommands {

    /**
     * Log label read by the framing methods. Each builder overwrites it just before framing, so it
     * names the most recent request. resetDeviceReboot stores the same label as resetDevice, and
     * GET_SYSTEM_CLOCK the same as SYSTEM_CLOCK, so their log entries look alike.
     */
    public static String command = null;
    /**
     * Shared by all framing methods and cleared at the start of each logging step, so it holds
     * only the two entries of the last request framed. A caller that wants older entries must copy
     * them before the next builder call.
     */
    public static List<Log> logs = new ArrayList<>();

    /**
     * Frames a request with data: the header, one Lc byte holding data.length, the data, a 0x00
     * byte only when LE is zero, then the checksum. With LEN 0x04, three data bytes and LE 0, LEN
     * becomes 4 + 4 = 8, then 9, giving NAD PCB 09 CLA INS P1 P2 03 d1 d2 d3 00 LRC. A non-zero LE
     * is not written at all. With null data nothing is written, setData and setCommandCreated are
     * not called, and the logged hex is empty.
     */
    public static Command sendCommand(byte NAD, byte PCB, byte LEN,
                                      byte CLA, byte INS, byte P1,
                                      byte P2, byte[] data, byte LE) throws IOException {


        ByteArrayOutputStream requestPacketBuffer = new ByteArrayOutputStream();
        byte[] packet = new byte[]{NAD, PCB, LEN, CLA, INS, P1, P2};
        byte[] packet_lrc = null;

        Command request = new Command();
        try {
            if (data != null) {

                // The byte casts keep only the low eight bits, so the sum wraps modulo 256. With
                // LEN 0x04, a 251-byte data array already wraps LEN to 0x00, and the Lc byte
                // written next carries only data.length mod 256.
                packet[2] = (byte) (packet[2] + (byte) (data.length + 1));

                requestPacketBuffer.write(packet, 0, packet.length);
                requestPacketBuffer.write((byte) data.length);
                requestPacketBuffer.write(data);
                // In this method only a zero LE adds a byte, and the byte written is that zero.
                // Its length is added on the copied array because the header already in the stream
                // has the old LEN.
                if (LE == 0)
                {
                    requestPacketBuffer.write(LE);

                    packet_lrc = requestPacketBuffer.toByteArray();

                    // toByteArray returns a new array, so raising index 2 here changes the LEN
                    // that is both checksummed and sent. The stream's own copy still has the old
                    // LEN, which is why it is reset below.
                    packet_lrc[2] = (byte) (packet_lrc[2] + (byte) (1));
                }
                else
                {
                    packet_lrc = requestPacketBuffer.toByteArray();
                }

                // XOR of every byte from NAD through the last data or zero byte. For resetDevice
                // the bytes 01 00 05 D0 00 00 00 00 give 01^05 = 04, then 04^D0 = D4.
                byte lrc = 0;
                for (int i = 0; i < packet_lrc.length; i++) {
                    lrc ^= packet_lrc[i];
                }

                // Without this reset the stream would hold the stale-LEN header. It is emptied and
                // refilled from packet_lrc, whose LEN is final, and only then is the checksum
                // appended.
                requestPacketBuffer.reset();

                requestPacketBuffer.write(packet_lrc, 0, packet_lrc.length);

                requestPacketBuffer.write((byte) lrc);

                request.setData(requestPacketBuffer.toByteArray());
                request.setCommandCreated(true);
            }
        } catch (Exception e) {
            // The exception is printed and not rethrown, so the caller still gets a Command,
            // possibly without data or the created flag. Closing a ByteArrayOutputStream has no
            // effect, so this close and the one in finally leave the buffer readable for the log
            // step.
            e.printStackTrace();
            requestPacketBuffer.close();
        } finally {
            requestPacketBuffer.close();
        }

        //Record request logs
        {
            // Cleared first so the list describes only this request; the label comes from the
            // static field set by the calling builder.
            logs.clear();

            logs.add(new Log(LogsEnum.log_request_command, command));
            // On success this is the complete frame including the checksum. After an exception it
            // is whatever bytes had been written before the failure.
            logs.add(new Log(LogsEnum.log_request, ISOUtil.hexString(requestPacketBuffer.toByteArray())));
        }
        return request;
    }

    /**
     * Same framing as sendCommand, with the LE test reversed: a non-zero LE is appended and
     * counted in LEN, and a zero LE adds nothing. A non-null empty data array still writes an Lc
     * of 0x00 that counts toward LEN. READ_BINARY(0x0100, 0x40) gives 01 00 06 00 B0 01 00 00 40
     * F6.
     */
    public static Command sendReadCommand(byte NAD, byte PCB, byte LEN,
                                          byte CLA, byte INS, byte P1,
                                          byte P2, byte[] data, byte LE) throws IOException {


        ByteArrayOutputStream requestPacketBuffer = new ByteArrayOutputStream();
        byte[] packet = new byte[]{NAD, PCB, LEN, CLA, INS, P1, P2};
        byte[] packet_lrc = null;

        Command request = new Command();
        try {
            if (data != null) {

                packet[2] = (byte) (packet[2] + (byte) (data.length + 1));

                requestPacketBuffer.write(packet, 0, packet.length);
                requestPacketBuffer.write((byte) data.length);
                requestPacketBuffer.write(data);
                // When READ_BINARY's length is 0 or 256, the cast makes LE zero and this branch is
                // skipped, so no expected-length byte is sent.
                if (LE != 0)
                {
                    requestPacketBuffer.write(LE);

                    packet_lrc = requestPacketBuffer.toByteArray();

                    packet_lrc[2] = (byte) (packet_lrc[2] + (byte) (1));
                }
                else
                {
                    packet_lrc = requestPacketBuffer.toByteArray();
                }

                byte lrc = 0;
                for (int i = 0; i < packet_lrc.length; i++) {
                    lrc ^= packet_lrc[i];
                }

                requestPacketBuffer.reset();

                requestPacketBuffer.write(packet_lrc, 0, packet_lrc.length);

                requestPacketBuffer.write((byte) lrc);

                request.setData(requestPacketBuffer.toByteArray());
                request.setCommandCreated(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            requestPacketBuffer.close();
        } finally {
            requestPacketBuffer.close();
        }

        //Record request logs
        {
            logs.clear();

            logs.add(new Log(LogsEnum.log_request_command, command));
            logs.add(new Log(LogsEnum.log_request, ISOUtil.hexString(requestPacketBuffer.toByteArray())));
        }
        return request;
    }

    /**
     * Frames a header-only request with no Lc byte. A zero LE appends 0x00 and raises LEN by one;
     * a non-zero LE is dropped. Every builder here that calls it passes LEN 0x04 and LE 0x00, so
     * each frame is nine bytes with LEN 05.
     */
    public static Command sendCommandWithOutData(byte NAD, byte PCB, byte LEN,
                                                 byte CLA, byte INS, byte P1,
                                                 byte P2, byte LE) throws IOException {


        ByteArrayOutputStream requestPacketBuffer = new ByteArrayOutputStream();
        byte[] packet = new byte[]{NAD, PCB, LEN, CLA, INS, P1, P2};
        byte[] packet_lrc = null;

        Command request = new Command();
        try {

            requestPacketBuffer.write(packet, 0, packet.length);
            if (LE == 0)
            {
                requestPacketBuffer.write(LE);

                packet_lrc = requestPacketBuffer.toByteArray();

                packet_lrc[2] = (byte) (packet_lrc[2] + (byte) (1));
            }
            else
            {
                packet_lrc = requestPacketBuffer.toByteArray();
            }

            byte lrc = 0;
            for (int i = 0; i < packet_lrc.length; i++) {
                lrc ^= packet_lrc[i];
            }

            // Same reason as in sendCommand: the stream still holds the pre-increment LEN when LE
            // is zero.
            requestPacketBuffer.reset();

            requestPacketBuffer.write(packet_lrc, 0, packet_lrc.length);

            requestPacketBuffer.write((byte) lrc);

            request.setData(requestPacketBuffer.toByteArray());
            request.setCommandCreated(true);
        } catch (Exception e) {
            e.printStackTrace();
            requestPacketBuffer.close();
        } finally {
            requestPacketBuffer.close();
        }

        //Record request logs
        {
            logs.clear();

            logs.add(new Log(LogsEnum.log_request_command, command));
            logs.add(new Log(LogsEnum.log_request, ISOUtil.hexString(requestPacketBuffer.toByteArray())));
        }
        return request;

    }

    /**
     * Passes the caller's bytes through unchanged as the data field; null data yields a Command
     * without data.
     */
    public static Command createDisplayText(byte[] data) throws IOException {

        // NAD , PCB , LEN, CLA, INS, P1 , P2 , DATA

        byte NAD = 0x01;
        byte PCB = 0x00;
        byte LEN = 0x04;

        byte CLA = (byte) 0xD2;
        byte INS = 0x01;

        byte P1 = 0x01;
        byte P2 = 0x00;

        byte LE = 0x00;

        command = "createDisplayText";
        return sendCommand(NAD, PCB, LEN, CLA, INS, P1, P2, data, LE);
    }

    /**
     * Frame 01 00 05 D0 00 00 00 00 D4. It differs from resetDeviceReboot only in P1.
     */
    public static Command resetDevice() throws IOException {

        // NAD, PCB, LEN, CLA, INS, P1, P2, DATA

        byte NAD = 0x01;
        byte PCB = 0x00;
        byte LEN = 0x04;

        byte CLA = (byte) 0xD0;
        byte INS = 0x00;

        byte P1 = 0x00;
        byte P2 = 0x00;

        byte LE = 0x00;

        command = "resetDevice";
        return sendCommandWithOutData(NAD, PCB, LEN, CLA, INS, P1, P2, LE);
    }

    /**
     * P1 0x01 is the only header difference from resetDevice, so the checksum becomes D5.
     */
    public static Command resetDeviceReboot() throws IOException {

        // NAD, PCB, LEN, CLA, INS, P1, P2, DATA

        byte NAD = 0x01;
        byte PCB = 0x00;
        byte LEN = 0x04;

        byte CLA = (byte) 0xD0;
        byte INS = 0x00;

        byte P1 = 0x01;
        byte P2 = 0x00;

        byte LE = 0x00;

        command = "resetDevice";
        return sendCommandWithOutData(NAD, PCB, LEN, CLA, INS, P1, P2, LE);
    }

    public static Command P2PEStatus() throws IOException {

        // NAD, PCB, LEN, CLA, INS, P1, P2, DATA

        byte NAD = 0x01;
        byte PCB = 0x00;
        byte LEN = 0x04;

        byte CLA = (byte) 0xEE;
        byte INS = (byte) 0xE0;

        byte P1 = 0x00;
        byte P2 = 0x00;

        byte LE = 0x00;

        command = "P2PEStatus";
        return sendCommandWithOutData(NAD, PCB, LEN, CLA, INS, P1, P2, LE);
    }

    /**
     * The caller chooses P1, and data is required for a framed packet because sendCommand writes
     * nothing for null.
     */
    public static Command CARD_STATUS(byte[] data, byte p1Value) throws IOException {

        // NAD, PCB, LEN, CLA, INS, P1, P2, DATA

        byte NAD = 0x01;
        byte PCB = 0x00;
        byte LEN = 0x04;

        byte CLA = (byte) 0xD0;
        byte INS = (byte) 0x60;

        byte P1 = (byte) p1Value;
        byte P2 = 0x00;

        byte LE = 0x00;

        command = "CARD_STATUS";
        return sendCommand(NAD, PCB, LEN, CLA, INS, P1, P2, data, LE);
    }

    /**
     * Shares INS 0x01 with createDisplayText but uses CLA D0, so the two produce different frames.
     */
    public static Command GET_CONFIGURATION() throws IOException {

        // NAD, PCB, LEN, CLA, INS, P1, P2, DATA

        byte NAD = 0x01;
        byte PCB = 0x00;
        byte LEN = 0x04;

        byte CLA = (byte) 0xD0;
        byte INS = 0x01;

        byte P1 = (byte) 0x00;
        byte P2 = 0x00;

        byte LE = 0x00;

        command = "GET_CONFIGURATION";
        return sendCommandWithOutData(NAD, PCB, LEN, CLA, INS, P1, P2, LE);
    }

    /**
     * One of several D2-class builders that set P2 to 0x01, along with GET_SECURE_PAN and
     * DISPLAY_IMAGE.
     */
    public static Command GET_NUMERIC_DATA(byte[] data) throws IOException {

        // NAD, PCB, LEN, CLA, INS, P1, P2, DATA

        byte NAD = 0x01;
        byte PCB = 0x00;
        byte LEN = 0x04;

        byte CLA = (byte) 0xD2;
        byte INS = (byte) 0x04;

        byte P1 = (byte) 0x00;
        byte P2 = (byte) 0x01;

        byte LE = 0x00;

        command = "GET_NUMERIC_DATA";
        return sendCommand(NAD, PCB, LEN, CLA, INS, P1, P2, data, LE);
    }

    public static Command GET_SECURE_PAN(byte[] data) throws IOException {

        // NAD, PCB, LEN, CLA, INS, P1, P2, DATA

        byte NAD = 0x01;
        byte PCB = 0x00;
        byte LEN = 0x04;

        byte CLA = (byte) 0xD2;
        byte INS = 0x5A;

        byte P1 = (byte) 0x00;
        byte P2 = (byte) 0x01;

        byte LE = 0x00;

        command = "GET_SECURE_PAN";
        return sendCommand(NAD, PCB, LEN, CLA, INS, P1, P2, data, LE);
    }

    public static Command DISPLAY_IMAGE(byte[] data) throws IOException {

        // NAD, PCB, LEN, CLA, INS, P1, P2, DATA

        byte NAD = 0x01;
        byte PCB = 0x00;
        byte LEN = 0x04;

        byte CLA = (byte) 0xD2;
        byte INS = (byte) 0xD2;

        byte P1 = (byte) 0x00;
        byte P2 = (byte) 0x01;

        byte LE = 0x00;

        command = "DISPLAY_IMAGE";
        return sendCommand(NAD, PCB, LEN, CLA, INS, P1, P2, data, LE);
    }

    /**
     * Same D2 class as DISPLAY_IMAGE but with INS B0 and P2 0x00.
     */
    public static Command UPDATE_BOOT_LOGO(byte[] data) throws IOException {

        // NAD, PCB, LEN, CLA, INS, P1, P2, DATA

        byte NAD = 0x01;
        byte PCB = 0x00;
        byte LEN = 0x04;

        byte CLA = (byte) 0xD2;
        byte INS = (byte) 0xB0;

        byte P1 = (byte) 0x00;
        byte P2 = (byte) 0x00;

        byte LE = 0x00;

        command = "UPDATE_BOOT_LOGO";
        return sendCommand(NAD, PCB, LEN, CLA, INS, P1, P2, data, LE);
    }

    public static Command PRINT_TEXT(byte[] data) throws IOException {

        // NAD, PCB, LEN, CLA, INS, P1, P2, DATA

        byte NAD = 0x01;
        byte PCB = 0x00;
        byte LEN = 0x04;

        byte CLA = (byte) 0xD2;
        byte INS = (byte) 0xA1;

        byte P1 = (byte) 0x00;
        byte P2 = (byte) 0x00;

        byte LE = 0x00;

        command = "PRINT_TEXT";
        return sendCommand(NAD, PCB, LEN, CLA, INS, P1, P2, data, LE);
    }

    /**
     * Uses CLA 0x00, unlike the D0, D2, DE and EE classes used by the other builders, except
     * STREAM_BINARY and READ_BINARY.
     */
    public static Command SELECT_FILE(byte p1Value, byte p2Value, byte[] data) throws IOException {

        // NAD, PCB, LEN, CLA, INS, P1, P2, DATA

        byte NAD = 0x01;
        byte PCB = 0x00;
        byte LEN = 0x04;

        byte CLA = (byte) 0x00;
        byte INS = (byte) 0xA4;

        byte P1 = (byte) p1Value;
        byte P2 = (byte) p2Value;

        byte LE = 0x00;

        command = "SELECT_FILE";
        return sendCommand(NAD, PCB, LEN, CLA, INS, P1, P2, data, LE);
    }

    /**
     * P1 and P2 are taken unchanged from the caller, with no range check.
     */
    public static Command STREAM_BINARY(byte P1, byte P2, byte[] data) throws IOException {

        // NAD, PCB, LEN, CLA, INS, P1, P2, DATA

        byte NAD = 0x01;
        byte PCB = 0x00;
        byte LEN = 0x04;

        byte CLA = (byte) 0x00;
        byte INS = (byte) 0xD7;

        byte LE = 0x00;

        command = "STREAM_BINARY";
        return sendCommand(NAD, PCB, LEN, CLA, INS, P1, P2, data, LE);
    }

    /**
     * Encodes a read position into P1, P2 and an optional data byte, then frames it with
     * sendReadCommand. Offsets above 8388607 match neither branch and leave P1, P2 at 0x00 with
     * empty data, the same frame as offset 0. Negative offsets take the first branch.
     */
    public static Command READ_BINARY(int offset, int length) throws IOException {


        byte P1 = (byte) 0x00;
        byte P2 = (byte) 0x00;
        byte[] data = new byte[]{};

        // 32767 is 0x7FFF, so here P1 is the high byte with its top bit clear; for example, 0x1234
        // gives P1 0x12 and P2 0x34. The data stays empty but still produces an Lc of 0x00. At
        // 32768, the second branch gives P1 0x80, P2 0x80 and data 00.
        if (offset <= 32767) {
            P1 = (byte) ((offset >> 8) & 0xff);
            P2 = (byte) (offset & 0xff);

        } else if (offset > 32767 && offset <= 8388607) {

            // Offsets from 32768 to 8388607 set P1's top bit and carry bits 16 to 22 in the rest
            // of P1, while P2 takes bits 8 to 15 and the one data byte bits 0 to 7. For example,
            // 0x012345 gives P1 0x81, P2 0x23 and data 45.
            P1 = (byte) (0x80 + ((offset >> 16) & 0xff));
            P2 = (byte) ((offset >> 8) & 0xff);
            data = new byte[]{(byte) (offset & 0xff)};
        }


        // NAD, PCB, LEN, CLA, INS, P1, P2, DATA

        byte NAD = 0x01;
        byte PCB = 0x00;
        byte LEN = 0x04;

        byte CLA = (byte) 0x00;
        byte INS = (byte) 0xB0;


        // Only the low eight bits of length survive, so 0x40 is sent as 40, and 256 becomes zero,
        // which sends no expected-length byte.
        byte LE = (byte) length;

        command = "READ_BINARY";
        return sendReadCommand(NAD, PCB, LEN, CLA, INS, P1, P2, data, LE);
    }

    /**
     * Header-only request; the caller's P1 is the only variable byte.
     */
    public static Command KEYBOARD_STATUS(byte p1Value) throws IOException {

        // NAD, PCB, LEN, CLA, INS, P1, P2, DATA

        byte NAD = 0x01;
        byte PCB = 0x00;
        byte LEN = 0x04;

        byte CLA = (byte) 0xD0;
        byte INS = (byte) 0x61;

        byte P1 = (byte) p1Value;
        byte P2 = 0x00;

        byte LE = 0x00;

        command = "KEYBOARD_STATUS";
        return sendCommandWithOutData(NAD, PCB, LEN, CLA, INS, P1, P2, LE);
    }

    /**
     * Same D0 class as KEYBOARD_STATUS and CARD_STATUS, with INS 0x62 and no caller input.
     */
    public static Command BATTERY_STATUS() throws IOException {

        // NAD, PCB, LEN, CLA, INS, P1, P2, DATA

        byte NAD = 0x01;
        byte PCB = 0x00;
        byte LEN = 0x04;

        byte CLA = (byte) 0xD0;
        byte INS = (byte) 0x62;

        byte P1 = (byte) 0x00;
        byte P2 = 0x00;

        byte LE = 0x00;

        command = "BATTERY_STATUS";
        return sendCommandWithOutData(NAD, PCB, LEN, CLA, INS, P1, P2, LE);
    }

    /**
     * One of three EE-class builders, with P2PEStatus at E0, this at E1 and P2PE_INJECT at E2.
     * None carries data.
     */
    public static Command P2PE_INITIALISE() throws IOException {

        // NAD, PCB, LEN, CLA, INS, P1, P2, DATA

        byte NAD = 0x01;
        byte PCB = 0x00;
        byte LEN = 0x04;

        byte CLA = (byte) 0xEE;
        byte INS = (byte) 0xE1;

        byte P1 = (byte) 0x00;
        byte P2 = 0x00;

        byte LE = 0x00;

        command = "P2PE_INITIALISE";
        return sendCommandWithOutData(NAD, PCB, LEN, CLA, INS, P1, P2, LE);
    }

    public static Command P2PE_INJECT() throws IOException {

        // NAD, PCB, LEN, CLA, INS, P1, P2, DATA

        byte NAD = 0x01;
        byte PCB = 0x00;
        byte LEN = 0x04;

        byte CLA = (byte) 0xEE;
        byte INS = (byte) 0xE2;

        byte P1 = (byte) 0x00;
        byte P2 = 0x00;

        byte LE = 0x00;

        command = "P2PE_INJECT";
        return sendCommandWithOutData(NAD, PCB, LEN, CLA, INS, P1, P2, LE);
    }

    /**
     * DE-class request with P1 0x01; START_TRANSACTION and CONTINUE_TRANSACTION share CLA DE with
     * INS D1 and D2.
     */
    public static Command ONLINE_PIN(byte[] data) throws IOException {

        // NAD, PCB, LEN, CLA, INS, P1, P2, DATA

        byte NAD = 0x01;
        byte PCB = 0x00;
        byte LEN = 0x04;

        byte CLA = (byte) 0xDE;
        byte INS = (byte) 0xD6;

        byte P1 = (byte) 0x01;
        byte P2 = 0x00;

        byte LE = 0x00;

        command = "ONLINE_PIN";
        return sendCommand(NAD, PCB, LEN, CLA, INS, P1, P2, data, LE);
    }

    public static Command START_TRANSACTION(byte[] data) throws IOException {

        // NAD, PCB, LEN, CLA, INS, P1, P2, DATA

        byte NAD = 0x01;
        byte PCB = 0x00;
        byte LEN = 0x04;

        byte CLA = (byte) 0xDE;
        byte INS = (byte) 0xD1;

        byte P1 = (byte) 0x00;
        byte P2 = 0x00;

        byte LE = 0x00;

        command = "START_TRANSACTION";
        return sendCommand(NAD, PCB, LEN, CLA, INS, P1, P2, data, LE);
    }

    public static Command CONTINUE_TRANSACTION(byte[] data) throws IOException {

        // NAD, PCB, LEN, CLA, INS, P1, P2, DATA

        byte NAD = 0x01;
        byte PCB = 0x00;
        byte LEN = 0x04;

        byte CLA = (byte) 0xDE;
        byte INS = (byte) 0xD2;

        byte P1 = (byte) 0x00;
        byte P2 = 0x00;

        byte LE = 0x00;

        command = "CONTINUE_TRANSACTION";
        return sendCommand(NAD, PCB, LEN, CLA, INS, P1, P2, data, LE);
    }

    /**
     * Same header as CONTINUE_TRANSACTION but framed without Lc or data, so LEN ends at 05 instead
     * of including a data field.
     */
    public static Command CONTINUE_TRANSACTION_WITHOUT_DATA() throws IOException {

        // NAD, PCB, LEN, CLA, INS, P1, P2, DATA

        byte NAD = 0x01;
        byte PCB = 0x00;
        byte LEN = 0x04;

        byte CLA = (byte) 0xDE;
        byte INS = (byte) 0xD2;

        byte P1 = (byte) 0x00;
        byte P2 = 0x00;

        byte LE = 0x00;

        command = "CONTINUE_TRANSACTION";
        return sendCommandWithOutData(NAD, PCB, LEN, CLA, INS, P1, P2, LE);
    }

    /**
     * Shares CLA D0 and INS 0x10 with SYSTEM_CLOCK. Only the absence of a data field tells the two
     * frames apart, and both log the label SYSTEM_CLOCK.
     */
    public static Command GET_SYSTEM_CLOCK() throws IOException {


        // NAD, PCB, LEN, CLA, INS, P1, P2, DATA

        byte NAD = 0x01;
        byte PCB = 0x00;
        byte LEN = 0x04;

        byte CLA = (byte) 0xD0;
        byte INS = (byte) 0x10;

        byte P1 = (byte) 0x00;
        byte P2 = 0x00;

        byte LE = 0x00;

        command = "SYSTEM_CLOCK";
        return sendCommandWithOutData(NAD, PCB, LEN, CLA, INS, P1, P2, LE);
    }

    /**
     * Sends the caller's bytes as data under the same header as GET_SYSTEM_CLOCK.
     */
    public static Command SYSTEM_CLOCK(byte[] data) throws IOException {

        // NAD, PCB, LEN, CLA, INS, P1, P2, DATA

        byte NAD = 0x01;
        byte PCB = 0x00;
        byte LEN = 0x04;

        byte CLA = (byte) 0xD0;
        byte INS = (byte) 0x10;

        byte P1 = (byte) 0x00;
        byte P2 = 0x00;

        byte LE = 0x00;

        command = "SYSTEM_CLOCK";
        return sendCommand(NAD, PCB, LEN, CLA, INS, P1, P2, data, LE);
    }

    /**
     * Both P1 and P2 come from the caller, and no data field is sent.
     */
    public static Command SYSTEM_LOG(byte p1Value, byte p2Value) throws IOException {


        // NAD, PCB, LEN, CLA, INS, P1, P2, DATA

        byte NAD = 0x01;
        byte PCB = 0x00;
        byte LEN = 0x04;

        byte CLA = (byte) 0xD0;
        byte INS = (byte) 0xE1;

        byte P1 = (byte) p1Value;
        byte P2 = (byte) p2Value;

        byte LE = 0x00;

        command = "SYSTEM_LOG";
        return sendCommandWithOutData(NAD, PCB, LEN, CLA, INS, P1, P2, LE);
    }

    /**
     * D0-class header-only request with INS 0xFF.
     */
    public static Command ABORT_TRANSACTION() throws IOException {


        // NAD, PCB, LEN, CLA, INS, P1, P2, DATA

        byte NAD = 0x01;
        byte PCB = 0x00;
        byte LEN = 0x04;

        byte CLA = (byte) 0xD0;
        byte INS = (byte) 0xFF;

        byte P1 = (byte) 0x00;
        byte P2 = 0x00;

        byte LE = 0x00;

        command = "ABORT_TRANSACTION";
        return sendCommandWithOutData(NAD, PCB, LEN, CLA, INS, P1, P2, LE);
    }

    /**
     * D0-class header-only request with INS 0xC0, framed like the other no-data builders as nine
     * bytes with LEN 05.
     */
    public static Command DISCONNECT() throws IOException {


        // NAD, PCB, LEN, CLA, INS, P1, P2, DATA

        byte NAD = 0x01;
        byte PCB = 0x00;
        byte LEN = 0x04;

        byte CLA = (byte) 0xD0;
        byte INS = (byte) 0xC0;

        byte P1 = (byte) 0x00;
        byte P2 = 0x00;

        byte LE = 0x00;

        command = "DISCONNECT";
        return sendCommandWithOutData(NAD, PCB, LEN, CLA, INS, P1, P2, LE);
    }

}
