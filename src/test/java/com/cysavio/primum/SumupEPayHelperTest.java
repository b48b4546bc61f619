/*
 * Follows one payment through SumupEPayHelper's return codes. It returns 3 when no app handles the
 * sumupmerchant scheme, 2 for an empty key or a zero amount, 0 once the payment has started and 1
 * while one is still in progress. The result arrives as a view intent on the primumsumup scheme,
 * which must reach the single-task activity as a new intent. The helper then hands out the
 * result's query exactly once.
 */
package com.cysavio.primum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SumupEPayHelperTest {
	private static final String URL = "sumupmerchant://pay/1.0";

	@Test
	public void paymentOpensSumUpAndItsCallbackToTheActivityEndsIt() {
		ActivityController<PrimumNativeActivity> controller = LaunchTest.start();
		PrimumNativeActivity activity = controller.get();
		SumupEPayHelper helper = new SumupEPayHelper();
		assertEquals(3, helper.startTransaction(activity, URL, "key", "app", 12.5, "EUR"));

		ShadowPackageManager packages = shadowOf(activity.getPackageManager());
		ComponentName sumup = new ComponentName("com.sumup.merchant", "Pay");
		packages.addActivityIfNotPresent(sumup);
		IntentFilter filter = new IntentFilter("com.sumup.payment");
		filter.addDataScheme("sumupmerchant");
		packages.addIntentFilterForActivity(sumup, filter);
		assertEquals(2, helper.startTransaction(activity, URL, "", "app", 12.5, "EUR"));
		assertEquals(2, helper.startTransaction(activity, URL, "key", "app", 0, "EUR"));

		// Under a German default locale the amount must still appear as 12.50 in the URL, not
		// 12,50, so the amount formatting must not follow the default locale.
		Locale.setDefault(Locale.GERMANY);
		assertEquals(0, helper.startTransaction(activity, URL, "key", "app", 12.5, "EUR"));
		assertEquals(URL + "?affiliate-key=key&app-id=app&amount=12.50&currency=EUR&callback=primumsumup://result",
				shadowOf(activity).getNextStartedActivity().getDataString());
		assertTrue(helper.isProcessing());
		assertEquals(1, helper.startTransaction(activity, URL, "key", "app", 3, "EUR"));

		Intent callback = new Intent(Intent.ACTION_VIEW, Uri.parse("primumsumup://result?smp-status=success&smp-tx-code=TX42"));
		ActivityInfo receiver = activity.getPackageManager().resolveActivity(callback, PackageManager.MATCH_DEFAULT_ONLY).activityInfo;
		assertEquals(PrimumNativeActivity.class.getName(), receiver.name);
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, receiver.launchMode);
		// The callback is delivered as a new intent because the single-task activity is already
		// running.
		controller.newIntent(callback);
		assertTrue(helper.hasTransaction());
		assertFalse(helper.isProcessing());
		assertEquals("smp-status=success&smp-tx-code=TX42", helper.getTransactionResult());
		// The first read consumes the result, so a second read returns an empty string.
		assertEquals("", helper.getTransactionResult());
		assertFalse(helper.hasTransaction());
	}
}
