/*
 * Drives the myPOS helper through a launched activity under Robolectric. Payments and refunds go
 * out as activity-for-result starts, and their answers come back through the activity to the
 * helper. Prints go out as broadcasts, and their PRINTING_DONE reply comes back through a receiver
 * the helper registers for each print. The helper is static and outlives each launched activity,
 * so both tests share its state. Each result is read once: the has-checks turn false after it is
 * fetched.
 */
package com.cysavio.primum.integrations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.cysavio.primum.LaunchTest;
import com.cysavio.primum.PrimumNativeActivity;
import com.fenlalio.smartsdk.Currency;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyPOSHelperTest {
	/** The native half makes one helper; IntegrationController keeps its registration for good. */
	private static final MyPOSHelper helper = new MyPOSHelper();
	private static final String PRINTING_DONE = "com.fenlalio.broadcast.PRINTING_DONE";

	@Test
	public void terminalResultsReachTheHelperThroughTheActivity() {
		PrimumNativeActivity activity = LaunchTest.launch();
		ShadowActivity shadow = shadowOf(activity);
		// Returns 0 and starts the terminal activity, whose intent is the next one popped from the
		// shadow.
		assertEquals(0, helper.startPayment(activity, 12.5, true));
		ShadowActivity.IntentForResult payment = shadow.getNextStartedActivityForResult();
		assertEquals(IntegrationConstants.REQUEST_CODE_MYPOS, payment.requestCode);
		// A refund started while the payment still awaits its answer gives 1.
		assertEquals(1, helper.startRefund(activity, 3, false));
		assertFalse(helper.hasResult());
		// The OK result with status 0 reaches the helper through the activity's onActivityResult.
		shadow.receiveResult(payment.intent, Activity.RESULT_OK, new Intent().putExtra("status", 0));
		assertTrue(helper.hasResult());
		assertEquals(0, helper.getResult());
		// getResult consumes the result, so the flag drops back to false.
		assertFalse(helper.hasResult());

		assertEquals(0, helper.startRefund(activity, 3, false, Currency.GBP));
		ShadowActivity.IntentForResult refund = shadow.getNextStartedActivityForResult();
		assertEquals(IntegrationConstants.REQUEST_CODE_MYPOS, refund.requestCode);
		// After a cancel, the late answer for the refund is dropped and no result appears.
		helper.cancelTransaction();
		shadow.receiveResult(refund.intent, Activity.RESULT_OK, new Intent().putExtra("status", 0));
		assertFalse(helper.hasResult());

		assertEquals(0, helper.startPayment(activity, 7, false, Currency.BGN));
		// A cancelled terminal activity yields 3, whether the data intent is empty or, as below,
		// null.
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, new Intent());
		assertEquals(3, helper.getResult());
		assertEquals(0, helper.startRefund(activity, 2, false));
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals(3, helper.getResult());

		// A helper that was never registered gets no result. The registered one has started
		// nothing, so it ignores the answer too.
		MyPOSHelper second = new MyPOSHelper();
		assertEquals(0, second.startPayment(activity, 1, false));
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("status", 0));
		assertFalse(second.hasResult());
		assertFalse(helper.hasResult());
	}

	@Test
	public void printingBroadcastsAndPrintingDoneSetsThePrinterResult() {
		PrimumNativeActivity activity = LaunchTest.launch();
		List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
		// A null text gives -1 and broadcasts nothing, since index 0 below is the next print's
		// broadcast.
		assertEquals(-1, helper.printCustom(activity, null));
		assertEquals(0, helper.printCustom(activity, "Total: 12.50"));
		assertEquals("com.fenlalio.action.PRINT", sent.get(0).getAction());
		assertTrue(sent.get(0).getStringExtra("commands").contains("\"text\":\"Total: 12.50\""));
		// A receipt request gives 3 and sends nothing while the custom print still awaits
		// PRINTING_DONE.
		assertEquals(3, helper.printLastReceipt(activity));
		assertFalse(helper.hasPrinterResult());

		printingDone(activity, 0, true);
		assertTrue(helper.hasPrinterResult());
		assertEquals(0, helper.getPrinterStatus());
		assertTrue(helper.getPrinterStarted());
		// Reading the status and the started flag consumes the printer result.
		assertFalse(helper.hasPrinterResult());
		// The receiver is unregistered once PRINTING_DONE arrives, so each registration serves one
		// print.
		assertTrue(shadowOf(activity.getApplication()).getReceiversForIntent(new Intent(PRINTING_DONE)).isEmpty());

		assertEquals(0, helper.printLastReceipt(activity, false));
		// Index 1 holds the PRINTING_DONE this test broadcast itself, so the receipt request lands
		// at index 2.
		assertEquals("com.fenlalio.action.PRINT_LAST_TRANSACTION_RECEIPT", sent.get(2).getAction());
		// Reading the extra defaults to true, so false proves the helper set it.
		assertFalse(sent.get(2).getBooleanExtra("print_customer_receipt", true));
		printingDone(activity, 2, false);
		assertEquals(2, helper.getPrinterStatus());
		assertFalse(helper.getPrinterStarted());

		// A print whose registration fails leaves the next print to register again.
		RefusingActivity refusing = Robolectric.buildActivity(RefusingActivity.class).setup().get();
		// The print still returns 0 even though its receiver registration threw.
		assertEquals(0, helper.printCustom(refusing, "Total: 1.00"));
		helper.getPrinterStarted();
		// This gives 0 rather than 3: the failed print left nothing waiting, so this print
		// registers afresh and hears the done broadcast.
		assertEquals(0, helper.printLastReceipt(activity));
		printingDone(activity, 0, true);
		assertTrue(helper.hasPrinterResult());
	}

	/** An activity whose receivers the system refuses. */
	public static class RefusingActivity extends Activity {
		@Override
		public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
			throw new SecurityException("receiver refused");
		}
	}

	private static void printingDone(Activity terminal, int status, boolean started) {
		terminal.sendBroadcast(new Intent(PRINTING_DONE)
				.putExtra("printer_status", status).putExtra("printing_started", started));
		// Robolectric queues the broadcast on the main looper, and idling delivers it before the
		// caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
