/*
 * Drives card payments through PaymentInitialization against a simulated reader bonded over
 * Bluetooth and against the stub host's payment records. Each test first sets the reader's state,
 * such as chip or swipe, service code and p2pe status. Then pay starts a transaction and returns
 * the message carrying one of the END codes. Results are checked both in the TransactionVO given
 * to the app and in what the host stored.
 */
package com.raltevan.sdk.payment;

import android.content.Context;
import android.os.Message;

import com.raltevan.sdk.MessageLog;
import com.raltevan.sdk.TestHost;
import com.raltevan.sdk.miura.emv.tlv.ISOUtil;
import com.raltevan.sdk.vo.AcquirerEmiDetailsVO;
import com.raltevan.sdk.vo.TransactionVO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import devices.BluetoothPeers;
import stubs.MiuraReader;
import stubs.Payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MiuraCardJobsTest {

	private static final String ADDRESS = "00:A0:C6:00:00:07";
	/**
	 * Lists every ending the tests expect, approval or failure, so pay returns whichever one the
	 * job reports.
	 */
	private static final int[] END = { 1001, 1002, 1003, 1004, 1005, 1008, 1020 };
	private Context context;
	private PaymentInitialization sdk;
	private MiuraReader reader;
	private Payments host;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		TestHost.activate(context);
		sdk = new PaymentInitialization(context);
		host = TestHost.get().payments;
		reader = new MiuraReader();
		BluetoothPeers.bond(ADDRESS, reader::attach);
	}

	private Message pay(String address, String type, String amount, String cashback, AcquirerEmiDetailsVO emi) throws Exception {
		MessageLog log = new MessageLog();
		// Amounts go in as decimal strings, and the host keeps them in minor units, so "12.50" is
		// recorded as 1250.
		sdk.initiateTransaction(log, 1, address, amount, type, "CARD", "9811122233", 0, 0, "REF-" + type, cashback, emi);
		return log.await(END);
	}

	@Test
	public void chipSaleIsApprovedAndKeptByTheHost() throws Exception {
		Message m = pay(ADDRESS, "Sale", "12.50", null, null);
		assertEquals(1001, m.what);
		TransactionVO vo = (TransactionVO) m.obj;
		assertTrue(vo.isApproved());
		assertEquals("A0000000031010", vo.getHostRequest().getAID());
		assertEquals(1250, host.last().amount);
		assertEquals(vo.getTransactionId(), host.last().transactionId);
		// The request's toString must leave out both the track 2 data and the PIN block.
		String logged = vo.getHostRequest().toString();
		assertFalse(logged.contains(vo.getHostRequest().getTrack2()) || logged.contains(vo.getHostRequest().getPinData()));
	}

	@Test
	public void readerWithOnlySredReadyTakesPayments() throws Exception {
		reader.p2peStatus = 4;
		assertEquals(1001, pay(ADDRESS, "Sale", "12.50", null, null).what);
	}

	@Test
	public void swipeSaleCarriesThePinTheCardAsksFor() throws Exception {
		reader.card.chip = false;
		// With the chip off the sale is swiped, and with this service code it must end as 1003
		// with PIN data and a verified PIN flag.
		reader.card.serviceCode = "106";
		Message m = pay(ADDRESS, "Sale", "20.00", null, null);
		assertEquals(1003, m.what);
		TransactionVO vo = (TransactionVO) m.obj;
		assertEquals("041223C6FFEFEFFE", vo.getHostRequest().getPinData());
		assertTrue(vo.getHostResponse().isPinVerifiedFlag());
	}

	@Test
	public void preAuthCanBeCompletedAfterwards() throws Exception {
		assertEquals(1001, pay(ADDRESS, "Pre Auth", "300.00", null, null).what);
		MessageLog log = new MessageLog();
		// Completes 250.00 of the 300.00 pre-auth, which the SDK finds by the RRN the host
		// recorded.
		sdk.initiateSaleCompletionTransaction(log, "250.00", host.last().rrn);
		assertEquals(1018, log.await(1018, 1019, 1034).what);
	}

	@Test
	public void cashbackSaleAddsTheCashbackAfterTheCardsDecision() throws Exception {
		TransactionVO vo = (TransactionVO) pay(ADDRESS, "Sale with cash back", "12.50", "5.00", null).obj;
		// A 12.50 sale plus 5.00 cashback is 17.50, sent as 12 zero-padded digits in minor units.
		assertEquals("000000001750", vo.getHostRequest().getAmount());
		// The ICC data must hold tag 9C with value 09 and tag 9F03 with the 5.00 cashback as
		// 000000000500.
		assertTrue(ISOUtil.hexString(vo.getHostRequest().getIccData()).contains("9C0109"));
		assertTrue(ISOUtil.hexString(vo.getHostRequest().getIccData()).contains("9F0306000000000500"));
	}

	@Test
	public void cashAtPosIsSentAsCash() throws Exception {
		TransactionVO vo = (TransactionVO) pay(ADDRESS, "Cash @ POS", "40.00", null, null).obj;
		assertEquals("000000004000", vo.getHostRequest().getCashbackAmount());
		assertTrue(ISOUtil.hexString(vo.getHostRequest().getIccData()).contains("9C0101"));
	}

	@Test
	public void emiSaleNeedsATenureTheBankOffers() throws Exception {
		AcquirerEmiDetailsVO emi = new AcquirerEmiDetailsVO();
		emi.setAcquirerId(11);
		emi.setEmiTenure(6);
		// Acquirer 11 offers a 6 month tenure but not a 7 month one, and the refused tenure ends
		// as 1002.
		assertEquals(1001, pay(ADDRESS, "EMI", "6000.00", null, emi).what);
		emi.setEmiTenure(7);
		assertEquals(1002, pay(ADDRESS, "EMI", "6000.00", null, emi).what);
	}

	@Test
	public void configurationInjectsTheHostsKeysOnce() throws Exception {
		reader.p2peStatus = 0;
		MessageLog log = new MessageLog();
		sdk.cardReaderConfiguration(log, ADDRESS);
		assertEquals(1013, log.await(1013, 1008, 1014, 1015, 1020).what);
		// Configuring a reader at status 0 must leave it at status 2, with the signed key file
		// written to the reader.
		assertEquals(2, reader.p2peStatus);
		assertNotNull(reader.files.get("kbpk-0001.rsa.sig"));

		MessageLog again = new MessageLog();
		sdk.cardReaderConfiguration(again, ADDRESS);
		again.await(1013);
		// On a reader that is already configured, the second run stops after two messages.
		assertEquals(2, again.messages.size());
	}

	@Test
	public void declinesAndReaderFailuresReachTheApp() throws Exception {
		// 60000.00 is declined on both paths: on chip as 1002 with the host's text, and on swipe
		// as 1004.
		Message chip = pay(ADDRESS, "Sale", "60000.00", null, null);
		assertEquals(1002, chip.what);
		assertTrue(chip.obj.toString().contains("Insufficient funds"));

		reader.card.chip = false;
		reader.card.serviceCode = "101";
		assertEquals(1004, pay(ADDRESS, "Sale", "60000.00", null, null).what);

		reader.p2peStatus = 0;
		Message unregistered = pay(ADDRESS, "Sale", "10.00", null, null);
		assertEquals(1005, unregistered.what);
		assertTrue(unregistered.obj.toString().contains("not configured"));

		Message unbonded = pay("00:A0:C6:00:00:08", "Sale", "10.00", null, null);
		assertEquals(1008, unbonded.what);

		// A peer that closes its stream at once must end the job as 1005, the same code as an
		// unconfigured reader.
		BluetoothPeers.bond("00:A0:C6:00:00:09", (fromApp, toApp) -> {
			try {
				toApp.close();
			} catch (java.io.IOException e) {
				throw new AssertionError(e);
			}
		});
		assertEquals(1005, pay("00:A0:C6:00:00:09", "Sale", "10.00", null, null).what);

		reader.p2peStatus = 8;
		MessageLog configuration = new MessageLog();
		sdk.cardReaderConfiguration(configuration, ADDRESS);
		assertEquals(1015, configuration.await(1013, 1008, 1014, 1015, 1020).what);
	}
}
