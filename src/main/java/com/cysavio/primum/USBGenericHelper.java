/*
 * Finds an attached USB device by vendor and product id, asks the user for access, and once access
 * is granted opens it for bulk writes and reads. openConnection only searches the device list,
 * stores the match in mDevice and sends a permission request; the result arrives later in
 * mUsbReceiver. On a grant, mUsbReceiver picks the bulk endpoints, opens mConnection and, for a
 * PL2303 driver type, sends line coding from the stored serial settings. The expected order is
 * setSerialData (if needed), openConnection, wait until isDeviceReady returns OK, then sendRAWData
 * or read, and closeConnection at the end.
 */
package com.cysavio.primum;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;

public class USBGenericHelper {

    private static final String TAG = "primum";

    /**
     * Values for serialDriver; only the PL2303 value makes the permission receiver send line
     * coding after opening the device.
     */
    public static final int PORT_USBGENERIC_TYPE_SERIAL_NONE = 0;
    public static final int PORT_USBGENERIC_TYPE_SERIAL_PL2303 = 1;



    /**
     * Result codes returned by openConnection, isDeviceReady and sendRAWData, or stored in
     * mLastError; OK is zero.
     */
    public static final int ANDROID_OTG_ERROR_OK = 0;
    public static final int ANDROID_OTG_ERROR_NO_OTG = 1;
    public static final int ANDROID_OTG_ERROR_NO_DEVICES = 2;
    public static final int ANDROID_OTG_ERROR_DEVICE_NOT_FOUND = 3;
    public static final int ANDROID_OTG_ERROR_NO_CONNECTION = 4;
    public static final int ANDROID_OTG_ERROR_NO_INTERFACE = 5;
    public static final int ANDROID_OTG_ERROR_NO_ENDPOINT = 6;
    public static final int ANDROID_OTG_ERROR_NO_RESPONSE = 7;
    public static final int ANDROID_OTG_PERMISSION_DENIED = 8;
    public static final int ANDROID_OTG_EXCLUSIVE_ACCESS_DENIED = 9;
    public static final int ANDROID_OTG_PRINT_FAILED = 10;
    public static final int ANDROID_OTG_ERROR_NO_ENDPOINT_IN = 11;
    public static final int ANDROID_OTG_ERROR_SERIAL_SETLINE_FAILED = 12;


    /**
     * The same action string goes into the PendingIntent passed to requestPermission and into the
     * IntentFilter, so the system's permission reply reaches mUsbReceiver.
     */
    public static final String ACTION_USB_PERMISSION = "device.android.otg.USB_PERMISSION";

    /**
     * Data bit values are the literal bit count and are written unchanged into byte 6 of the
     * PL2303 line coding.
     */
    public static final int DATA_BITS_6 = 6;
    public static final int DATA_BITS_7 = 7;
    public static final int DATA_BITS_8 = 8;
    public static final int DATA_BITS_5 = 5;

    /**
     * Stop bit values are line-coding codes, not bit counts: 0 is one bit, 1 is one and a half, 2
     * is two.
     */
    public static final int STOP_BITS_1 = 0;
    public static final int STOP_BITS_15 = 1;
    public static final int STOP_BITS_2 = 2;

    public static final int PARITY_NONE = 0;
    public static final int PARITY_ODD = 1;
    public static final int PARITY_EVEN = 2;

    private Context mContext;
    private UsbManager mUsbManager;
    /**
     * Holds the outcome of the asynchronous steps (permission reply, endpoint search, line
     * coding), which run after openConnection has already returned.
     */
    private int mLastError = ANDROID_OTG_ERROR_OK;
    private PendingIntent mPermissionIntent;
    /**
     * mDevice is set by openConnection; the connection, interface and endpoints below are set by
     * mUsbReceiver after a grant.
     */
    private UsbDevice mDevice;
    private UsbDeviceConnection mConnection;
    private UsbInterface mInterface;
    private UsbEndpoint mEndPointOut;
    private UsbEndpoint mEndPointIn;

    /**
     * Serial settings are only stored here and are read by mUsbReceiver when the permission reply
     * arrives.
     */
    private int serialDriver;
    private int baudRate;
    private int dataBits;
    private int stopBits;
    private int parity;

    /**
     * Passed to claimInterface; true lets Android detach a kernel driver bound to the interface.
     */
    private static boolean forceClaim = true;

