/*
 * Finds cameras on the local network with DNS-SD through JmDNS and announces each one as a
 * CameraDiscoveredNotification on the event bus. startDiscovery takes Wi-Fi multicast and
 * high-performance locks on the main thread, then creates JmDNS on a worker thread and listens for
 * the camera service type. stopDiscovery tears JmDNS down on another worker thread and then
 * releases the locks on the main thread. The two share mJmDns under the instance monitor and
 * coordinate through the volatile mDiscoveryStopped flag.
 */
package com.cydenia.vue.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.cydenia.vue.busnotifications.CameraDiscoveredNotification;
import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;
import com.cydenia.vue.model.DiscoveredCamera;

import java.io.IOException;

public class CameraDiscoveryUtil
{
    private static final String TAG = CameraDiscoveryUtil.class.getSimpleName();
    /**
     * DNS-SD service type the listener is attached to and removed from; both calls must use the
     * same value.
     */
    private static final String DISCOVERY_SEARCH_TYPE = "_camera_discover._udp.local.";
    private static final String MULTICAST_LOCK_NAME = "mcdnslock";
    /**
     * How long each requestServiceInfo call may wait for a resolution.
     */
    private static final long REQUEST_SERVICE_INFO_TIMEOUT_MILLIS = 5000;

    private static CameraDiscoveryUtil sCameraDiscoveryUtil;

    public static void initialize(Context context)
    {
        sCameraDiscoveryUtil = new CameraDiscoveryUtil(context);
    }

    public static CameraDiscoveryUtil sharedInstance()
    {
        if (sCameraDiscoveryUtil == null)
        {
            throw new RuntimeException(
                    "CameraDiscoveryUtil must be initialized in the Application class before use");
        }

        return sCameraDiscoveryUtil;
    }

    private Context mContext;
    private JmDNS mJmDns;
    private WifiManager.MulticastLock mMulticastLock;
    private WifiManager.WifiLock mWifiLock;
    /**
     * Both start and stop set this first, so a stop issued before the worker reaches the monitor
     * prevents JmDNS from being created.
     */
    private volatile boolean mDiscoveryStopped;

    private CameraDiscoveryUtil(Context context)
    {
        mContext = context;
    }

