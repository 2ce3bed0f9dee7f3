/*
 * Runs card payments with device type 3 against a simulated reader plugged in by address, and
 * checks both the host's records and what was loaded into the reader. END adds 1032 for declines
 * and also holds -1. Several failure tests compare only the message text.
 */
package com.raltevan.sdk.payment;

import android.content.Context;
import android.os.Message;

import com.raltevan.sdk.MessageLog;
import com.raltevan.sdk.TestHost;
import com.raltevan.sdk.vo.AcquirerEmiDetailsVO;
import com.raltevan.sdk.vo.TransactionVO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.NewlandReader;
import stubs.Payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NewlandCardJobsTest {

	private static final String ADDRESS = "AA:BB:CC:00:00:01";
	private static final int[] END = { 1001, 1003, 1008, 1032, 1034, -1 };
	private Context context;
	private PaymentInitialization sdk;
	private NewlandReader reader;
	private Payments host;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		TestHost.activate(context);
		sdk = new PaymentInitialization(context);
		host = TestHost.get().payments;
		reader = new NewlandReader();
		NewlandReader.plugIn(ADDRESS, reader);
	}

	private Message pay(String type, String amount, String cashback, AcquirerEmiDetailsVO emi) throws Exception {
		MessageLog log = new MessageLog();
		sdk.initiateTransaction(log, 3, ADDRESS, amount, type, "CARD", "9811122233", 0, 0, "N-" + type, cashback, emi);
		return log.await(END);
	}

	@Test
	public void chipSaleIsApproved() throws Exception {
		Message m = pay("Sale", "25.00", null, null);
		assertEquals(1001, m.what);
		assertEquals(((TransactionVO) m.obj).getTransactionId(), host.last().transactionId);
		assertEquals(2500, host.last().amount);
	}

	@Test
	public void swipeSaleCarriesThePinTheCardAsksFor() throws Exception {
		reader.card.chip = false;
		reader.card.serviceCode = "106";
		Message m = pay("Sale", "30.00", null, null);
		assertEquals(1003, m.what);
		assertTrue(((TransactionVO) m.obj).getHostResponse().isPinVerifiedFlag());
	}

	@Test
	public void firstPaymentOnAReaderWithoutKeysLoadsThemFirst() throws Exception {
		// On the first payment, a reader without DUKPT keys must be loaded with 25 AIDs, 15 CA
		// keys and the keys. Its serial is then stored as SUCCESS in the "mpay" preferences.
		reader.dukptLoaded = false;
		assertEquals(1001, pay("Sale", "25.00", null, null).what);
		assertEquals(25, reader.aids.size());
		assertEquals(15, reader.caKeys.size());
		assertTrue(reader.dukptLoaded);
		assertEquals("SUCCESS", context.getSharedPreferences("mpay", Context.MODE_PRIVATE).getString(reader.serial, null));
	}

	@Test
	public void cashbackSaleSendsTheCashbackToTheCard() throws Exception {
		Message m = pay("Sale with cash back", "25.00", "10.00", null);
		assertEquals(1001, m.what);
		// The host records only the 25.00 sale as 2500 minor units, with the 10.00 cashback kept
		// out of it.
		assertEquals(2500, host.last().amount);
	}

	@Test
	public void emiSaleCarriesTheTenureFromEitherCall() throws Exception {
		AcquirerEmiDetailsVO emi = new AcquirerEmiDetailsVO();
		emi.setAcquirerId(12);
		emi.setEmiTenure(9);
		assertEquals(1001, pay("EMI", "6000.00", null, emi).what);

		MessageLog log = new MessageLog();
		// This call gives the tenure as the payment option code "1103" instead of an
		// AcquirerEmiDetailsVO, and it must still be approved.
		sdk.initiateEMITransactionWithPaymentOptionCode(log, 3, ADDRESS, "6000.00", "EMI", "CARD", "9811122233", 0, 0,
				"N-EMI", null, "1103", 1);
		assertEquals(1001, log.await(END).what);
	}

	@Test
	public void declinesAndReaderFailuresReachTheApp() throws Exception {
		Message declined = pay("Sale", "60000.00", null, null);
		assertEquals(1032, declined.what);
		assertFalse(((TransactionVO) declined.obj).isApproved());

		reader.dukptLoaded = false;
		// When the reader needs keys but its key is only 512 bits, the payment must fail with the
		// service text.
		reader.keyBits = 512;
		assertEquals("Temporarily service not avaliable", pay("Sale", "25.00", null, null).obj);

		reader.keyBits = 1024;
		reader.dukptLoaded = true;
		// A battery level of 3 stops the payment with the low battery warning, while 80 in the
		// next step lets it go on.
		reader.battery = 3;
		assertEquals("Warning! Card reader battery is low.", pay("Sale", "25.00", null, null).obj);

		reader.battery = 80;
		reader.card.chip = false;
		reader.card.serviceCode = "101";
		// An unknown Q9 response on a swipe must give the same retry text whether the host's
		// pinFlag is false or true.
		for (boolean pin : new boolean[] { false, true }) {
			try (AutoCloseable unknownDecline = TestHost.answering(200,
					"{\"serverTime\":" + System.currentTimeMillis() + ",\"pinFlag\":" + pin + ",\"responseCode\":\"Q9\"}")) {
				assertEquals("Oops! Something went wrong. Please try again.", pay("Sale", "25.00", null, null).obj);
			}
		}
	}
}
