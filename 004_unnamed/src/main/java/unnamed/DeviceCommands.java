package unnamed;

import com.raltevan.sdk.miura.emv.tlv.ISOUtil;
import com.raltevan.sdk.miura.logging.LogEntry;
import com.raltevan.sdk.miura.logging.LogsEnum;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the command packets sent to the device.
 * 
 */
public final class DeviceCommands {
	
	/** List of log events */
	public static List<LogEntry> logEntries = new ArrayList<LogEntry>();
	
	/** Used for device logging */
	public static String lastCommandName;
	
	/**
	 * This method builds a given command packet
	 * 
	 * @param NAD
	 * 			address of the device
	 * @param PCB
	 * 			Protocol Control Byte
	 * @param LEN
	 * 			length of the command packet
	 * @param CLA
	 * 			Class byte
	 * @param INS
	 * 			Instruction byte
	 * @param P1
	 * 			Param 1 byte
	 * @param P2
	 * 			Param 2 byte
	 * @param data
	 * 			data being sent to the device
	 * @param LE
	 * 			data length byte
	 * @return
	 * 			a built packet
	 * @throws IOException
	 */
	private static CommandRequest buildPacket(byte NAD, byte PCB, byte LEN,
			byte CLA, byte INS, byte P1, byte P2, byte[] data, byte LE) throws IOException {
		
		// Packet header
		byte[] packet = { 0x01, 0x00, 0x04, CLA, INS, P1, P2 };
		
		// Output stream to build command packet
		ByteArrayOutputStream requestPacketBuffer = new ByteArrayOutputStream();
		
		// resulting command packet to be sent
		CommandRequest request = new CommandRequest();
		// Layout is 01 00 LEN CLA INS P1 P2, then Lc (the data length), the data, LE and a
		// trailing LRC. LEN counts the bytes after itself up to LE. For example, 3 data bytes give
		// LEN = 4 + 1 + 3 + 1 = 9 and a 13-byte packet.
		try {
			// With null data nothing is written and neither setPacket nor setValid(true) is
			// called. The log then records an empty hex string.
			if (data != null) {
				// Write header to buffer
				packet[2] += data.length + 1;
				// LEN and Lc are one byte each, so data must be at most 249 bytes. Longer data
				// makes both wrap modulo 256.
				requestPacketBuffer.write(packet, 0, 7);
				// Write data length to buffer
				requestPacketBuffer.write(data.length);
				// Write data to buffer
				requestPacketBuffer.write(data);
				// Write LE to buffer
				requestPacketBuffer.write(0);
				// Convert buffer to byte array
				byte[] packet_lrc = requestPacketBuffer.toByteArray();
				// Set length data
				packet_lrc[2]++;
				// Calculate LRC byte
				byte lrc = 0;
				// The LRC is the XOR of every byte from the leading 01 through LE. It is appended
				// afterwards, so it does not cover itself.
				for (int i = 0; i < packet_lrc.length; i++) {
					lrc ^= packet_lrc[i];
				}
				// Reset packet buffer
				requestPacketBuffer.reset();
				// Write packet with LRC byte to buffer
				requestPacketBuffer.write(packet_lrc, 0, packet_lrc.length);
				requestPacketBuffer.write(lrc);
				// Convert buffer to byte array
				request.setPacket(requestPacketBuffer.toByteArray());
				request.setValid(true);
			}
		} catch (Exception ex) {
			// A failure is only printed, and request is returned without setValid(true).
			ex.printStackTrace();
			requestPacketBuffer.close();
		} finally {
			// Closing a ByteArrayOutputStream has no effect, which is why the buffer can still be
			// read for the log below.
			requestPacketBuffer.close();
		}
		
		// Send logs
		logEntries.clear();
		// logEntries is cleared on every build, so it only holds the two entries for the latest
		// packet. lastCommandName must be set before this method is called.
		logEntries.add(new LogEntry(LogsEnum.log_request_command, lastCommandName));
		// The logged hex is the whole packet including the LRC.
		logEntries.add(new LogEntry(LogsEnum.log_request, ISOUtil.hexString(requestPacketBuffer
				.toByteArray())));

		return request;
	}

