/*
 * Covers the PaymentInitialization jobs that talk to the host without a card: EMI lists, void,
 * refund, sale completion, signature upload, status lookup and charge slips. It also covers
 * Bluetooth printer and USB device access. Most tests first record an approved transaction
 * directly in the stub host, then run the SDK job against its RRN or id and check both the reply
 * and the host's record. The last two tests force host failures and require every job to still end
 * with a message.
 */
package com.raltevan.sdk.payment;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Message;

import com.raltevan.sdk.MessageLog;
import com.raltevan.sdk.TestHost;
import com.raltevan.sdk.vo.AcquirerEmiDetailsVO;
import com.raltevan.sdk.vo.HostResponse;
import com.raltevan.sdk.vo.PaymentDetailsVO;
import com.raltevan.sdk.vo.TransactionVO;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import devices.BluetoothPeers;
import stubs.Payments;
import stubs.ReceiptPrinter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PaymentInitializationHostJobsTest {

	private Context context;
	private PaymentInitialization sdk;
	private Payments host;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		TestHost.activate(context);
		sdk = new PaymentInitialization(context);
		host = TestHost.get().payments;
	}

	@Test
	public void emiBanksAndTenures() throws Exception {
		MessageLog banks = new MessageLog();
		sdk.getEMIBankList(banks);
		assertEquals(3, ((List<?>) banks.await(1018, 1019).obj).size());

		AcquirerEmiDetailsVO bank = new AcquirerEmiDetailsVO();
		bank.setAcquirerId(11);
		MessageLog tenures = new MessageLog();
		sdk.getSelectedBankEMITenureList(tenures, "6000", bank);
		// For 6000 at acquirer 11, the first tenure offered is 3 months at 2043.49 a month
		// (6130.47 in all). The 0.001 delta allows for double rounding.
		AcquirerEmiDetailsVO threeMonths = (AcquirerEmiDetailsVO) ((List<?>) tenures.await(1018, 1019).obj).get(0);
		assertEquals(3, threeMonths.getEmiTenure());
		assertEquals(2043.49, threeMonths.getEmiAmount(), 0.001);
	}

	@Test
	public void voidWithReferenceVoidsOnce() throws Exception {
		// host.approve takes minor units, so 125000 is a 1250.00 sale.
		Payments.Transaction t = host.approve("Sale", 125000, "476173******0010", "INV-7");
		MessageLog log = new MessageLog();
		sdk.initiateVoidTransaction(log, t.rrn, "VOID-7");
		assertEquals("Void successful.", log.await(1018, 1019, 1034).obj);
		assertEquals("VOIDED", t.state);
		assertEquals("VOID-7", t.voidRef);

		MessageLog again = new MessageLog();
		// A second void, this time without a void reference, must be refused with Invalid
		// Transaction once the record is VOIDED.
		sdk.initiateVoidTransaction(again, t.rrn);
		Message m = again.await(1018, 1019, 1034);
		assertEquals(1019, m.what);
		assertTrue(m.obj.toString().contains("Invalid Transaction"));
	}

	@Test
	public void refundTakesPartOfTheAmount() throws Exception {
		Payments.Transaction t = host.approve("Sale", 125000, "476173******0010", "INV-8");
		MessageLog log = new MessageLog();
		// Refunds 200.50 of the 1250.00 sale, which the host records as 20050.
		sdk.initiateRefundTransaction(log, "200.50", t.rrn);
		assertEquals("Refund successfully initiated.", log.await(1018, 1019, 1034).obj);
		assertEquals(20050, t.refunded);
	}

	@Test
	public void saleCompletionCompletesAPreAuth() throws Exception {
		Payments.Transaction t = host.approve("Pre Auth", 300000, "476173******0010", "INV-9");
		MessageLog log = new MessageLog();
		// Completes 2750.00 of a 3000.00 pre-auth. The reply's JSON text must carry the same rrn,
		// and the host records 275000.
		sdk.initiateSaleCompletionTransaction(log, "2750.00", t.rrn);
		Message m = log.await(1018, 1019, 1034);
		assertEquals(1018, m.what);
		assertTrue(m.obj.toString().contains("\"rrn\":\"" + t.rrn + "\""));
		assertEquals(275000, t.completed);
	}

	@Test
	public void signatureIsStoredWithTheTransaction() throws Exception {
		Payments.Transaction t = host.approve("Sale", 5000, "476173******0010", "INV-10");
		TransactionVO vo = new TransactionVO();
		vo.setTransactionId(t.transactionId);
		MessageLog log = new MessageLog();
		// Only the transaction id is set on the VO, and that id is enough for the host to attach
		// the signature bytes.
		sdk.initiateTransactionDetails(log, vo, new byte[] { 1, 2, 3 });
		assertEquals("00", ((HostResponse) log.await(1018, 1019, 1034).obj).getStatus());
		assertArrayEquals(new byte[] { 1, 2, 3 }, t.signature);
	}

	@Test
	public void statusFindsTheTransactionByMerchantReference() throws Exception {
		Payments.Transaction t = host.approve("Sale", 5000, "476173******0010", "INV-11");
		MessageLog log = new MessageLog();
		sdk.getTransactionStatus(log, 0, "INV-11");
		PaymentDetailsVO details = (PaymentDetailsVO) ((List<?>) log.await(1018, 1019).obj).get(0);
		assertEquals(t.rrn, details.getTransactionVO().getRRN());
	}

	@Test
	public void chargeSlipGoesToTheCustomer() throws Exception {
		Payments.Transaction t = host.approve("Sale", 5000, "476173******0010", "INV-12");
		MessageLog log = new MessageLog();
		sdk.sendSMSEmail(log, t.transactionId, "9812345678", "buyer@test.example", "CARD");
		assertEquals("Charge slip successfully sent.", log.await(1018, 1019).obj);
		// The host records a single notification that joins the phone number and the email with a
		// space.
		assertEquals(List.of("9812345678 buyer@test.example"), t.notified);
	}

	@Test
	public void receiptReachesThePrinter() throws Exception {
		ReceiptPrinter printer = new ReceiptPrinter();
		BluetoothPeers.bond("00:1B:10:00:00:01", printer::attach);
		// The bytes may reach the stub printer after printReceipt returns, so waitFor polls for
		// the expected length.
		assertTrue(sdk.printReceipt("SALE 12.50".getBytes(), "00:1B:10:00:00:01"));
		waitFor(printer, 10);
		assertEquals("SALE 12.50", new String(printer.printed()));
	}

	@Test
	public void evolutePrinterSocketIsHandedToTheApp() throws Exception {
		ReceiptPrinter printer = new ReceiptPrinter();
		BluetoothPeers.bond("00:1B:10:00:00:02", printer::attach);
		BluetoothSocket socket = sdk.connectEvolutePridePrinter("00:1B:10:00:00:02", false);
		socket.getOutputStream().write("PAGE".getBytes());
		waitFor(printer, 4);
		assertEquals("PAGE", new String(printer.printed()));
	}

	@Test
	public void usbDevicesAreListedByName() {
		// A shadow UsbDevice gets its mName field set by reflection and is added to the shadow
		// UsbManager. getUSBDeviceList must then return exactly that name.
		UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
		ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/004");
		shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
		assertEquals(List.of("/dev/bus/usb/001/004"), sdk.getUSBDeviceList());
	}

	@Test
	public void hostRefusalsReachTheApp() throws Exception {
		MessageLog unknownVoid = new MessageLog();
		sdk.initiateVoidTransaction(unknownVoid, "999999999999");
		// A void or a completion of an unknown RRN must fail with the host's not-found text. The
		// completion text also carries the path and the error code after colons.
		assertTrue(unknownVoid.await(1018, 1019, 1034).obj.toString().contains("Unable to Locate Record on File"));

		MessageLog unknownCompletion = new MessageLog();
		sdk.initiateSaleCompletionTransaction(unknownCompletion, "10.00", "999999999999");
		assertEquals("Unable to locate record on file:/mpaysdk/V1.2/payment/saleCompletion:TXN404",
				unknownCompletion.await(1018, 1019, 1034).obj);

		MessageLog noStatus = new MessageLog();
		sdk.getTransactionStatus(noStatus, 1, "NO-SUCH-REF");
		assertEquals("No transaction record found", noStatus.await(1018, 1019).obj);

		AcquirerEmiDetailsVO bank = new AcquirerEmiDetailsVO();
		bank.setAcquirerId(13);
		MessageLog tooSmall = new MessageLog();
		sdk.getSelectedBankEMITenureList(tooSmall, "100", bank);
		// At acquirer 13, an amount of 100 is too small for any tenure to be offered.
		assertEquals("No record found", tooSmall.await(1018, 1019).obj);
	}

	@Test
	public void hostCodesWithNoTextStillEndTheJob() throws Exception {
		// The generic failure is a code line, a newline and then the retry text, and every job
		// below must end with exactly this.
		String failed = "MPAY-300014\nOops! Something went wrong. Please try again.";
		AcquirerEmiDetailsVO bank = new AcquirerEmiDetailsVO();
		bank.setAcquirerId(11);
		// HTTP 429 with an empty body gives no error text to pass on, yet each of the six jobs
		// must still end with the generic failure.
		try (AutoCloseable tooManyRequests = TestHost.answering(429, "")) {
			MessageLog banks = new MessageLog(), tenures = new MessageLog(), status = new MessageLog(),
					slip = new MessageLog(), signature = new MessageLog(), completion = new MessageLog();
			sdk.getEMIBankList(banks);
			sdk.getSelectedBankEMITenureList(tenures, "6000", bank);
			sdk.getTransactionStatus(status, 1, "INV-1");
			sdk.sendSMSEmail(slip, 1, "9812345678", "buyer@test.example", "CARD");
			sdk.initiateTransactionDetails(signature, new TransactionVO(), new byte[] { 1 });
			sdk.initiateSaleCompletionTransaction(completion, "10.00", "000000000001");
			for (MessageLog log : List.of(banks, tenures, status, slip, signature, completion)) {
				assertEquals(failed, log.await(1018, 1019, 1034).obj);
			}
		}
		// A 200 reply that holds only an unknown response code must also end both void and refund
		// with the generic failure.
		try (AutoCloseable unknownDecline = TestHost.answering(200, "{\"responseCode\":\"Q9\"}")) {
			MessageLog voided = new MessageLog(), refunded = new MessageLog();
			sdk.initiateVoidTransaction(voided, "000000000001");
			sdk.initiateRefundTransaction(refunded, "10.00", "000000000001");
			assertEquals(failed, voided.await(1018, 1019, 1034).obj);
			assertEquals(failed, refunded.await(1018, 1019, 1034).obj);
		}
	}

	/**
	 * Polls every 10 ms, up to 200 times (about two seconds), and returns without failing, so a
	 * short print shows up in the caller's assertion.
	 */
	private static void waitFor(ReceiptPrinter printer, int length) throws InterruptedException {
		for (int i = 0; i < 200 && printer.printed().length < length; i++) {
			Thread.sleep(10);
		}
	}
}
