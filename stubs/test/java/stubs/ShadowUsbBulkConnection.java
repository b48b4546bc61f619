package stubs;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for a USB device's end of a connection. Robolectric's connection sends every bulk
 * transfer out, whatever the endpoint's direction, and drops what was sent when the interface is
 * released. Here the device keeps what reached its OUT endpoints until takeSentData, a transfer on
 * an IN endpoint takes what the device sent with writeIncomingData, waiting up to its timeout (0:
 * no limit), and the data of the last control transfer that the device received is kept.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowUsbBulkConnection extends ShadowUsbDeviceConnection {
	private final ByteArrayOutputStream sent = new ByteArrayOutputStream();
	private final LinkedBlockingQueue<byte[]> incoming = new LinkedBlockingQueue<byte[]>();
	private byte[] pending = new byte[0];
	private byte[] controlData;

	@Override
	public void writeIncomingData(byte[] data) {
		incoming.add(data.clone());
	}

	/** What reached the device's OUT endpoints since the last call. */
	public synchronized byte[] takeSentData() {
		byte[] data = sent.toByteArray();
		sent.reset();
		return data;
	}

	/** The data of the last control transfer, or null before the first. */
	public byte[] getLastControlData() {
		return controlData;
	}

	@Implementation
	protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
		// Every control transfer is treated as host-to-device: the buffer is copied and never
		// filled, whatever direction requestType names, whereas a real device fills the buffer on
		// an IN request.
		controlData = buffer == null ? new byte[0] : Arrays.copyOf(buffer, length);
		return length;
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		return bulkTransfer(endpoint, buffer, 0, length, timeout);
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
		if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
			synchronized (this) {
				sent.write(buffer, offset, length);
			}
			return length;
		}
		try {
			if (pending.length == 0) {
				byte[] next = timeout > 0 ? incoming.poll(timeout, TimeUnit.MILLISECONDS) : incoming.take();
				if (next == null) {
					return -1;
				}
				pending = next;
			}
		} catch (InterruptedException e) {
			return -1;
		}
		int count = Math.min(length, pending.length);
		System.arraycopy(pending, 0, buffer, offset, count);
		pending = Arrays.copyOfRange(pending, count, pending.length);
		return count;
	}
}
