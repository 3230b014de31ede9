/*
 * Stand-in for the wbpalmstar engine's plug-in base class (the engine itself is not part of this
 * project): it joins a plug-in to its page view and activity.
 */
package org.sytavik.wbpalmstar.engine.universalex;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.sytavik.wbpalmstar.engine.EBrowserActivity;
import org.sytavik.wbpalmstar.engine.EBrowserView;

public abstract class EUExBase {

    protected Context mContext;
    protected EBrowserView mBrwView;

    /** Runs on the main looper and hands each message to the plug-in in msg.obj. */
    public final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            ((EUExBase) msg.obj).onHandleMessage(msg);
        }
    };

    public EUExBase(Context context, EBrowserView view) {
        mContext = context;
        mBrwView = view;
    }

    protected abstract boolean clean();

    public void onCallback(String js) {
        mBrwView.addUriTask(js);
    }

    public void errorCallback(int opCode, int errorCode, String errorInfo) {
        onCallback("javascript:errorCallback(" + opCode + "," + errorCode + ",'" + errorInfo + "');");
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        ((EBrowserActivity) mContext).startActivityForResult(this, intent, requestCode);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onHandleMessage(Message msg) {
    }
}
