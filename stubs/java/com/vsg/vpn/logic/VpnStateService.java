/*
 * Stand-in for the VPN client SDK's state service (the SDK drives a device and talks to a gateway,
 * which this project cannot have). It builds no tunnel: connect only checks that the gateway
 * answers on its port, and reports the state that gives. Listeners are called on the main thread.
 */
package com.vsg.vpn.logic;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStateService extends Service {

    public enum State { DISABLED, CONNECTING, CONNECTED, DISCONNECTING, AUTHSUCCESSED }

    public enum ErrorState {
        NO_ERROR, PEER_AUTH_FAILED, LOOKUP_FAILED, UNREACHABLE, AUTH_ERROR, AUTH_RESOURCE_ERROR,
        AUTH_NOT_NCIPSEC_RESOURCE_ERROR, AUTH_UNREACHABLE_ERROR
    }

    public interface VpnStateListener {
        void stateChanged();
    }

    public class LocalBinder extends Binder {
        public VpnStateService getService() {
            return VpnStateService.this;
        }
    }

    private static final int CONNECT_TIMEOUT_MS = 5000;

    private final IBinder binder = new LocalBinder();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<VpnStateListener> listeners = new CopyOnWriteArrayList<VpnStateListener>();
    private volatile State state = State.DISABLED;
    private volatile ErrorState errorState = ErrorState.NO_ERROR;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void registerListener(VpnStateListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(VpnStateListener listener) {
        listeners.remove(listener);
    }

    public State getState() {
        return state;
    }

    public ErrorState getErrorState() {
        return errorState;
    }

    public void connect(String profileName, final String gateway, final String port, String username,
                        String password, String activityClassName, int iconId) {
        setState(State.CONNECTING, ErrorState.NO_ERROR);
        new Thread() {
            @Override
            public void run() {
                ErrorState result = ErrorState.NO_ERROR;
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress(gateway, Integer.parseInt(port)), CONNECT_TIMEOUT_MS);
                } catch (UnknownHostException e) {
                    result = ErrorState.LOOKUP_FAILED;
                } catch (IOException | RuntimeException e) {
                    result = ErrorState.UNREACHABLE;
                }
                final ErrorState error = result;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        setState(error == ErrorState.NO_ERROR ? VpnStateService.State.CONNECTED : VpnStateService.State.DISABLED, error);
                    }
                });
            }
        }.start();
    }

    public void disconnect() {
        setState(State.DISCONNECTING, ErrorState.NO_ERROR);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                setState(State.DISABLED, ErrorState.NO_ERROR);
            }
        });
    }

    private void setState(State newState, ErrorState newError) {
        state = newState;
        errorState = newError;
        for (VpnStateListener listener : listeners) {
            listener.stateChanged();
        }
    }
}
