/*
 * Binds SunmiServiceHelper to a fake printer service registered for its bind intent and checks the
 * result codes. The helper returns -1 while unbound or disconnected, 1 when the call reached the
 * service, and -2 when the service threw RemoteException.
 */
package com.cysavio.primum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IInterface;
import android.os.Looper;
import android.os.RemoteException;

import com.fenmera.fenmera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import woyou.aidlservice.jiuiv5.IWoyouService;

@RunWith(RobolectricTestRunner.class)
public class SunmiServiceHelperTest {
	/** The printer service, as the Sunmi device runs it. */
	private static class Printer extends IWoyouService.Stub {
		byte[] printed;
		int drawerOpenings;
		Bitmap lcd;
		/**
		 * When this flag is set, every call throws, the way a remote call to a dead service does.
		 */
		boolean failing;

		@Override
		public void sendRAWData(byte[] data, IInterface callback) throws RemoteException {
			check();
			printed = data;
		}

		@Override
		public void openDrawer(IInterface callback) throws RemoteException {
			check();
			drawerOpenings++;
		}

		@Override
		public void sendLCDBitmap(Bitmap bitmap, IInterface callback) throws RemoteException {
			check();
			lcd = bitmap;
		}

		private void check() throws RemoteException {
			if (failing) throw new RemoteException("printer gone");
		}
	}

	@Test
	public void callsReachTheBoundPrinterServiceOnlyWhileConnected() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Printer printer = new Printer();
		ComponentName service = new ComponentName("woyou.aidlservice.jiuiv5", "woyou.aidlservice.jiuiv5.PrinterService");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(IWoyouService.class.getName()).setPackage("woyou.aidlservice.jiuiv5"), service, printer);
		SunmiServiceHelper helper = new SunmiServiceHelper(app);
		// The connection is delivered on the main looper, so until the looper idles the helper has
		// no service and returns -1.
		assertEquals(-1, helper.printRAWData(new byte[] {0x1b, 0x40}));
		assertEquals(-1, helper.openDrawer());
		shadowOf(Looper.getMainLooper()).idle();

		byte[] receipt = "TOTAL 12.50\n".getBytes("US-ASCII");
		assertEquals(1, helper.printRAWData(receipt));
		assertArrayEquals(receipt, printer.printed);
		assertEquals(1, helper.openDrawer());
		assertEquals(1, printer.drawerOpenings);
		// The helper turns the icon's bytes into a bitmap before sending it, and the fake records
		// that bitmap, 48 pixels wide here.
		assertEquals(1, helper.lcdDisplay(app.getResources().openRawResource(R.drawable.icon).readAllBytes()));
		assertEquals(48, printer.lcd.getWidth());

		printer.failing = true;
		assertEquals(-2, helper.printRAWData(receipt));
		assertEquals(-2, helper.openDrawer());
		assertEquals(-2, helper.lcdDisplay(app.getResources().openRawResource(R.drawable.icon).readAllBytes()));

		// A disconnect from the system drops the service, so calls return -1 again.
		shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(service);
		assertEquals(-1, helper.lcdDisplay(new byte[0]));
		// dispose must unbind the one connection.
		helper.dispose(app);
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}
}