    /**
     * serialDriver starts as NONE, so no line coding is sent unless setSerialData or the
     * deprecated openConnection change it.
     */
    public USBGenericHelper(Context context){
        mContext = context;
        mUsbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
        serialDriver = PORT_USBGENERIC_TYPE_SERIAL_NONE;
        Log.d(TAG,"USBGenericHelper: constructor");
    }

    @Deprecated
    private String getUSBFullName(UsbDevice dev) {
        // Builds "vendor,product" in decimal, for example vendor 1234 and product 5678 give
        // "1234,5678"; the deprecated openConnection compares deviceName against this form.
        return(Integer.toString(dev.getVendorId()) + "," + Integer.toString(dev.getProductId()));
    }

    /**
     * Returns one "name|vendor|product" string per attached device, ids in decimal, for example
     * "/dev/bus/usb/001/002|1234|5678"; the array is empty when the USB host feature is missing.
     */
    public static String[] getUSBDevices(Context context){
        String[] ret;
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
            ret=new String[0];
        } else {
            UsbManager mUsbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
            HashMap<String, UsbDevice> mDeviceList = mUsbManager.getDeviceList();
            ret = new String[mDeviceList.size()];
            int i=0;
            for (UsbDevice dev : mDeviceList.values()){
                ret[i++] = dev.getDeviceName() + "|" + Integer.toString(dev.getVendorId()) + "|" + Integer.toString(dev.getProductId());
            }
        }

