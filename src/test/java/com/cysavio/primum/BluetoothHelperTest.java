/*
 * Drives BluetoothHelper against Robolectric's Bluetooth shadows. It covers the static adapter
 * queries, paired-device listing and discovery by broadcast, then a helper thread that connects a
 * serial-port socket and moves bytes through the shadow socket's streams, and finally a socket
 * shadow whose connects always fail. The helper caches its adapter in a static field, so every
 * test clears that field first. The threaded tests poll with short sleeps against one ten-second
 * deadline, because the connection runs off the test thread.
 */
package com.cysavio.primum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelUuid;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class BluetoothHelperTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** Each test starts as a new process does, with no adapter fetched yet. */
	@Before
	public void newProcess() {
		// Clearing the cached adapter means the next call fetches it again, so a change to the
		// shadow's supported flag is seen.
		ReflectionHelpers.setStaticField(BluetoothHelper.class, "mBluetoothAdapter", null);
	}

	private BluetoothDevice device(BluetoothAdapter adapter, String name, String address) {
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		return device;
	}

	private void broadcast(Intent intent) {
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void adapterErrorsPairedDevicesAndDiscovery() {
		// With Bluetooth unsupported, each static call degrades to an error code, an empty array
		// or false instead of throwing.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		assertEquals(BluetoothHelper.ERROR_NOT_SUPPORTED, BluetoothHelper.startBluetooth());
		assertEquals(0, BluetoothHelper.getPairedDevices().length);
		assertFalse(BluetoothHelper.startDiscovery(app));
		ShadowBluetoothAdapter.setIsBluetoothSupported(true);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(false);
		// An empty address and a zero are enough here: the constructor reports the disabled
		// adapter through getError.
		assertEquals(BluetoothHelper.ERROR_NOT_ENABLED, new BluetoothHelper("", 0).getError());
		shadowOf(adapter).setEnabled(true);
		assertEquals(BluetoothHelper.ERROR_OK, BluetoothHelper.startBluetooth());

		shadowOf(adapter).setBondedDevices(Collections.singleton(device(adapter, "Printer", "00:11:22:33:44:55")));
		// Each paired device is reported as its name, a tab, then its address.
		assertArrayEquals(new String[] {"Printer\t00:11:22:33:44:55"}, BluetoothHelper.getPairedDevices());

		assertTrue(BluetoothHelper.startDiscovery(app));
		assertTrue(BluetoothHelper.isDiscovering());
		BluetoothDevice scale = device(adapter, "Scale", "66:77:88:99:AA:BB");
		broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, scale));
		assertArrayEquals(new String[] {"Scale\t66:77:88:99:AA:BB"}, BluetoothHelper.getDiscoveredDevices());
		// After the finished broadcast, a repeat of the same device leaves the list at one entry.
		broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, scale));
		assertEquals(1, BluetoothHelper.getDiscoveredDevices().length);

		// Starting a new discovery empties the previous results.
		assertTrue(BluetoothHelper.startDiscovery(app));
		assertEquals(0, BluetoothHelper.getDiscoveredDevices().length);
		// Cancelling stops collection, so the found broadcast after it adds nothing.
		BluetoothHelper.cancelDiscovery(app);
		assertFalse(BluetoothHelper.isDiscovering());
		broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, scale));
		assertEquals(0, BluetoothHelper.getDiscoveredDevices().length);

		BluetoothHelper helper = new BluetoothHelper("00:11:22:33:44:55", 0);
		assertTrue(helper.pairDevice("66:77:88:99:AA:BB"));
		assertFalse(helper.pairDevice(null));
		// With no connection made yet, a 1500-byte write reports 1024 bytes taken, and a following
		// 1-byte write reports 0.
		assertEquals(1024, helper.write(new byte[1500]));
		assertEquals(0, helper.write(new byte[1]));
	}

	@Test
	public void bytesGoBothWaysOverTheSerialPortSocket() throws Exception {
		ShadowBluetoothAdapter.setIsBluetoothSupported(true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		BluetoothHelper helper = new BluetoothHelper("00:11:22:33:44:55", 0);
		assertEquals(BluetoothHelper.ERROR_OK, helper.getError());
		helper.start();
		BluetoothSocket socket;
		long deadline = System.currentTimeMillis() + 10000;
		// The socket field is filled by the helper's own thread, so the test waits until it exists
		// and reports connected.
		while ((socket = ReflectionHelpers.getField(helper, "mmSocket")) == null || !socket.isConnected()) {
			assertTrue(System.currentTimeMillis() < deadline);
			Thread.sleep(10);
		}
		// The socket must use the helper's serial-port service UUID, which the shadow keeps in
		// mUuid.
		assertEquals(new ParcelUuid(BluetoothHelper.serviceUUID), ReflectionHelpers.getField(socket, "mUuid"));

		assertEquals(6, helper.write("PRINT\n".getBytes("US-ASCII")));
		InputStream device = shadowOf(socket).getOutputStreamSink();
		byte[] received = new byte[6];
		// A stream read may return fewer bytes than asked for, so the loop keeps reading until all
		// six are in.
		for (int n = 0; n < received.length; ) {
			n += device.read(received, n, received.length - n);
		}
		assertEquals("PRINT\n", new String(received, "US-ASCII"));

		shadowOf(socket).getInputStreamFeeder().write("OK".getBytes("US-ASCII"));
		byte[] answer = new byte[0];
		// read returns an empty array until the helper's thread has taken the fed bytes, so it is
		// polled.
		while (answer.length == 0) {
			assertTrue(System.currentTimeMillis() < deadline);
			Thread.sleep(10);
			answer = helper.read(16);
		}
		assertEquals("OK", new String(answer, "US-ASCII"));

		// close is retried until it returns true, and the thread must then end within a second.
		while (!helper.close()) {
			assertTrue(System.currentTimeMillis() < deadline);
			Thread.sleep(10);
		}
		helper.join(1000);
		assertFalse(helper.isAlive());
	}

	/** A device out of reach: every connect fails. */
	@Implements(BluetoothSocket.class)
	public static class ShadowUnreachableSocket extends ShadowBluetoothSocket {
		/**
		 * These lists are static and copy-on-write because the helper's thread adds sockets while
		 * the test thread reads them. Each socket gets its own shadow instance, so only shared
		 * lists can collect every attempt.
		 */
		static final List<BluetoothSocket> tried = new CopyOnWriteArrayList<BluetoothSocket>();
		static final List<BluetoothSocket> closed = new CopyOnWriteArrayList<BluetoothSocket>();
		@RealObject
		private BluetoothSocket socket;

		@Implementation
		protected void connect() throws IOException {
			tried.add(socket);
			throw new IOException("unreachable");
		}

		@Implementation
		protected void close() throws IOException {
			closed.add(socket);
			super.close();
		}
	}

	@Test
	@Config(shadows = ShadowUnreachableSocket.class)
	public void aFailedConnectClosesItsSocketBeforeTheRetry() throws Exception {
		ShadowBluetoothAdapter.setIsBluetoothSupported(true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		BluetoothHelper helper = new BluetoothHelper("00:11:22:33:44:55", 0);
		helper.start();
		long deadline = System.currentTimeMillis() + 10000;
		// Two attempts prove a retry happened, and by then the first socket must be in the closed
		// list.
		while (ShadowUnreachableSocket.tried.size() < 2) {
			assertTrue(System.currentTimeMillis() < deadline);
			Thread.sleep(10);
		}
		assertTrue(ShadowUnreachableSocket.closed.contains(ShadowUnreachableSocket.tried.get(0)));
		assertEquals(BluetoothHelper.ERROR_CONNECTING, helper.getError());
		while (!helper.close()) {
			assertTrue(System.currentTimeMillis() < deadline);
			Thread.sleep(10);
		}
	}
}