	/**
	 * This method builds a read packet
	 * 
	 * @param NAD
	 * 			address of the device
	 * @param PCB
	 * 			Protocol Control Byte
	 * @param LEN
	 * 			length of the command packet
	 * @param CLA
	 * 			Class byte
	 * @param INS
	 * 			Instruction byte
	 * @param P1
	 * 			Param 1 byte
	 * @param P2
	 * 			Param 2 byte
	 * @param data
	 * 			data being sent to the device
	 * @param LE
	 * 			data length byte
	 * @return
	 * 			a built read packet
	 * @throws IOException
	 */
	private static CommandRequest buildReadPacket(byte NAD, byte PCB,
			byte LEN, byte CLA, byte INS, byte P1, byte P2, byte[] data,
			byte LE) throws IOException {
		
		// Packet header
		byte[] packet = { 0x01, 0x00, 0x04, 0x00, (byte) 0xb0, P1, P2 };
		
		// Output stream to build command packet
		ByteArrayOutputStream requestPacketBuffer = new ByteArrayOutputStream();
		
		// resulting command packet to be sent
		CommandRequest r = new CommandRequest();
		// Same layout as buildPacket, but CLA and INS are fixed to 00 B0 and LE is optional. A
		// null data array throws inside this try and ends in the catch path.
		try {
			// Write header to buffer
			packet[2] += data.length + 1;
			requestPacketBuffer.write(packet, 0, 7);
			// Write data length to buffer
			requestPacketBuffer.write(data.length);
			// Write data to buffer
			requestPacketBuffer.write(data);
			// An empty data array still writes an Lc of 00.
			byte[] packet_lrc;
			// Write LE to buffer
			if (LE != 0) {
				// A zero LE is left out entirely and is not counted in LEN.
				requestPacketBuffer.write(LE);
				// Convert buffer to byte array
				packet_lrc = requestPacketBuffer.toByteArray();
				
				// Set length data
				packet_lrc[2]++;
			} else {
				packet_lrc = requestPacketBuffer.toByteArray();
			}
			
			// Calculate LRC byte
			byte lrc = 0;
			// XOR of every byte from the leading 01 through LE (when present), appended last.
			for (int i = 0; i < packet_lrc.length; i++) {
				lrc ^= packet_lrc[i];
			}
			// Reset packet buffer
			requestPacketBuffer.reset();
			// Write packet with LRC byte to buffer
			requestPacketBuffer.write(packet_lrc, 0, packet_lrc.length);
			requestPacketBuffer.write(lrc);
			// Convert buffer to byte array
			r.setPacket(requestPacketBuffer.toByteArray());
			r.setValid(true);
		} catch (Exception ex) {
			ex.printStackTrace();
			requestPacketBuffer.close();
		} finally {
			// Closing has no effect, so the buffer is still readable for the log.
			requestPacketBuffer.close();
		}

		// Send logs
		logEntries.clear();
		// Replaces the previous entries; lastCommandName must already be set.
		logEntries.add(new LogEntry(LogsEnum.log_request_command, lastCommandName));
		logEntries.add(new LogEntry(LogsEnum.log_request, ISOUtil.hexString(requestPacketBuffer
				.toByteArray())));

		return r;
	}
	
