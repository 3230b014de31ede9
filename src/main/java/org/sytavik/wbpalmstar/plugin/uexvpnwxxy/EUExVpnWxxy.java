/*
 * Lets page script connect and disconnect a VPN, and reports the state of a bound VpnStateService
 * back to it. The connect and disConnect calls post messages to mHandler, and onHandleMessage
 * passes them on to connectMsg and disConnectMsg. connectMsg stores the gateway details and asks
 * the system for VPN consent. The result, whether immediate or from the consent activity, reaches
 * onActivityResult, which starts the connection. mServiceConnection sets and clears mService, and
 * each state change runs stateChanged, which shows toasts and calls script callbacks.
 */
package org.sytavik.wbpalmstar.plugin.uexvpnwxxy;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.vsg.vpn.logic.VpnStateService;

import org.sytavik.wbpalmstar.engine.EBrowserView;
import org.sytavik.wbpalmstar.engine.universalex.EUExBase;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;

public class EUExVpnWxxy extends EUExBase implements VpnStateService.VpnStateListener {

    private static final int PREPARE_VPN_SERVICE = 0;

    private VpnStateService mService;

    private static final String F_CALLBACK_NAME_STATUS = "uexVpnWxxy.onStatus";
    private static final String F_CALLBACK_DISABLED = "uexVpnWxxy.disabled";
    private static final String F_CALLBACK_CONNECTED = "uexVpnWxxy.connected";
    private static final String F_CALLBACK_DISCONNECTED = "uexVpnWxxy.disconnected";

    private static final String TAG = "com.vsg.vpn";
    private static final String TAG_PARAMS_DATA = "data";

    /**
     * These connection settings are passed to mService.connect, and connectMsg overwrites all four
     * before it calls prepareConnect.
     */
    private String gateway = "203.0.113.10";
    private String port = "443";
    private String username = "vpn_user";
    private String password = "<PASSWORD>";

    private static final int MSG_VPN_CONNECT = 1;
    private static final int MSG_VPN_DISCONNECT = 2;

    /**
     * Binding is asynchronous, so mService is still null when onActivityStart runs here. Listener
     * registration and the first state report happen in onServiceConnected instead.
     */
    public EUExVpnWxxy(Context context, EBrowserView inParent) {
        super(context, inParent);
        onActivityCreate();
        onActivityStart();
    }

    public void onActivityCreate() {
        mContext.bindService(new Intent(mContext, VpnStateService.class),
                mServiceConnection,
                Context.BIND_AUTO_CREATE);
    }

    /**
     * This registers again as the listener and pushes the current state at once, so script sees it
     * without waiting for the next change.
     */
    public void onActivityStart() {
        if (mService != null) {
            mService.registerListener(this);
            stateChanged();
        }
    }

    /**
     * State callbacks stop here, but the binding itself is kept until onActivityDestroy.
     */
    public void onActivityStop(Context context) {
        if (mService != null) {
            mService.unregisterListener(this);
        }
    }

    public void onActivityDestroy(Context context) {
        // The binding stays registered after the service disconnects, so it is released either way.
        mContext.unbindService(mServiceConnection);
    }

