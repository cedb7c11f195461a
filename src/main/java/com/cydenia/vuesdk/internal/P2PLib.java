package com.cydenia.vuesdk.internal;

import android.content.Context;

import com.cydenia.vuesdk.util.P2PThreadUtil;

public class P2PLib {


    /**
     * Order matters: P2PClient must exist before anything calls sharedInstance(), and
     * P2PThreadUtil before any P2PTask.execute().
     */
    public static void initialize(Context context){

        //First initialize the Camera Helper
        P2PCameraHelper.initialize(context);

        //Next initialize the NetworkSDK
        P2PClient.initialize(context);

        //Now initialize the Thread Util
        P2PThreadUtil.initialize(context);

    }
}