        return(ret);

    }

    /**
     * True only when some attached device matches both ids; a missing host feature or an empty
     * list both give false.
     */
    public static boolean isDeviceConnected(Context context, int vendorID, int productID) {
        boolean ret;
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
            ret=false;
        } else {
            UsbManager mUsbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
            HashMap<String, UsbDevice> mDeviceList = mUsbManager.getDeviceList();
            if (mDeviceList.size()==0){
                ret=false;
            } else {
                ret=false;
                for (UsbDevice dev : mDeviceList.values()){
                    if (dev.getVendorId()==vendorID && dev.getProductId()==productID) {
                        ret = true;
                        break;
                    }
                }
            }
        }

        return(ret);

    }


    // open the usb device and return 0 if it all went ok and any error code if not
    @Deprecated
    public int openConnection(String deviceName, int deviceType, int baudRate, int dataBits, int stopBits, int parity) {
        // OK here means only that the device was found and the permission request was sent; the
        // device is not yet open.
        int result = ANDROID_OTG_ERROR_OK;
        Log.d(TAG,"USBGenericHelper: openConnection " + deviceName);

        // Check if OTG is available
        if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
            return(ANDROID_OTG_ERROR_NO_OTG);
        }

        // Get USB devices...
        HashMap<String, UsbDevice> mDeviceList = mUsbManager.getDeviceList();

        // Cleared before the search so a device from an earlier call is not kept when nothing
        // matches.
        mDevice = null;

        // and search for the requested device...
        Iterator<UsbDevice> mDeviceIterator = mDeviceList.values().iterator();

        while(mDeviceIterator.hasNext()){
            UsbDevice usbDevice = mDeviceIterator.next();
            Log.d(TAG,"USBGenericHelper:   testing " + getUSBFullName(usbDevice));
            if (getUSBFullName(usbDevice).equals(deviceName)) {
                mDevice = usbDevice;
                break;
            }
        }

        if (mDevice == null) {
            return(ANDROID_OTG_ERROR_DEVICE_NOT_FOUND);
        }

        // Request access to the device

        mPermissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION), 0);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        mContext.registerReceiver(mUsbReceiver, filter);
        mUsbManager.requestPermission(mDevice, mPermissionIntent);
        serialDriver=deviceType;
        this.baudRate=baudRate;
        this.dataBits=dataBits;
        this.stopBits=stopBits;
        this.parity=parity;

        return(result);
    }

    /**
     * Must be called before the permission reply arrives, since mUsbReceiver reads these values at
     * that moment to configure a PL2303.
     */
    public void setSerialData(int deviceType, int baudRate, int dataBits, int stopBits, int parity) {
        serialDriver=deviceType;
        this.baudRate=baudRate;
        this.dataBits=dataBits;
        this.stopBits=stopBits;
        this.parity=parity;
    }

    /**
     * Same asynchronous flow as the deprecated variant, but matches numeric ids and leaves the
     * stored serial settings as they are.
     */
    public int openConnection(int vendorID, int productID) {
        int result = ANDROID_OTG_ERROR_OK;
        Log.d(TAG,"USBGenericHelper: openConnection for device " + vendorID + ":" + productID);

        // Check if OTG is available
        if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
            return(ANDROID_OTG_ERROR_NO_OTG);
        }

        // Get USB devices...
        HashMap<String, UsbDevice> mDeviceList = mUsbManager.getDeviceList();

        mDevice = null;

        // and search for the requested device...
        Iterator<UsbDevice> mDeviceIterator = mDeviceList.values().iterator();

        while(mDeviceIterator.hasNext()){
            UsbDevice usbDevice = mDeviceIterator.next();
            if (usbDevice.getVendorId()==vendorID && usbDevice.getProductId()==productID) {
                mDevice = usbDevice;
                break;
            }
        }

        if (mDevice == null) {
            return(ANDROID_OTG_ERROR_DEVICE_NOT_FOUND);
        }

        // Request access to the device

        mPermissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION), 0);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        mContext.registerReceiver(mUsbReceiver, filter);
        mUsbManager.requestPermission(mDevice, mPermissionIntent);

        return(result);
    }

    public void closeConnection(){
        // mPermissionIntent is set only where openConnection registers the receiver, so it is
        // unregistered once, and only after a registration.
        if (mPermissionIntent!=null) {
            mContext.unregisterReceiver(mUsbReceiver);
            mPermissionIntent=null;
        }
        // mDevice, mInterface and the endpoints stay set, so after closing isDeviceReady reports
        // NO_CONNECTION.
        if (mConnection != null) {
            mConnection.close();
            mConnection=null;
        }
    }

    /**
     * Checks run in order and the first failure wins; for example a found device whose permission
     * reply is still pending gives PERMISSION_DENIED. The IN and OUT endpoints are not checked.
     */
    public int isDeviceReady() {
        int result=ANDROID_OTG_ERROR_OK;

        if (mDevice == null) {
            result = ANDROID_OTG_ERROR_NO_DEVICES;
        } else if (!mUsbManager.hasPermission(mDevice)) {
            result = ANDROID_OTG_PERMISSION_DENIED;
        } else if (mConnection == null) {
            result = ANDROID_OTG_ERROR_NO_CONNECTION;
        } else if (mInterface==null) {
            result = ANDROID_OTG_ERROR_NO_INTERFACE;
        }
        return(result);
    }

    public int sendRAWData(byte data[]) {
        int result;
        result = isDeviceReady();

        if (result == ANDROID_OTG_ERROR_OK) {

            // The interface is claimed for each transfer and released right after it. With
            // forceClaim true, a kernel driver bound to it is detached if needed.
            if (!mConnection.claimInterface(mInterface, forceClaim)) {
                result = ANDROID_OTG_EXCLUSIVE_ACCESS_DENIED;
            } else {
                // Any positive count is treated as success, so a partial write (40 of 100 bytes)
                // still returns OK; zero or a negative value gives PRINT_FAILED.
                int size = mConnection.bulkTransfer(mEndPointOut, data, data.length, 0);
                // Released before the size is tested, so the interface is freed whether or not the
                // transfer worked.
                mConnection.releaseInterface(mInterface);
                if (size <= 0) {
                    result = ANDROID_OTG_PRINT_FAILED;
                } else {
                    result = ANDROID_OTG_ERROR_OK;
                }
            }
        }
        return (result);
    }

    /**
     * Returns null when there is no IN endpoint or when the transfer yields nothing or fails;
     * otherwise it returns a copy trimmed to the bytes received, e.g. maxbuffersize 64 with 10
     * bytes read gives a 10-byte array. It neither calls isDeviceReady nor claims the interface.
     */
    public byte[] read(int maxbuffersize, int timeout){
        byte response[]=null;
        byte buffer[];
        int size;

        if (mEndPointIn!=null) {
            buffer = new byte[maxbuffersize];
            size=mConnection.bulkTransfer(mEndPointIn, buffer, buffer.length, timeout);
            if (size>0) {
                response = new byte[size];
                System.arraycopy(buffer,0,response,0,size);
            }
        }

        return(response);
    }

    /**
     * Builds the 7-byte line coding with the baud rate little-endian in bytes 0 to 3 (9600 =
     * 0x2580 gives 0x80, 0x25, 0, 0), then the stop bits, parity and data bits. It sends the bytes
     * as a class request to the interface with a 5000 ms timeout. Needs an open mConnection.
     */
    public void pl2303SetUSBSerialSettings(int baudrate, int dataBits, int stopBits, int parity) {
        final int PL2303_REQTYPE_HOST2DEVICE=0x21;
        final int PL2303_SET_LINE_CODING=0x20;
        byte pl2303_setline[] = new byte[7];

        Log.i(TAG,"USBGenericHelper: set serial parameters: " + baudrate + "," + dataBits + "," + stopBits + "," + parity);

        pl2303_setline[0] = (byte) (baudrate & 0xff);
        pl2303_setline[1] = (byte) (baudrate >> 8 & 0xff);
        pl2303_setline[2] = (byte) (baudrate >> 16 & 0xff);
        pl2303_setline[3] = (byte) (baudrate >> 24 & 0xff);
        pl2303_setline[4] = (byte) (stopBits & 0xff); /* 0 = 1 bit, 1 = 1.5 bit, 2 = 2 bit */
        pl2303_setline[5] = (byte) (parity & 0xff); /* 0 = none, 1 = odd, 2 = even */
        pl2303_setline[6] = (byte) (dataBits & 0xff);
        Log.i(TAG,"USBGenericHelper: doing control transfer: " + mConnection);
        // Reset before the transfer so an earlier failure does not linger after a successful
        // setting.
        mLastError = ANDROID_OTG_ERROR_OK;
        int ret = mConnection.controlTransfer(PL2303_REQTYPE_HOST2DEVICE,PL2303_SET_LINE_CODING,0,0,pl2303_setline,pl2303_setline.length,5000);
        Log.i(TAG,"USBGenericHelper: set serial parameters return value: " + ret);
        if (ret<0) mLastError=ANDROID_OTG_ERROR_SERIAL_SETLINE_FAILED;
    }

    /**
     * Handles only the permission reply; any other action is ignored.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                // The lock is the receiver object itself.
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if(device != null){
                            // set up device communication: find the bulk endpoints and the
                            // interface that holds the OUT one
                            UsbInterface outInterface = null;
                            // Scans every interface and keeps the last bulk OUT and the last bulk
                            // IN endpoint it finds; the IN endpoint may sit on a different
                            // interface than the OUT one.
                            for (int i = 0; i < device.getInterfaceCount(); i++) {
                                mInterface = device.getInterface(i);

                                for (int j = 0; j < mInterface.getEndpointCount(); j++) {
                                    int type=mInterface.getEndpoint(j).getType();
                                    if  (type==UsbConstants.USB_ENDPOINT_XFER_BULK) {

                                        if  (mInterface.getEndpoint(j).getDirection()==UsbConstants.USB_DIR_OUT ) {
                                            mEndPointOut = mInterface.getEndpoint(j);
                                            outInterface = mInterface;
                                        } else if (mInterface.getEndpoint(j).getDirection()==UsbConstants.USB_DIR_IN) {
                                            mEndPointIn = mInterface.getEndpoint(j);
                                        }
                                    }
                                }
                            }
                            // After the loop, mInterface holds the last interface it scanned; here
                            // it becomes the one owning the OUT endpoint, which is what
                            // sendRAWData claims, or null if none was found.
                            mInterface = outInterface;

                            // Without an OUT endpoint no connection is opened, and isDeviceReady
                            // then reports NO_CONNECTION.
                            if (mEndPointOut==null) {
                                mLastError = ANDROID_OTG_ERROR_NO_ENDPOINT;
                            } else {

                                // Any earlier connection is closed first so only one handle is
                                // held; if openDevice yields null, isDeviceReady later reports
                                // NO_CONNECTION.
                                if (mConnection != null) mConnection.close();
                                mConnection = mUsbManager.openDevice(device);
                                mLastError = ANDROID_OTG_ERROR_OK;

                                // Line coding is sent right after opening, because it needs
                                // mConnection and uses the settings stored beforehand.
                                if (serialDriver==PORT_USBGENERIC_TYPE_SERIAL_PL2303) {
                                    pl2303SetUSBSerialSettings(baudRate, dataBits, stopBits, parity);
                                }
                            }
                        }
                    }
                    else {
                        // mDevice stays set, so isDeviceReady keeps returning PERMISSION_DENIED
                        // until a later grant.
                        mLastError = ANDROID_OTG_PERMISSION_DENIED;
                    }
                }
            }
        }
    };


}
