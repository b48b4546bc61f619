package com.cysavio.primum.integrations;

import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Static registry that dispatches activity results to the registered integration helpers.
 */
public class IntegrationController
{
    /**
     * Shared by all helpers and holds at most one requester per request code.
     */
    static private List<IntegrationResultRequester> requestersList = new ArrayList<IntegrationResultRequester>();

    /**
     * Returns false and leaves the list unchanged when requester is null or its request code is
     * already registered.
     */
    protected static boolean registerResultRequester(IntegrationResultRequester requester)
    {
        boolean result = true;
        if (requester == null)
        {
            Log.e("primum", "Trying to register a NULL instance of IntegrationResultRequester");
            result = false;
        }
        else
        {

            // Check if another requester already uses the same request code
            int requestCode = requester.getRequestCode();
            for (IntegrationResultRequester registered : requestersList)
            {
                if (registered.getRequestCode() == requestCode)
                {
                    result = false;
                    break;
                }
            }

            if (result)
            {
                Log.i("primum", "Registering result requester with code " + requestCode);
                requestersList.add(requester);
            }
        }
        return result;
    }

    /**
     * Send the result to the requester with the requestCode.
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public static void sendResultForRequester(int requestCode, int resultCode, final Intent data)
    {

        boolean requesterFound = false;
        // Iterate over the list and find the requester with that request code
        if (!requestersList.isEmpty())
        {
            Iterator<IntegrationResultRequester> iterator = requestersList.iterator();
            IntegrationResultRequester requester;

            while (iterator.hasNext())
            {
                requester = iterator.next();
                if (requester != null && requester.getRequestCode() == requestCode)
                {
                    requesterFound = true;
                    // Every matching requester is notified, because the loop does not stop at the
                    // first match.
                    requester.onResult(requestCode, resultCode, data);
                }

            }
        }

        if (!requesterFound)
        {
            Log.w("primum", "No registered requesters found for request code " + requestCode);
        }
    }


}
