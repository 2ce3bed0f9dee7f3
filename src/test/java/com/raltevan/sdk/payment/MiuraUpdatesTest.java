/*
 * Exercises reader firmware and configuration updates through MiuraUpdates against a bonded
 * simulated reader. check asks the host for its current versions and requires 1018. Its
 * MiuraUpdatesVO is then passed to each update, which compares those versions with the reader's
 * own. The tests compare the full sequence of message codes, so the order of steps is part of what
 * they fix.
 */
package com.raltevan.sdk.payment;

import android.content.Context;
import android.os.Message;

import com.raltevan.sdk.MessageLog;
import com.raltevan.sdk.TestHost;
import com.raltevan.sdk.miura.commands.MiuraCommands;
import com.raltevan.sdk.miura.emv.tlv.ISOUtil;
import com.raltevan.sdk.vo.MiuraUpdatesVO;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import devices.BluetoothPeers;
import stubs.MiuraReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
public class MiuraUpdatesTest {

	private static final String ADDRESS = "00:A0:C6:00:00:01";
	private Context context;
	private MiuraReader reader;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		TestHost.activate(context);
		reader = new MiuraReader();
		BluetoothPeers.bond(ADDRESS, reader::attach);
	}

	private MiuraUpdatesVO check() throws Exception {
		MessageLog log = new MessageLog();
		new MiuraUpdates(context, log).checkUpdates();
		Message m = log.await(1018, 1019);
		assertEquals(1018, m.what);
		return (MiuraUpdatesVO) m.obj;
	}

	/**
	 * Keeps the what codes in arrival order, so whole sequences can be compared with List.of.
	 */
	private static List<Integer> codes(MessageLog log) {
		List<Integer> codes = new ArrayList<Integer>();
		for (Message m : log.messages) {
			codes.add(m.what);
		}
		return codes;
	}

	@Test
	public void checkReportsTheHostsVersions() throws Exception {
		MiuraUpdatesVO vo = check();
		assertEquals("7-13", vo.getMiuraOSVersion());
		assertEquals("1-41", vo.getMiuraMPIVersion());
	}

	@Test
	public void osUpdateInstallsTheNewerOsAndReboots() throws Exception {
		MessageLog log = new MessageLog();
		new MiuraUpdates(context, log, ADDRESS, check()).miuraOSUpdate();
		log.await(1029, 1027, 1015, 1014, 1008);
		// This is the full sequence for an out-of-date reader, from 1009 to 1029. Afterwards the
		// reader reports the host's OS version, 7-13.
		assertEquals(List.of(1009, 1028, 1026, 1025, 1030, 1029), codes(log));
		assertEquals("7-13", reader.osVersion);
	}

	@Test
	public void mpiUpdateInstallsTheNewerMpiAndReboots() throws Exception {
		MessageLog log = new MessageLog();
		new MiuraUpdates(context, log, ADDRESS, check()).miuraMPIUpdate();
		assertEquals(1029, log.await(1029, 1027, 1015, 1014, 1008).what);
		assertEquals("1-41", reader.mpiVersion);
	}

	@Test
	public void updateOfACurrentReaderDownloadsNothing() throws Exception {
		// A reader already at the host's version must stop at 1027 straight after 1009, with
		// nothing downloaded in between.
		reader.osVersion = "7-13";
		MessageLog log = new MessageLog();
		new MiuraUpdates(context, log, ADDRESS, check()).miuraOSUpdate();
		log.await(1029, 1027, 1015, 1014, 1008);
		assertEquals(List.of(1009, 1027), codes(log));
	}

	@Test
	public void configurationUpdateSendsOnlyTheChangedFiles() throws Exception {
		String before = reader.configuration.get("contact.cfg");
		MessageLog log = new MessageLog();
		new MiuraUpdates(context, log, ADDRESS, check()).miuraCFGUpdate();
		assertEquals(1029, log.await(1029, 1027, 1015, 1014, 1008).what);
		assertNotEquals(before, reader.configuration.get("contact.cfg"));

		MessageLog again = new MessageLog();
		// A configuration update also runs with null in place of a check result, and this second
		// run finds nothing changed, so it ends in 1027.
		new MiuraUpdates(context, again, ADDRESS, null).miuraCFGUpdate();
		assertEquals(1027, again.await(1029, 1027, 1015, 1014, 1008).what);
	}

	@Test
	public void configurationUpdateFailsOnAHostReplyWithNoConfiguration() throws Exception {
		// A 200 reply whose body is the JSON literal null must end the configuration update as
		// 1015.
		try (AutoCloseable empty = TestHost.answering(200, "null")) {
			MessageLog log = new MessageLog();
			new MiuraUpdates(context, log, ADDRESS, null).miuraCFGUpdate();
			assertEquals(1015, log.await(1029, 1027, 1015, 1014, 1008).what);
		}
	}

	@Test
	public void readingFarIntoAFileSendsTheOffsetsLowByteAsData() throws Exception {
		// Offset 0x012345 is spread over three bytes: 0x01 shows as P1 0x81, 0x23 is P2, and the
		// low byte 0x45 is the single data byte. Length 0x40 becomes Le, and LEN 07 counts the
		// seven bytes from CLA to Le.
		byte[] frame = MiuraCommands.READ_BINARY(0x012345, 0x40).getData();
		// NAD PCB LEN, CLA INS P1 P2, Lc and the data byte, Le, then the check byte
		assertEquals("01000700B08123014540", ISOUtil.hexString(frame, 0, frame.length - 1));
	}

	@Test
	public void getFileOnlyResetsTheReader() throws Exception {
		MessageLog log = new MessageLog();
		new MiuraUpdates(context, log, ADDRESS, null).miuraGetFile();
		log.await(1009);
		// The job's last step drops the connection, so the test waits for that before checking
		// that only 1009 arrived and the reader saw exactly two commands.
		while (reader.connected) {
			Thread.sleep(50);
		}
		log.await(1009);
		assertEquals(List.of(1009), codes(log));
		assertEquals(List.of("D062", "D000"), reader.log);
	}
}