	/**
	 * This method builds a packet without data
	 * 
	 * @param NAD
	 * 			address of the device
	 * @param PCB
	 * 			Protocol Control Byte
	 * @param LEN
	 * 			length of the command packet
	 * @param CLA
	 * 			Class byte
	 * @param INS
	 * 			Instruction byte
	 * @param P1
	 * 			Param 1 byte
	 * @param P2
	 * 			Param 2 byte
	 * @param LE
	 * 			data length byte
	 * @return
	 * 			a built packet without data
	 * @throws IOException
	 */
	private static CommandRequest buildNoDataPacket(byte NAD, byte PCB,
			byte LEN, byte CLA, byte INS, byte P1, byte P2, byte LE) throws IOException {
		
		// Packet header
		byte[] packet = { 0x01, 0x00, 0x04, CLA, INS, P1, P2 };
		
		// Output stream to build command packet
		ByteArrayOutputStream requestPacketBuffer = new ByteArrayOutputStream();
		
		// resulting command packet to be sent
		CommandRequest r = new CommandRequest();
		// There is no Lc or data, so LEN is 5 (the four command bytes plus LE). For example,
		// resetDevice gives 01 00 05 D0 00 00 00 00 and LRC D4.
		try {
			// Write header to buffer
			requestPacketBuffer.write(packet, 0, 7);
			// Write LE to buffer
			requestPacketBuffer.write(0);
			// Convert buffer to byte array
			byte[] packet_lrc = requestPacketBuffer.toByteArray();
			
			// Set length data
			packet_lrc[2]++;
			
			// Calculate LRC byte
			byte lrc = 0;
			for (int i = 0; i < packet_lrc.length; i++) {
				lrc ^= packet_lrc[i];
			}
			// Reset packet buffer
			requestPacketBuffer.reset();
			// Write packet with LRC byte to buffer
			requestPacketBuffer.write(packet_lrc, 0, packet_lrc.length);
			requestPacketBuffer.write(lrc);
			// Convert buffer to byte array
			r.setPacket(requestPacketBuffer.toByteArray());
			r.setValid(true);
		} catch (Exception ex) {
			ex.printStackTrace();
			requestPacketBuffer.close();
		} finally {
			requestPacketBuffer.close();
		}

		// Send logs
		logEntries.clear();
		logEntries.add(new LogEntry(LogsEnum.log_request_command, lastCommandName));
		logEntries.add(new LogEntry(LogsEnum.log_request, ISOUtil.hexString(requestPacketBuffer
				.toByteArray())));

		return r;
	}
	
	/********************************************************
	 *	DISPLAY
	 ********************************************************/
	/**
	 * Direct messages to cardholder display
	 * 
	 * @param data
	 * 			message to the cardholder
	 * @return
	 * 			a command request
	 * @throws IOException
	 */
    public static CommandRequest createDisplayText(byte[] data) throws IOException {
    	lastCommandName = "createDisplayText";
        // Null data builds no packet; see buildPacket.
        return buildPacket((byte) 0x01, (byte) 0x00, (byte) 0x04, (byte) 0xd2, (byte) 0x01, (byte) 0x01, (byte) 0x00, data, (byte) 0x00);
    }
	
	/********************************************************
	 *	DEVICE
	 ********************************************************/
    /**
     * Resets device to initialise
     * 
     * @return
     * 			a command request
     * @throws IOException
     */
    public static CommandRequest resetDevice() throws IOException {
    	lastCommandName = "resetDevice";
        return buildNoDataPacket((byte) 0x01, (byte) 0x00, (byte) 0x04, (byte) 0xd0, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00);
    }
    
    /**
     * Alternative for Resets device to initialise
     * 
     * @return
     * 			a command request
     * @throws IOException
     */
    public static CommandRequest resetDeviceAlt() throws IOException {
    	// Logged under the same name as resetDevice; only P1 = 01 tells the two apart on the wire.
    	lastCommandName = "resetDevice";
        return buildNoDataPacket((byte) 0x01, (byte) 0x00, (byte) 0x04, (byte) 0xd0, (byte) 0x00, (byte) 0x01, (byte) 0x00, (byte) 0x00);
    }
    
	/********************************************************
	 *	P2PE
	 ********************************************************/
    /**
     * Requests the P2PE status
     * 
     * @return
     * 			a command request
     * @throws IOException
     */
    public static CommandRequest getP2peStatus() throws IOException {
    	lastCommandName = "P2PEStatus";
        return buildNoDataPacket((byte) 0x01, (byte) 0x00, (byte) 0x04, (byte) 0xee, (byte) 0xe0, (byte) 0x00, (byte) 0x00, (byte) 0x00);
    }
    
	/********************************************************
	 *	CARD STATUS
	 ********************************************************/
    /**
     * Builds the card status command
     * 
     * @param data
     * @param p1Value
     * @return
     * 			a command request
     * @throws IOException
     */
    public static CommandRequest getCardStatus(byte[] data, byte p1Value) throws IOException {
    	lastCommandName = "CARD_STATUS";
        // Only P1 comes from the caller; P2 is always 00.
        return buildPacket((byte) 0x01, (byte) 0x00, (byte) 0x04, (byte) 0xd0, (byte) 0x60, p1Value, (byte) 0x00, data, (byte) 0x00);
    }
    
