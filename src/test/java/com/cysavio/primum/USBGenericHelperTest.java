/*
 * Plugs a fake USB serial adapter into Robolectric's UsbManager and drives USBGenericHelper
 * through listing, opening, the permission broadcast, line setup, bulk writes and reads, and
 * closing. The device has a vendor-specific interface with an interrupt endpoint plus bulk out and
 * bulk in endpoints, and also a HID status interface, so the helper must choose the serial one.
 * The helper's connection is a ShadowUsbBulkConnection, whose control and sent data the test reads
 * back and whose incoming data it writes.
 */
package com.cysavio.primum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import stubs.ShadowUsbBulkConnection;

@RunWith(RobolectricTestRunner.class)
public class USBGenericHelperTest {
	/**
	 * In decimal, 0x067b is 1659 and 0x2303 is 8963, which is the form the device listing and the
	 * string-based open use.
	 */
	private static final int VENDOR = 0x067b;
	private static final int PRODUCT = 0x2303;
	private final Application app = RuntimeEnvironment.getApplication();
	private final UsbManager usb = app.getSystemService(UsbManager.class);
	private UsbDevice device;

	@Before
	public void plugInASerialAdapter() {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
		UsbInterface serial = new UsbInterface(0, 0, "serial", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
		serial.setEndpoints(new UsbEndpoint[] {
				new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 10, 1),
				new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
				new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
		UsbInterface status = new UsbInterface(1, 0, "status", UsbConstants.USB_CLASS_HID, 0, 0);
		status.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x84, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 1)});
		UsbConfiguration configuration = new UsbConfiguration(1, "serial", 0, 50);
		configuration.setInterfaces(new UsbInterface[] {serial, status});
		device = new UsbDevice.Builder("/dev/bus/usb/001/002", VENDOR, PRODUCT, 0, 0, 0, "Prolific", "USB-Serial", "3.0",
				new UsbConfiguration[] {configuration}, "S1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return "S1";
					}
				});
		shadowOf(usb).addOrUpdateUsbDevice(device, false);
	}

	/**
	 * Grants permission through the manager when asked, then sends the permission broadcast and
	 * idles the main looper so the helper's receiver gets it.
	 */
	private void permission(boolean granted) {
		if (granted) {
			usb.grantPermission(device);
		}
		app.sendBroadcast(new Intent(USBGenericHelper.ACTION_USB_PERMISSION)
				.putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void devicesAreListedOnlyWithUsbHost() {
		// Each device is listed as its path, vendor id and product id joined by bars, with the ids
		// in decimal.
		assertArrayEquals(new String[] {"/dev/bus/usb/001/002|1659|8963"}, USBGenericHelper.getUSBDevices(app));
		assertTrue(USBGenericHelper.isDeviceConnected(app, VENDOR, PRODUCT));
		assertFalse(USBGenericHelper.isDeviceConnected(app, VENDOR, 1));

		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, false);
		assertEquals(0, USBGenericHelper.getUSBDevices(app).length);
		assertFalse(USBGenericHelper.isDeviceConnected(app, VENDOR, PRODUCT));
		// Without the USB host feature nothing is listed, and opening fails with the no-OTG code.
		assertEquals(USBGenericHelper.ANDROID_OTG_ERROR_NO_OTG, new USBGenericHelper(app).openConnection(VENDOR, PRODUCT));
	}

	@Test
	public void afterPermissionRawBytesGoOutAndReadsReturnWhatCameIn() throws Exception {
		USBGenericHelper helper = new USBGenericHelper(app);
		// Before any open, readiness reports no devices, and opening an unknown product reports
		// not found.
		assertEquals(USBGenericHelper.ANDROID_OTG_ERROR_NO_DEVICES, helper.isDeviceReady());
		assertEquals(USBGenericHelper.ANDROID_OTG_ERROR_DEVICE_NOT_FOUND, helper.openConnection(VENDOR, 1));
		// A close with no open connection returns normally.
		helper.closeConnection();
		helper.setSerialData(USBGenericHelper.PORT_USBGENERIC_TYPE_SERIAL_PL2303, 9600,
				USBGenericHelper.DATA_BITS_8, USBGenericHelper.STOP_BITS_1, USBGenericHelper.PARITY_EVEN);
		// Open succeeds before permission is granted, and readiness then reports the denial until
		// a granting broadcast arrives.
		assertEquals(USBGenericHelper.ANDROID_OTG_ERROR_OK, helper.openConnection(VENDOR, PRODUCT));
		assertEquals(USBGenericHelper.ANDROID_OTG_PERMISSION_DENIED, helper.isDeviceReady());
		permission(true);
		assertEquals(USBGenericHelper.ANDROID_OTG_ERROR_OK, helper.isDeviceReady());
		assertEquals("serial", ((UsbInterface) ReflectionHelpers.getField(helper, "mInterface")).getName());

		ShadowUsbBulkConnection connection = Shadow.extract(ReflectionHelpers.getField(helper, "mConnection"));
		// This is the CDC line coding for 9600 baud, 8 data bits, one stop bit and even parity.
		// 9600 is 0x2580, sent little-endian as 0x80 0x25 0 0, followed by stop-bit code 0, parity
		// code 2 and 8 data bits.
		assertArrayEquals(new byte[] {(byte) 0x80, 0x25, 0, 0, 0, 2, 8}, connection.getLastControlData());
		byte[] receipt = "TOTAL 12.50\n".getBytes("US-ASCII");
		assertEquals(USBGenericHelper.ANDROID_OTG_ERROR_OK, helper.sendRAWData(receipt));
		assertArrayEquals(receipt, connection.takeSentData());
		// An empty write counts as a failed print.
		assertEquals(USBGenericHelper.ANDROID_OTG_PRINT_FAILED, helper.sendRAWData(new byte[0]));

		connection.writeIncomingData(new byte[] {0x10, 0x04, 0x12});
		assertArrayEquals(new byte[] {0x10, 0x04, 0x12}, helper.read(64, 1000));
		// With nothing incoming, a read returns null once its timeout passes.
		assertNull(helper.read(64, 10));

		helper.closeConnection();
		assertEquals(USBGenericHelper.ANDROID_OTG_ERROR_NO_CONNECTION, helper.isDeviceReady());
		// A second close also returns normally.
		helper.closeConnection();
	}

	@Test
	public void deprecatedOpenByNameAndADeniedPermission() {
		USBGenericHelper helper = new USBGenericHelper(app);
		// The deprecated form takes the vendor and product ids as a comma-separated decimal
		// string.
		assertEquals(USBGenericHelper.ANDROID_OTG_ERROR_DEVICE_NOT_FOUND, helper.openConnection("1659,1", 0, 9600, 8, 0, 0));
		assertEquals(USBGenericHelper.ANDROID_OTG_ERROR_OK, helper.openConnection("1659,8963", 0, 9600, 8, 0, 0));
		// A denied broadcast leaves the helper reporting the denial.
		permission(false);
		assertEquals(USBGenericHelper.ANDROID_OTG_PERMISSION_DENIED, helper.isDeviceReady());
	}
}