    public void startDiscovery()
    {
        mDiscoveryStopped = false;
        ThreadUtil.executeOnMainThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Locks are taken before JmDNS exists; without the multicast lock Android Wi-Fi
                // may filter out the multicast packets that mDNS answers arrive in.
                enableMulticastPackets();
                enableWifiLock();
                // JmDNS.create opens network sockets, so it runs off the main thread.
                new Thread(new Runnable()
                {
                    public void run()
                    {
                        Log.i(TAG, "startDiscovery called");
                        // Created under the lock stopDiscovery takes, and only if no stop came
                        // first, so a stop never misses a JmDNS still being created.
                        synchronized (CameraDiscoveryUtil.this)
                        {
                            try
                            {
                                // If create throws, mJmDns stays null; stopDiscovery still
                                // releases the locks taken above.
                                if (!mDiscoveryStopped)
                                {
                                    mJmDns = JmDNS.create();
                                    mJmDns.addServiceListener(DISCOVERY_SEARCH_TYPE, mServiceListener);
                                    Log.i(TAG, "added listener");
                                }
                            }
                            catch (IOException ioEx)
                            {
                                Log.e(TAG, "Error starting discovery: " + ioEx.getMessage());
                            }
                        }
                    }
                }).start();
            }
        });
    }

    private void enableMulticastPackets()
    {
        WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        mMulticastLock = wifi.createMulticastLock(this.getClass().getSimpleName());
        // With reference counting, each acquire needs a matching release before the lock drops.
        mMulticastLock.setReferenceCounted(true);
        if (!mMulticastLock.isHeld())
        {
            mMulticastLock.acquire();
            // Checked again after acquire; failure is only logged and discovery carries on.
            if (!mMulticastLock.isHeld())
            {
                Log.e(TAG, "Multicast Lock Could not be acquired!");
            }
        }
    }

    private void enableWifiLock()
    {
        WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        // High-performance mode keeps the Wi-Fi radio fully active while discovery runs.
        mWifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                this.getClass().getSimpleName());
        if (!mWifiLock.isHeld())
        {
            mWifiLock.acquire();
            if (!mWifiLock.isHeld())
            {
                Log.e(TAG, "Wifi Lock Could not be acquired!");
            }
        }
    }

    public void stopDiscovery()
    {
        mDiscoveryStopped = true;
        // Closing runs on a worker thread, so the caller does not wait for it.
        new Thread(new Runnable()
        {
            public void run()
            {
                synchronized (CameraDiscoveryUtil.this)
                {
                    if (mJmDns != null)
                    {
                        // Removed before close so this listener stops receiving callbacks during
                        // shutdown.
                        mJmDns.removeServiceListener(DISCOVERY_SEARCH_TYPE, mServiceListener);
                        try
                        {
                            mJmDns.close();

                        }
                        catch (IOException ioEx)
                        {
                            Log.e(TAG, "Error stopping discovery: " + ioEx.getMessage());
                        }

                        // Cleared under the monitor so a later startDiscovery creates a fresh
                        // instance.
                        mJmDns = null;
                    }
                }

                // Released even when no JmDNS was created, as the locks were taken before it.
                ThreadUtil.executeOnMainThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        disableMulticastPackets();
                        disableWifiLock();
                    }
                });
            }
        }).start();
    }

    private void disableMulticastPackets()
    {
        // Null after a previous release, so calling this twice does nothing.
        if (mMulticastLock != null)
        {
            if (mMulticastLock.isHeld())
            {
                mMulticastLock.release();
            }
            mMulticastLock = null;
        }
    }

    private void disableWifiLock()
    {
        if (mWifiLock != null)
        {
            if (mWifiLock.isHeld())
            {
                mWifiLock.release();
            }
            mWifiLock = null;
        }
    }

    ServiceListener mServiceListener = new ServiceListener()
    {
        @Override
        public void serviceAdded(ServiceEvent event)
        {
            Log.i(TAG, "Service Successfully Added: " + event.getName());
            // Adding only reports the name; this asks for the full record, which arrives later
            // through serviceResolved, or not at all if the timeout passes.
            mJmDns.requestServiceInfo(event.getType(), event.getName(), REQUEST_SERVICE_INFO_TIMEOUT_MILLIS);
        }

        @Override
        public void serviceRemoved(ServiceEvent event)
        {
            Log.i(TAG, "Service Successfully Removed: " + event.getName());
        }

        @Override
        public void serviceResolved(ServiceEvent event)
        {
            Log.i(TAG, "Service Successfully Resolved: " + event.getName());
            ServiceInfo serviceInfo = event.getInfo();
            if (serviceInfo != null)
            {
                DiscoveredCamera discoveredCamera = new DiscoveredCamera();
                // TXT record entries; either is null when the camera does not advertise it.
                String serialNumber = serviceInfo.getPropertyString("camera_serial");
                String authKey = serviceInfo.getPropertyString("camera_authkey");
                discoveredCamera.cameraName = event.getName();
                discoveredCamera.serialNumber = serialNumber;
                discoveredCamera.authKey = authKey;

                Log.i(TAG, "Discovered Camera: " + discoveredCamera.cameraName + "   serialNo:"
                        + discoveredCamera.serialNumber);
                // Goes through BusNotificationUtils.postEvent rather than the raw bus, so this
                // callback thread never posts directly.
                BusNotificationUtils.sharedInstance().postEvent(
                        new CameraDiscoveredNotification(discoveredCamera));
            }
            else
            {
                Log.e(TAG, "serviceResolved,  serviceInfo = null");
            }
        }
    };
}
