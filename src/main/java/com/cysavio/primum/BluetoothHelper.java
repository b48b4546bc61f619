package com.cysavio.primum;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Owns one connection to deviceAddress. This thread connects, reconnects and drains the output
 * buffer, while ReadThread fills the input buffer. Callers exchange bytes only through write() and
 * read().
 */
public class BluetoothHelper extends Thread {
	/**
	 * The adapter and the discovery state are static and shared by all instances.
	 */
	private static BluetoothAdapter mBluetoothAdapter;
	public static final UUID serviceUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private Buffer inputBuffer = new Buffer();
	private Buffer outputBuffer = new Buffer();
	private String deviceAddress; 
	private int deviceChannel;
	private int error;
	//input streams
	private InputStream mmInStream;
	private OutputStream mmOutStream;
	//socket management variables
	private BluetoothSocket mmSocket;
	private volatile boolean isSocketConnected;
	//indicates that the thread was requested to terminate all its activity
	private volatile boolean isRunning;
	//indicates that the socket was closed in this thread
	private volatile boolean isClosed;
	//indicate that the socket should be closed (done in the same thread of its usage)
	private volatile boolean mustCloseSocket;
	//thread responsible for reading from the stream to the buffer
	private ReadThread readThread;
	//list of discovered devices
	private static List<String> mDiscoveredDevices;

	//broadcast receiver to handle discovery events
	private static boolean isReceiverRegistered;
	/**
	 * Registered by startDiscovery. It unregisters itself when discovery finishes, so the next
	 * startDiscovery registers it again.
	 */
	private final static BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("primum", "Action received: " + intent.getAction());

			String action = intent.getAction();

