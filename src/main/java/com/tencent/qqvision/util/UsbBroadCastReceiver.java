/*
 * Receives broadcasts and checks whether the action is ACTION_MEDIA_EJECT; that branch contains no
 * statements.
 */
package com.tencent.qqvision.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UsbBroadCastReceiver extends BroadcastReceiver
{
    public void onReceive(Context context, Intent intent)
    {
        if (intent.getAction().equals(Intent.ACTION_MEDIA_EJECT))
        {

        }
    }
}
