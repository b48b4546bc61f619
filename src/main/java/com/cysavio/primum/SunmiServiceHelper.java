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
        intent.setPackage(IWoyouService.class.getPackage().getName());
        intent.setAction(IWoyouService.class.getName());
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
        // a disconnect, return ERROR_SERVICE_NOT_READY without touching the service.
        if (!interfaceReady) {
            Log.d(TAG, "binded service not connected");
            return ERROR_SERVICE_NOT_READY;
        }
        try {
            woyouService.sendRAWData(data, null);
        } catch (RemoteException e) {
            Log.e(TAG, "Error print raw data " + e.getMessage());
            return ERROR_REMOTE;
        }
        return ERROR_OK;
    }
    /* issues a cash drawer open service
    * */
    public int openDrawer(){
        if (!interfaceReady) {
            Log.d(TAG, "binded service not connected");
            return ERROR_SERVICE_NOT_READY;
        }
        try {
            woyouService.openDrawer(null);
        } catch (RemoteException e) {
            Log.e(TAG, "Error open drawer "+e.getMessage());
            return ERROR_REMOTE;
        }
        return ERROR_OK;
    }
    /* issues a lcd display service
     * */
    public int lcdDisplay(byte[] lcdBitmapData){
        if (!interfaceReady) {
            Log.d(TAG, "binded service not connected");
            return ERROR_SERVICE_NOT_READY;
        }
        try {
            // The bytes must be an image format that BitmapFactory can decode.
            Bitmap bitmap = BitmapFactory.decodeByteArray(lcdBitmapData, 0, lcdBitmapData.length);
            woyouService.sendLCDBitmap(bitmap, null);
        } catch (RemoteException e) {
            Log.e(TAG, "Error send LCD data "+e.getMessage());
            return ERROR_REMOTE;
        }
        return ERROR_OK;
    }

    /**
     * onServiceDisconnected clears the interface, so later calls return ERROR_SERVICE_NOT_READY
     * until the service connects again.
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
            woyouService = IWoyouService.Stub.asInterface(service);
            interfaceReady = true;
        }
    };
}