	/********************************************************
	 *	GET CONFIGURATION
	 ********************************************************/
    /**
     * Command is used to read out Configuration data
     * 
     * @return
     * 			a command request
     * @throws IOException
     */
    public static CommandRequest getConfiguration() throws IOException {
    	lastCommandName = "GET_CONFIGURATION";
        return buildNoDataPacket((byte) 0x01, (byte) 0x00, (byte) 0x04, (byte) 0xd0, (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x00);
    }
    
	/********************************************************
	 *	GET NUMERIC DATA
	 ********************************************************/
    /**
     * Builds the get numeric data command
     * 
     * @param data
     * @return
     * 			a command request
     * @throws IOException
     */
    public static CommandRequest getNumericData(byte[] data) throws IOException {
    	lastCommandName = "GET_NUMERIC_DATA";
        return buildPacket((byte) 0x01, (byte) 0x00, (byte) 0x04, (byte) 0xd2, (byte) 0x04, (byte) 0x00, (byte) 0x01, data, (byte) 0x00);
    }
    
	/********************************************************
	 *	GET SECURE PAN
	 ********************************************************/
    /**
     * Requests the secure PAN
     * 
     * @param data
     * @return
     * 			a command request
     * @throws IOException
     */
    private static CommandRequest getSecurePan(byte[] data) throws IOException {
    	lastCommandName = "GET_SECURE_PAN";
        return buildPacket((byte) 0x01, (byte) 0x00, (byte) 0x04, (byte) 0xd2, (byte) 0x5a, (byte) 0x00, (byte) 0x01, data, (byte) 0x00);
    }
    
	/********************************************************
	 *	DISPLAY IMAGE
	 ********************************************************/
    /**
     * Command is used to Display an image
     * 
     * @param data
     * @return
     * 			a command request
     * @throws IOException
     */
    private static CommandRequest displayImage(byte[] data) throws IOException {
    	lastCommandName = "DISPLAY_IMAGE";
        return buildPacket((byte) 0x01, (byte) 0x00, (byte) 0x04, (byte) 0xd2, (byte) 0xd2, (byte) 0x00, (byte) 0x01, data, (byte) 0x00);
    }
    
	/********************************************************
	 *	UPDATE BOOT LOGO
	 ********************************************************/
    /**
     * Command is used to update the Boot Logo in the device
     * 
     * @param data
     * @return
     * 			a command request
     * @throws IOException
     */
    private static CommandRequest updateBootLogo(byte[] data) throws IOException {
    	lastCommandName = "UPDATE_BOOT_LOGO";
        return buildPacket((byte) 0x01, (byte) 0x00, (byte) 0x04, (byte) 0xd2, (byte) 0xb0, (byte) 0x00, (byte) 0x00, data, (byte) 0x00);
    }
    
	/********************************************************
	 *	PRINT TEXT
	 ********************************************************/
    /**
     * Command is used to Print a Text Data
     * 
     * @param data
     * @return
     * 			a command request
     * @throws IOException
     */
    private static CommandRequest printText(byte[] data) throws IOException {
    	lastCommandName = "PRINT_TEXT";
        return buildPacket((byte) 0x01, (byte) 0x00, (byte) 0x04, (byte) 0xd2, (byte) 0xa1, (byte) 0x00, (byte) 0x00, data, (byte) 0x00);
    }
    
    
	/********************************************************
	 *	SELECT FILE
	 ********************************************************/
    /**
     * Builds the select file command
     * 
     * @param data
     * @return
     * 			a command request
     * @throws IOException
     */
    public static CommandRequest selectFile(byte p1Value, byte p2Value, byte[] data) throws IOException {
    	lastCommandName = "SELECT_FILE";
        return buildPacket((byte) 0x01, (byte) 0x00, (byte) 0x04, (byte) 0x00, (byte) 0xa4, p1Value, p2Value, data, (byte) 0x00);
    }
    
	/********************************************************
	 *	STREAM BINARY
	 ********************************************************/
    /**
     * Command is used to Stream binary data
     * 
     * @param data
     * @return
     * 			a command request
     * @throws IOException
     */
    public static CommandRequest streamBinary(byte p1Value, byte p2Value, byte[] data) throws IOException {
    	lastCommandName = "STREAM_BINARY";
        // P2 is always 03, whatever the caller passes.
        return buildPacket((byte) 0x01, (byte) 0x00, (byte) 0x04, (byte) 0x00, (byte) 0xd7, p1Value, (byte) 0x03, data, (byte) 0x00);
    }
    
	/********************************************************
	 *	READ BINARY
	 ********************************************************/
    /**
     * Command is used to Read binary data at the given offset
     * 
     * @throws IOException
     */
    public static CommandRequest readBinary(int offset, int length) throws IOException {
        // P1, P2 and data keep these values unless a branch below sets them. Offsets above 8388607
        // match neither branch and are sent as offset 0.
        byte P1 = (byte) 0;
        byte P2 = (byte) 0;
        byte[] data = new byte[0];
        // Offsets up to 32767 fit in P1:P2 with the top bit of P1 clear. For example, offset
        // 0x1234 with length 16 gives 01 00 06 00 B0 12 34 00 10 81.
        if (offset <= 32767) {
            P1 = (byte) (offset >> 8);
            P2 = (byte) offset;
        } else if (offset > 32767 && offset <= 8388607) {
            // The top bit of P1 is set, with offset bits 16-22 in P1 and bits 8-15 in P2. Bits 0-7
            // become the length of a zero-filled data field. For example, 0x012345 gives P1 81, P2
            // 23 and 69 zero bytes.
            P1 = (byte) (128 + ((offset >> 16) & 255));
            P2 = (byte) (offset >> 8);
            data = new byte[(offset & 255)];
        }
        
        lastCommandName = "READ_BINARY";
        // length is cast to a byte, so only its low 8 bits are sent. A length of 0, or any
        // multiple of 256, sends no LE at all.
        return buildReadPacket((byte) 0x01, (byte) 0x00, (byte) 0x04, (byte) 0x00, (byte) 0xb0, P1, P2, data, (byte) length);
    }
    
	/********************************************************
	 *	KEYBOARD STATUS
	 ********************************************************/
    /**
     * Command used to manage status of Keyboard
     * 
     * @param p1Value
     * @return
     * 			a command request
     * @throws IOException
     */
    public static CommandRequest getKeyboardStatus(byte p1Value) throws IOException {
    	lastCommandName = "KEYBOARD_STATUS";
        return buildNoDataPacket((byte) 0x01, (byte) 0x00, (byte) 0x04, (byte) 0xd0, (byte) 0x61, p1Value, (byte) 0x00, (byte) 0x00);
    }
    
	/********************************************************
	 *	BATTERY STATUS
	 ********************************************************/
    /**
     * Requests the battery status
     * 
     * @return
     * 			a command request
     * @throws IOException
     */
    public static CommandRequest getBatteryStatus() throws IOException {
    	lastCommandName = "BATTERY_STATUS";
        return buildNoDataPacket((byte) 0x01, (byte) 0x00, (byte) 0x04, (byte) 0xd0, (byte) 0x62, (byte) 0x00, (byte) 0x00, (byte) 0x00);
    }
    
	/********************************************************
	 *	P2PE INITIALISE
	 ********************************************************/
    /**
     * Command is used to Initialize P2PE
     * 
     * @return
     * 			a command request
     * @throws IOException
     */
    public static CommandRequest initialiseP2pe() throws IOException {
    	lastCommandName = "P2PE_INITIALISE";
        return buildNoDataPacket((byte) 0x01, (byte) 0x00, (byte) 0x04, (byte) 0xee, (byte) 0xe1, (byte) 0x00, (byte) 0x00, (byte) 0x00);
    }
    
    /********************************************************
	 *	P2PE INJECT
	 ********************************************************/
    /**
     * Builds the P2PE inject command
     * 
     * @return
     * 			a command request
     * @throws IOException
     */
    public static CommandRequest injectP2pe() throws IOException {
    	lastCommandName = "P2PE_INJECT";
        return buildNoDataPacket((byte) 0x01, (byte) 0x00, (byte) 0x04, (byte) 0xee, (byte) 0xe2, (byte) 0x00, (byte) 0x00, (byte) 0x00);
    }
    
    /********************************************************
	 *	ONLINE PIN
	 ********************************************************/
    /**
     * Builds the online PIN command
     * 
     * @return
     * 			a command request
     * @throws IOException
     */
    public static CommandRequest onlinePin(byte[] data) throws IOException {
    	lastCommandName = "ONLINE_PIN";
    	return buildPacket ((byte) 0x01, (byte) 0x00, (byte) 0x04, (byte) 0xde, (byte) 0xd6,
    			(byte) 0x01, (byte) 0x00, data, (byte) 0x00);
    }    
    
	/********************************************************
	 *	START TRANSACTION
	 ********************************************************/
    /**
     * Command is used to Start a Transaction
     * 
     * @return
     * 			a command request
     * @throws IOException
     */
    public static CommandRequest startTransaction(byte[] data) throws IOException {
    	lastCommandName = "START_TRANSACTION";
    	return buildPacket ((byte) 0x01, (byte) 0x00, (byte) 0x04, (byte) 0xde, (byte) 0xd1,
    			(byte) 0x00, (byte) 0x00, data, (byte) 0x00);
    }
    
	/********************************************************
	 *	CONTINUE TRANSACTION
	 ********************************************************/
    /**
     * Command is used to Continue a Transaction
     * 
     * @return
     * 			a command request
     * @throws IOException
     */
    public static CommandRequest continueTransaction(byte[] data) throws IOException {
    	lastCommandName = "CONTINUE_TRANSACTION";
    	return buildPacket ((byte) 0x01, (byte) 0x00, (byte) 0x04, (byte) 0xde, (byte) 0xd2,
    			(byte) 0x00, (byte) 0x00, data, (byte) 0x00);
    }
    
    /**
     * Use this instead of continueTransaction(null), which builds no packet. It shares the
     * CONTINUE_TRANSACTION log name.
     */
    public static CommandRequest continueTransactionEmpty() throws IOException {
    	lastCommandName = "CONTINUE_TRANSACTION";
    	return buildNoDataPacket ((byte) 0x01, (byte) 0x00, (byte) 0x04, (byte) 0xde, (byte) 0xd2,
    			(byte) 0x00, (byte) 0x00, (byte) 0x00);
    }
    
	/********************************************************
	 *	SYSTEM CLOCK
	 ********************************************************/
    /**
     * Command is used to Get the system clock
     * 
     * @return
     * 			a command request
     * @throws IOException
     */
    public static CommandRequest getSystemClock() throws IOException {
    	lastCommandName = "SYSTEM_CLOCK";
        return buildNoDataPacket((byte) 0x01, (byte) 0x00, (byte) 0x04, (byte) 0xd0, (byte) 0x10, (byte) 0x00, (byte) 0x00, (byte) 0x00);
    }
    
    /**
     * Command is used to Set the system clock
     * 
     * @return
     * 			a command request
     * @throws IOException
     */
    public static CommandRequest setSystemClock(byte[] data) throws IOException {
    	// Shares the SYSTEM_CLOCK log name with getSystemClock; the two differ only in the data
    	// field.
    	lastCommandName = "SYSTEM_CLOCK";
    	return buildPacket((byte) 0x01, (byte) 0x00, (byte) 0x04, (byte) 0xd0, (byte) 0x10, (byte) 0x00, (byte) 0x00,
    			data, (byte) 0x00);
    }
    
	/********************************************************
	 *	GET SYSTEM LOG
	 ********************************************************/
    /**
     * Command is used to get the system log
     * 
     * @return
     * 			a command request
     * @throws IOException
     */
    public static CommandRequest getSystemLog(byte p1Value, byte p2Value) throws IOException {
    	lastCommandName = "SYSTEM_LOG";
    	return buildNoDataPacket((byte) 0x01, (byte) 0x00, (byte) 0x04, (byte) 0xd0, (byte) 0xe1, p1Value, p2Value, (byte) 0x00);
    }
    
    public static CommandRequest getFullSystemLog() throws IOException {
    	// Shares the SYSTEM_LOG log name with getSystemLog but uses INS FF.
    	lastCommandName = "SYSTEM_LOG";
    	return buildNoDataPacket((byte) 0x01, (byte) 0x00, (byte) 0x04, (byte) 0xd0, (byte) 0xff, (byte) 0x00, (byte) 0x00, (byte) 0x00);
    }
    
    /********************************************************
	 *	DISCONNECT
	 ********************************************************/
    /**
     * Command is used to Disconnects device
     * 
     * @return
     * 			a command request
     * @throws IOException
     */
    public static CommandRequest disconnect() throws IOException {
    	lastCommandName = "DISCONNECT";
        return buildNoDataPacket((byte) 0x01, (byte) 0x00, (byte) 0x04, (byte) 0xd0, (byte) 0xc0, (byte) 0x00, (byte) 0x00, (byte) 0x00);
    }
}