			if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
				Log.d("primum", "Starting bluetooth discovering...");
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				Log.d("primum", "Finishing bluetooth discovering...");
				// The flag is cleared first, so a later cancelDiscovery does not unregister the
				// receiver a second time.
				isReceiverRegistered = false;
				context.unregisterReceiver(mReceiver);
			} else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				//Device found
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if(mDiscoveredDevices == null)
						mDiscoveredDevices = new ArrayList<String>();
				// Entries use "name<TAB>address", the same format as getPairedDevices.
				mDiscoveredDevices.add(device.getName() + "\t" + device.getAddress());
				Log.d("primum", "BT device found: " + device.getName());
			}
		}
	};

	//errors
	public static final int ERROR_OK = 0;
	public static final int ERROR_NOT_SUPPORTED = 1;
	public static final int ERROR_NOT_ENABLED = 2;
	public static final int ERROR_CONNECTING = 3;
	public static final int ERROR_WRITING = 4;
	public static final int ERROR_UNKNOWN = 5;

	private void sleepMili(long milliseconds) {
		try {
			Thread.sleep(milliseconds);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}		
	}
	/**
	 * This thread is responsible for feeding the input buffer
	 */
	public class ReadThread extends Thread {
		/**
		 * Polls every 250 ms until close() clears isRunning. Any exception ends this thread
		 * without a log.
		 */
		public void run() {
			try {
				while (isRunning) {
					readFromStream();
					sleepMili(250);
				}
			} catch (Exception e) {
			}

		}
	}

	public BluetoothHelper(String address, int channel) {
		deviceAddress = address;
		deviceChannel = channel;
		error = startBluetooth();
		isReceiverRegistered = false;
	}

	/**
	 * Starts the Bluetooth adapter
	 */

	public static int startBluetooth() {
		int error = ERROR_OK;
		// The adapter is fetched again only when it is missing, disabled or not STATE_ON.
		// Otherwise ERROR_OK is returned without touching it.
		if(mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled() || mBluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
			try {
				mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				if(mBluetoothAdapter == null) {
					//no bluetooth on the device
					Log.e("primum", "Device does not support bluetooth");
					error = ERROR_NOT_SUPPORTED;
				} else {
					if (!mBluetoothAdapter.isEnabled()) {
						//bluetooth not enabled!
						Log.e("primum", "Bluetooth is not enabled");
						error = ERROR_NOT_ENABLED;
					}
				}
			} catch(Exception e) {
				Log.e("primum", "Error starting bluetooth " + e.getMessage());
				error = ERROR_UNKNOWN;
			}
		}
		return error;
	}

	/**
	 * Gets a list of the paired devices in format name<TAB>address
	 * @return
	 */
	public static String[] getPairedDevices() {
		String[] result;
		try {
			if(mBluetoothAdapter == null) {
				result = new String[0];
			} else {
				Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
				if(pairedDevices == null) {
					result = new String[0];
				} else {
					int i = 0;
					result = new String[pairedDevices.size()];
					for(BluetoothDevice bt : pairedDevices) {
						result[i++] = bt.getName() + "\t" + bt.getAddress();
					}
				}
			}
		} catch(Exception e) {
			Log.e("primum", "Error getting paired devices " + e.getMessage());
			result = new String[0];
		}
		return result;
	}


	/**
	 * Connect to the Bluetooth device.
	 * This method is called from the BluetoothHelper other thread.
	 * @return true if the connection was established, false otherwise.
	 */
	private boolean connect() {
		// Returns false without logging when there is no adapter.
		boolean connected = false;
		Log.i("primum", "Bluetooth: Starting connection to  " + deviceAddress);
		
		if(mBluetoothAdapter != null) {
			BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(deviceAddress);
			if (device == null) {
				Log.e("primum", "Bluetooth: Unknown device "+deviceAddress);
			} else {			
				connected = connect( device );
			}
		}
		
		return connected;
	}	

	/**
	 * Connect to the Bluetooth device.
	 * @param device the Bluetooth device to connect
	 * @return true if the connection was established, false otherwise.
	 */
	private synchronized boolean connect(BluetoothDevice device){
		// Clears state left by the previous attempt. Setting the streams to null closes any old
		// ones.
		mustCloseSocket = false;
		mmSocket = null;
		setInputStream(null);
		setOutputStream(null);

		try {
			Log.i("primum", "Bluetooth: Requesting socket to  " + deviceAddress);
			// A positive channel connects straight to that RFCOMM channel through
			// createRfcommSocket, found by reflection. Zero or a negative value looks up
			// serviceUUID instead.
			if(deviceChannel > 0) {
				Method m = device.getClass().getMethod("createRfcommSocket", new Class[] {int.class});
				mmSocket = (BluetoothSocket)m.invoke(device, deviceChannel);
			} else {
				mmSocket = device.createInsecureRfcommSocketToServiceRecord(serviceUUID);
			}

		} catch (Exception e) {
			Log.e("primum", "Bluetooth: Failed to create socket");
			return false;
		}

		// Discovery is cancelled before connecting because an ongoing discovery slows the
		// connection down.
		mBluetoothAdapter.cancelDiscovery();
		try {
			Log.i("primum", "Bluetooth connecting to " + deviceAddress);
			mmSocket.connect();
		} catch (IOException connectException) {
			Log.e("primum", "Bluetooth: Failed to connect to " + deviceAddress + ": " + connectException.getMessage());
			// Unable to connect; close the socket and return.
			closeSocket();
			return false;
		}

		// Now that we are connected, get the streams required to do Bluetooth I/O.
		try {
			setInputStream(mmSocket.getInputStream());
			setOutputStream(mmSocket.getOutputStream());
		} catch (IOException e) {
			Log.e("primum", "Bluetooth: Failed to get IO streams");
			closeSocket();
			return false;
		}

		Log.i("primum", "Bluetooth: connected to " + deviceAddress);
		// Set last, so run() sees a connection only once both streams are in place.
		isSocketConnected = true;
		return true;
	}


	/**
	 * Pair with a device given by address
	 * @param addr
	 * @return true if successful. If already paired, returns true
	 */
	public boolean pairDevice(String addr) {
		boolean result = false;
		if(mBluetoothAdapter != null) {
			if(addr == null) {
				Log.e("primum", "Failed to pair. Address is null.");
			} else {
				BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(addr);
				if(device == null) {
					Log.e("primum", "Failed to pair device. Device is null");
				} else {
					Log.i("primum", "Pairing device with address: " + addr);
					try {
						// The return value of createBond is ignored. True here means the call was
						// made, not that bonding finished.
						Method method = device.getClass().getMethod("createBond", (Class[]) null);
						method.invoke(device, (Object[]) null);
						Log.i("primum", "Device paired");
						result = true;
					} catch (Exception e) {
						Log.e("primum", "Failed to pair device " + e.getMessage());
						result = false;
					}
				}			
			}
		}    
		return result;
	}

	private boolean isConnected() {
		return isSocketConnected;
	}

	public void closeSocket() {
		try{
			// A socket whose connect failed is closed too. Clearing the flag makes run() reconnect
			// on its next pass.
			if(mmSocket != null) {
				mmSocket.close();
				isSocketConnected = false;
			}
		} catch(IOException e) {
		}
	}

	/**
	 * Closes the connection and the thread if its already running
	 * @return true if the resources were closed or there was no open connection
	 */
	public boolean close() {
		boolean result = false;
		// Returns true only after run() has finished and set isClosed. A running helper is only
		// told to stop and returns false, so callers poll until it returns true.
		if(isClosed) {
			//no need to close
			result = true;
		} else if(isRunning) {
			isRunning = false;
			// The interrupts cut short the sleeps of both threads, so each sees isRunning is false
			// on its next loop check.
			interrupt();
			if(readThread != null)
				readThread.interrupt();
		}
		return result;
	}

	/**
	 * Safe implementation for getting the BT input stream
	 * @return the input stream
	 */
	public InputStream getInputStream() {
		return mmInStream;
	}

	public void setInputStream(InputStream stream) {
		// Replacing a stream always closes the previous one first.
		if(mmInStream != null) {
			try {
				mmInStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		mmInStream = stream;		
	}	

	public OutputStream getOutputStream() {
		return mmOutStream;
	}

	public void setOutputStream(OutputStream stream) {
		if(mmOutStream != null) {
			try {
				mmOutStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		mmOutStream = stream;		
	}	

	/**
	 * Reads Bluetooth stream and returns the read bytes.
	 * On an I/O error the socket is marked for closing and no bytes are returned.
	 * @return the read bytes.
	 */
	synchronized public byte[] readFromStream(int length) {
		byte[] bytes = new byte[length];

		try {
			int readCount = 0;

			InputStream in = getInputStream();
			if(in != null) {
				// With length 0 (input buffer full), this returns 0 at once and no data is taken
				// from the socket.
				readCount = in.read(bytes);
			}

			// End of stream (-1) is treated as an empty read.
			if(readCount<0) {
				readCount = 0;
			}
			byte[] tmp = new byte[readCount];
			System.arraycopy(bytes, 0, tmp, 0, readCount);
			bytes = tmp;
		} catch (IOException e) {
			Log.e("primum", "Bluetooth: Socket closed (" + deviceAddress +")");
			// Closing is left to run(), the thread that owns the socket.
			mustCloseSocket = true;
			bytes = new byte[0];
		}

		return bytes;
	}


	private void readFromStream() {
		// Reads at most the free space, so every byte read fits. With 1000 of 1024 bytes held, up
		// to 24 are read.
		byte[] input = readFromStream(inputBuffer.getAvailableLength());
		inputBuffer.write(input);
	}

	/**
	 * Writes given bytes to the Bluetooth stream. 
	 * @param bytes The bytes to be written. 
	 * @return true of write operations succeeds, false otherwise. 
	 */
	private boolean writeToStream(byte[] bytes) {
		// Write the bytes to the Bluetooth stream.
		boolean result = false;
		try {
			OutputStream out = getOutputStream();
			if(out != null) {
				out.write(bytes);
				result = true;
			}
		} catch (IOException e) {
			Log.e("primum", "Bluetooth: Error writing: " + e.getMessage());
			mustCloseSocket = true;			
		}

		return result;
	}

	private void writeToStream() {
		int len = outputBuffer.getSize();
		if(len > 0) {
			// Bytes are copied without removal and discarded only after a successful write, so a
			// failed write keeps them in the buffer.
			byte []data = outputBuffer.read(len, false);
			if(writeToStream(data)) {
				outputBuffer.discard(len);
			} else {
				error = ERROR_WRITING;
			}
		}
	}

	public int getError() {
		return error;
	}

	public int write(byte[] data) { return outputBuffer.write(data);	}
	public byte[] read(int maxBytes) { return inputBuffer.read(maxBytes, true);	}

	/**
	 * A fixed 1024-byte FIFO. Data always starts at index 0, and bufferSize counts the bytes held.
	 */
	public class Buffer {
		byte []buffer = new byte[1024];
		int bufferSize = 0;

		/**
		 * Write bytes to the buffer. This method will wrte whatever can be written
		 * @param data
		 * @return the number of bytes written.
		 */
		synchronized public int write(byte[] data) {
			int writeable = data.length;
			int bufLen = buffer.length;

			// Excess bytes are dropped. With 1000 bytes held, writing 100 stores 24 and returns
			// 24.
			writeable = Math.min(writeable, (bufLen - bufferSize));
			System.arraycopy(data, 0, buffer, bufferSize, writeable);				
			bufferSize += writeable;

			return writeable;
		}

		/**
		 * Reads bytes from the sequentila buffer
		 * @param maxBytes the maximum number of bytes to read
		 * @param discard if true, the bytes are removed from the buffer
		 * @return a copy of the bytes read.
		 */
		synchronized public byte[] read(int maxBytes, boolean discard) {
			maxBytes = Math.min(maxBytes, bufferSize);
			byte []result = new byte[maxBytes];
			System.arraycopy(buffer, 0, result, 0, maxBytes);
			if(discard) {
				discard(maxBytes);
			}
			return result;
		}

		/**
		 * Discards the given number of bytes from the head of the buffer
		 * @param maxBytes the number of bytes to discard.
		 */
		synchronized public void discard(int maxBytes) {
			// The remaining bytes move to the front of a new array. Example: with size 10 and a
			// discard of 4, bytes 4..9 become 0..5 and the size becomes 6. Discarding all of them
			// or more only sets the size to 0.
			if(maxBytes < bufferSize) {
				byte[] tmp = new byte[buffer.length];
				System.arraycopy(buffer, (maxBytes), tmp, 0, (bufferSize - maxBytes));
				buffer = tmp;
			}
			bufferSize-= maxBytes;
			if(bufferSize < 0) {
				bufferSize = 0;
			}				
		}

		synchronized public int getAvailableLength() {
			return buffer.length - bufferSize;
		}

		synchronized public int getSize() {
			return bufferSize;
		}
	}
	
	public void run() {
		// A blank address stops at once and marks the helper closed, so close() returns true.
		if(deviceAddress == null || deviceAddress.trim().isEmpty()) {
			isRunning = false;
			isClosed = true;
		} else {
			isRunning = true;
			try {
				readThread = new ReadThread();
				readThread.start();
	
				while (isRunning)
				{
					if (mmSocket == null || !isConnected())
					{
						// Retries once per second until connected or closed.
						if(!connect()) {
							Log.i("primum", "Bluetooth connection error (" + deviceAddress +")");
							error = ERROR_CONNECTING;
						}
						sleepMili(1000);// Wait a second before the next connection attempt
					}
					else {
						writeToStream();
						// The socket is closed on this thread, the same one that connects it. The
						// next pass then reconnects.
						if(mustCloseSocket) {
							closeSocket();					
						}
						sleepMili(10);// Sleep 10 miliseconds
					}
				}
			} catch(Exception e) {
				// For example a malformed address, which getRemoteDevice rejects.
				error = ERROR_UNKNOWN;
			}
			// Runs whether the loop ended normally or through an exception. isClosed is set only
			// after the socket is closed.
			closeSocket();
			Log.i("primum", "Bluetooth: " + deviceAddress + " closed");
			isClosed = true;
		}
	}
	
	public static synchronized boolean startDiscovery(Context context) {
		if(mBluetoothAdapter == null) {
			return false;
		}
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

		// The receiver is registered at most once until discovery finishes or is cancelled.
		if(!isReceiverRegistered) {
			Log.i("primum", "Registering broadcast receiver...");
			context.registerReceiver(mReceiver, filter);
			isReceiverRegistered = true;
		}

		// Each discovery starts from an empty list.
		mDiscoveredDevices = new ArrayList<String>();
		return mBluetoothAdapter.startDiscovery();		
	}
	
	public static void cancelDiscovery(Context context) {
		if(mBluetoothAdapter != null) {
			mBluetoothAdapter.cancelDiscovery();
		}
		if(isReceiverRegistered) {
			isReceiverRegistered = false;
			context.unregisterReceiver(mReceiver);				
		}				
	}
	
	public static boolean isDiscovering() {
		return mBluetoothAdapter == null ? false : mBluetoothAdapter.isDiscovering();
	}
	
	public static String[] getDiscoveredDevices() {
		// Null until the first discovery or found device. Otherwise a new array holding the
		// current entries.
		return mDiscoveredDevices == null ? null : mDiscoveredDevices.toArray(new String[mDiscoveredDevices.size()]);
	}
}