    /**
     * VpnService.prepare returns an Intent while the user has not yet granted VPN consent, and
     * null once consent exists. Both outcomes end in onActivityResult with PREPARE_VPN_SERVICE.
     */
    private void prepareConnect() {
        Intent intent;
        try {
            intent = VpnService.prepare(mContext.getApplicationContext());
        } catch (IllegalStateException e) {
            Log.e(TAG, "vpn not supported during lockdown");
            return;
        }
        if (intent != null) {
            try {
                startActivityForResult(intent, PREPARE_VPN_SERVICE);
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "vpn not supported");
                return;
            }
        } else {
            // Consent already exists, so the success path is taken directly without launching any
            // activity.
            onActivityResult(PREPARE_VPN_SERVICE, Activity.RESULT_OK, null);
        }

    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        switch (request) {
            case PREPARE_VPN_SERVICE:
                if (result == Activity.RESULT_OK && mService != null) {
                    // Until the service is bound, or after it disconnects, there is nothing to
                    // connect through.
                    mService.connect("test", gateway, port, username, password,
                            "org.sytavik.wbpalmstar.engine.EBrowserActivity",
                            EUExUtil.getResDrawableID("mdlife_icon"));
                }
                break;
            default:
                super.onActivityResult(request, result, data);// 需要super一下，把结果交给父类
                break;
        }
    }

    // jsMethod
    public void disConnect(String[] params) {
        // At least one entry is required, although disConnectMsg does not read the array. The
        // disconnect itself happens later, when mHandler delivers the message.
        if (params != null && params.length >= 1) {
            Message msg = Message.obtain();
            msg.what = MSG_VPN_DISCONNECT;
            msg.obj = this;
            Bundle bd = new Bundle();
            bd.putStringArray(TAG_PARAMS_DATA, params);
            msg.setData(bd);
            mHandler.sendMessage(msg);
        } else {
            errorCallback(0, 0, "error params!");
        }
    }

    public void disConnectMsg(String[] params) {

        if (mService != null) {
            mService.disconnect();
        }
    }

    public void connect(String[] params) {
        // Only one entry is checked for here. connectMsg needs four (gateway, port, username,
        // password) and does nothing with fewer.
        if (params != null && params.length >= 1) {
            Message msg = Message.obtain();
            msg.what = MSG_VPN_CONNECT;
            msg.obj = this;
            Bundle bd = new Bundle();
            bd.putStringArray(TAG_PARAMS_DATA, params);
            msg.setData(bd);
            mHandler.sendMessage(msg);
        } else {
            errorCallback(0, 0, "error params!");
        }
    }

    public void connectMsg(String[] params) {
        if (params.length >= 4) {
            this.gateway = params[0];
            this.port = params[1];
            this.username = params[2];
            this.password = params[3];

            prepareConnect();
        }
    }

    private void vpnCallback(String functionName, String data) {
        // For example, uexVpnWxxy.connected with data "0" gives
        // javascript:if(uexVpnWxxy.connected){uexVpnWxxy.connected(0,'0')}, so the call only runs
        // if the page defines that function.
        String js = "javascript:if(" + functionName + "){" + functionName + "(0,'" + data + "')}";
        onCallback(js);
    }

    @Override
    protected boolean clean() {
        return false;
    }

    @Override
    public void onHandleMessage(Message message) {
        // This reads back the string array that connect or disConnect stored under
        // TAG_PARAMS_DATA. Message codes other than the two handled below are ignored.
        Bundle bundle = message.getData();
        switch (message.what) {
            case MSG_VPN_CONNECT:
                connectMsg(bundle.getStringArray(TAG_PARAMS_DATA));
                break;
            case MSG_VPN_DISCONNECT:
                disConnectMsg(bundle.getStringArray(TAG_PARAMS_DATA));
                break;
        }
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName className) {
            // Clearing the field makes onActivityStart, onActivityStop, onActivityResult and
            // disConnectMsg skip the service until it is bound again.
            mService = null;
        }

        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The cast expects the binder to be VpnStateService's LocalBinder, which only holds
            // for a service in the same process.
            mService = ((VpnStateService.LocalBinder) service).getService();
            mService.registerListener(EUExVpnWxxy.this);
            stateChanged();
        }
    };

    /**
     * mService is used without a null check, so this must only run while the service is bound. An
     * error takes precedence: if reportError shows one, no state toast or callback follows.
     * DISABLED, CONNECTED and DISCONNECTING reach script, while CONNECTING and AUTHSUCCESSED only
     * show a toast.
     */
    public void stateChanged() {
        VpnStateService.State state = mService.getState();
        VpnStateService.ErrorState error = mService.getErrorState();
        if (!reportError(error)) {
            switch (state) {
                case DISABLED:
                    vpnCallback(F_CALLBACK_DISABLED, "0");
                    break;
                case CONNECTING:
                    showToast("连接中");
                    break;
                case CONNECTED:
                    showToast("已连接");
                    vpnCallback(F_CALLBACK_CONNECTED, "0");
                    break;
                case DISCONNECTING:
                    showToast("断开连接中");
                    // The disconnected callback fires as soon as disconnecting begins, not when it
                    // has finished.
                    vpnCallback(F_CALLBACK_DISCONNECTED, "0");
                    break;
                case AUTHSUCCESSED:
                    showToast("认证成功");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns false only for NO_ERROR. Every other value, including any not listed, shows a toast
     * and returns true.
     */
    private boolean reportError(VpnStateService.ErrorState error) {
        boolean isError;
        if (error == VpnStateService.ErrorState.NO_ERROR) {
            isError = false;
        } else {
            switch (error) {
                case PEER_AUTH_FAILED:
                    showToast("对端认失败");
                    break;
                case LOOKUP_FAILED:
                    showToast("lookup_failed");
                    break;
                case UNREACHABLE:
                    showToast("网关不可达");
                    break;
                case AUTH_ERROR:
                    showToast("认证失败");
                    break;
                case AUTH_RESOURCE_ERROR:
                    showToast("没有资源");
                    break;
                case AUTH_NOT_NCIPSEC_RESOURCE_ERROR:
                    showToast("没有nc和ipsec资源");
                    break;
                case AUTH_UNREACHABLE_ERROR:
                    showToast("网关不可达");
                    break;
                default:
                    showToast("未定义的错误");
                    break;
            }
            isError = true;
        }
        return isError;
    }

    private void showToast(String s) {
        // The toast uses the application context rather than mContext itself.
        Toast.makeText(mContext.getApplicationContext(), s, Toast.LENGTH_LONG).show();
    }
}
