package com.cysavio.primum;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import woyou.aidlservice.jiuiv5.IWoyouService;

/**
 * ERROR_OK, ERROR_SERVICE_NOT_READY and ERROR_REMOTE match the literal 1, -1 and -2 returned by
 * the methods below.
 */
public class SunmiServiceHelper {
    public static final int ERROR_OK = 1;
    public static final int ERROR_SERVICE_NOT_READY = -1;
    public static final int ERROR_REMOTE = -2;
    private static final String TAG = "SunmiServiceHelper";

    private boolean interfaceReady = false;
    private IWoyouService woyouService = null;

    /* constructor holds and binds intent to manage printer using sunmi
        * smart printer service
        * */
    public SunmiServiceHelper(Context context) {
        /* Service binding using woyou intent */
        Log.d(TAG, "binding to service");
        // The service is addressed by the package and the full name of the IWoyouService
        // interface. It is started as well as bound.
        Intent intent = new Intent();
        intent.setPackage(woyou.aidlservice.jiuiv5.IWoyouService.class.getPackage().getName());
        intent.setAction(woyou.aidlservice.jiuiv5.IWoyouService.class.getName());
        context.startService(intent);
        if (!context.bindService(intent, connService, Context.BIND_AUTO_CREATE))
            Log.d(TAG, "onBind returns false");
        else
            Log.d(TAG, "onBind returned OK");
    }

    /* releases the service connection
    * */
    public void dispose(Context context){
        Log.d(TAG, "dispose called - unbinding");
        context.unbindService(connService);
    }
    /* issues the print raw data service
    * */
    public int printRAWData(byte[] data){
        // Binding completes asynchronously in onServiceConnected. Calls made before that, or after
        // a disconnect, return -1 without touching the service.
        if (!interfaceReady) {
            Log.d(TAG, "binded service not connected");
            return -1;  //service not ready
        }
        try {
            woyouService.sendRAWData(data, null);
        } catch (RemoteException e) {
            Log.e(TAG, "Error print raw data " + e.getMessage());
            return -2;   //remote exception
        }
        return 1;    //ok
    }
    /* issues a cash drawer open service
    * */
    public int openDrawer(){
        if (!interfaceReady) {
            Log.d(TAG, "binded service not connected");
            return -1;  //service not ready
        }
        try {
            woyouService.openDrawer(null);
        } catch (RemoteException e) {
            Log.e(TAG, "Error open drawer "+e.getMessage());
            return -2;   //remote exception
        }
        return 1;    //ok
    }
    /* issues a lcd display service
     * */
    public int lcdDisplay(byte[] lcdBitmapData){
        if (!interfaceReady) {
            Log.d(TAG, "binded service not connected");
            return -1;  //service not ready
        }
        try {
            // The bytes must be an image format that BitmapFactory can decode.
            Bitmap bitmap = BitmapFactory.decodeByteArray(lcdBitmapData, 0, lcdBitmapData.length);
            woyouService.sendLCDBitmap(bitmap, null);
        } catch (RemoteException e) {
            Log.e(TAG, "Error send LCD data "+e.getMessage());
            return -2;   //remote exception
        }
        return 1;    //ok
    }

    /**
     * onServiceDisconnected clears the interface, so later calls return -1 until the service
     * connects again.
     */
    private ServiceConnection connService = new ServiceConnection() {

        /* (non-Javadoc)
         * @see android.content.ServiceConnection#onServiceDisconnected(android.content.ComponentName)
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected called");
            woyouService = null;
            interfaceReady = false;
        }

        /* (non-Javadoc)
         * @see android.content.ServiceConnection#onServiceConnected(android.content.ComponentName, android.os.IBinder)
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "onServiceConnected called");
            woyouService = woyou.aidlservice.jiuiv5.IWoyouService.Stub.asInterface(service);
            interfaceReady = true;
        }
    };
}
