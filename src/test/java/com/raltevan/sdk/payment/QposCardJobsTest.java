/*
 * Runs card payments with device type 2 through the QPOSService stub, whose simulated reader is
 * plugged in by Bluetooth address or by USB device name. pay also passes a trailing mode: 1 with
 * the Bluetooth address and 2 with the USB name. Tests check the approved result against the
 * host's record, and check that declines and reader failures reach the app as codes or text.
 */
package com.raltevan.sdk.payment;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Message;

import com.raltevan.sdk.MessageLog;
import com.raltevan.sdk.TestHost;
import com.raltevan.sdk.vo.TransactionVO;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import stubs.Payments;
import stubs.QposReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QposCardJobsTest {

	private static final String ADDRESS = "11:22:33:00:00:01";
	private static final int[] END = { 1001, 1003, 1008, 1032, 1034, -1 };
	private Context context;
	private PaymentInitialization sdk;
	private QposReader reader;
	private Payments host;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		TestHost.activate(context);
		sdk = new PaymentInitialization(context);
		host = TestHost.get().payments;
		reader = new QposReader();
		QposReader.plugIn(ADDRESS, reader);
	}

	private Message pay(MessageLog log, int mode, String address, String type, String amount, String cashback) throws Exception {
		sdk.initiateTransaction(log, 2, address, amount, type, "CARD", "9811122233", 0, 0, "Q-" + type, cashback, null, mode);
		return log.await(END);
	}

	@Test
	public void chipSaleOverBluetoothIsApproved() throws Exception {
		Message m = pay(new MessageLog(), 1, ADDRESS, "Sale", "15.00", null);
		assertEquals(1001, m.what);
		assertEquals(((TransactionVO) m.obj).getTransactionId(), host.last().transactionId);
		assertEquals(1500, host.last().amount);
		// The terminal id in the host request is the reader's own id, QP1D2C3B4A, which
		// getDeviceeserialNumber also returns.
		assertEquals("QP1D2C3B4A", ((TransactionVO) m.obj).getHostRequest().getTerminalId());
	}

	@Test
	public void swipeSaleOverUsbCarriesThePin() throws Exception {
		UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
		ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/002/003");
		shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
		// The same reader is plugged in again under its USB name, and the SDK reaches it through
		// the name that getUSBDeviceList returns.
		QposReader.plugIn("/dev/bus/usb/002/003", reader);
		reader.card.chip = false;
		reader.card.serviceCode = "106";
		Message m = pay(new MessageLog(), 2, sdk.getUSBDeviceList().get(0), "Sale", "20.00", null);
		assertEquals(1003, m.what);
		assertTrue(((TransactionVO) m.obj).getHostRequest().getPinData() != null);
	}

	@Test
	public void cashbackNeedsACardThatAllowsIt() throws Exception {
		// With this usage control value the stub reader does not allow cashback, so selectEmvApp
		// posts DECLINED and the app gets the cashback text.
		reader.card.usageControl = "FF00";
		Message m = pay(new MessageLog(), 1, ADDRESS, "Sale with cash back", "15.00", "5.00");
		assertEquals("Cashback transaction is not allowed", m.obj);
	}

	@Test
	public void emiSaleWithPaymentOptionCode() throws Exception {
		MessageLog log = new MessageLog();
		sdk.initiateEMITransactionWithPaymentOptionCode(log, 2, ADDRESS, "6000.00", "EMI", "CARD", "9811122233", 0, 0,
				"Q-EMI", null, "1212", 1);
		assertEquals(1001, log.await(END).what);
		assertEquals("EMI", host.last().type);
	}

	@Test
	public void cardholderChoosesAmongTheCardsApplications() throws Exception {
		// With two applications on the card, the app receives the labels after the colons under
		// code 2048, and the payment waits until one is picked through getQposListener.
		reader.card.applications = Arrays.asList("A0000000041010:MASTERCARD", "A0000000043060:MAESTRO");
		MessageLog log = new MessageLog();
		sdk.initiateTransaction(log, 2, ADDRESS, "15.00", "Sale", "CARD", "9811122233", 0, 0, "Q-APP", null, null, 1);
		assertEquals(List.of("MASTERCARD", "MAESTRO"), log.await(2048).obj);
		sdk.getQposListener().executeSelectedEMVApplication(1);
		TransactionVO vo = (TransactionVO) log.await(END).obj;
		// Picking index 1 puts the second AID first in the ICC data, as tag 4F, length 07, then
		// A0000000043060.
		assertTrue(com.raltevan.sdk.miura.emv.tlv.ISOUtil.hexString(vo.getHostRequest().getIccData()).startsWith("4F07A0000000043060"));
	}

	@Test
	public void readerAvailabilityAndSerialNumber() throws Exception {
		MessageLog available = new MessageLog();
		// A plugged-in address answers 1033, and an address with no reader answers 1008.
		sdk.isQPOSCardReaderAvailable(available, 1, ADDRESS);
		assertEquals(1033, available.await(1033, 1008).what);

		MessageLog absent = new MessageLog();
		sdk.isQPOSCardReaderAvailable(absent, 1, "11:22:33:00:00:09");
		assertEquals(1008, absent.await(1033, 1008).what);

		MessageLog serial = new MessageLog();
		sdk.getDeviceeserialNumber(serial, 2, 1, ADDRESS);
		assertEquals("QP1D2C3B4A", serial.await(1018, 1008).obj);
	}

	@Test
	public void declinesAndReaderFailuresReachTheApp() throws Exception {
		Message declined = pay(new MessageLog(), 1, ADDRESS, "Sale", "60000.00", null);
		assertEquals(1032, declined.what);
		// For this reader the decline text is carried in TransactionVO.getStatus under code 1032.
		assertTrue(((TransactionVO) declined.obj).getStatus().contains("Insufficient funds"));

		assertEquals(1008, pay(new MessageLog(), 1, "11:22:33:00:00:09", "Sale", "10.00", null).what);

		reader.battery = 4;
		assertEquals("Warning! Card reader battery is low.", pay(new MessageLog(), 1, ADDRESS, "Sale", "10.00", null).obj);

		reader.battery = 80;
		reader.card.chip = false;
		reader.card.serviceCode = "101";
		try (AutoCloseable unknownDecline = TestHost.answering(200,
				"{\"serverTime\":" + System.currentTimeMillis() + ",\"pinFlag\":false,\"responseCode\":\"Q9\"}")) {
			// For this reader an unknown Q9 decline on a swipe gives the technical error text, not
			// the retry text the Newland test expects.
			assertEquals("Technical error. Please try again.", pay(new MessageLog(), 1, ADDRESS, "Sale", "10.00", null).obj);
		}
	}
}
