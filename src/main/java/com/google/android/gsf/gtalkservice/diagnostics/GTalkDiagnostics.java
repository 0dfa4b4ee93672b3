/*
 * Shows the text the GTalk service reports from printDiagnostics and keeps it current while the
 * screen is in front. bindToService binds to that service inside this package. Once connected, the
 * activity fetches the default connection and IM session, registers mListener for connection-state
 * changes, and posts a REFRESH message. While mWantRefresh is true, the handler re-posts REFRESH
 * every second. Any RemoteException leads to a fresh bind. The options menu and the D-pad center
 * key trigger a logged dump, a debug-log toggle, a reconnect broadcast or a manual refresh, and
 * onStop removes the listener, unbinds and finishes.
 */
package com.google.android.gsf.gtalkservice.diagnostics;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.android.gsf.R;
import com.google.android.gsf.gtalkservice.LogTag;
import com.google.android.gsf.gtalkservice.ReconnectManager;
import com.google.android.gtalkservice.ConnectionError;
import com.google.android.gtalkservice.ConnectionState;
import com.google.android.gtalkservice.IConnectionStateListener;
import com.google.android.gtalkservice.IGTalkConnection;
import com.google.android.gtalkservice.IGTalkService;
import com.google.android.gtalkservice.IImSession;

public class GTalkDiagnostics extends Activity {

    private static final String TAG = "GTalkDiag";

    /**
     * Message code for the refresh loop; the handler ignores messages with any other what value.
     */
    private static final int REFRESH = 100;
    /**
     * Delay between periodic refreshes, so the dump is redrawn about once per second while the
     * activity is resumed.
     */
    private static final int REFRESH_INTERVAL_IN_MS = 1000;

    /**
     * When true, each handled REFRESH schedules the next one; when false, refreshes would happen
     * only once per trigger.
     */
    private static final boolean PERIODIC_REFRESH = true;

    /**
     * Result of the last bindService call; unbindFromService checks it so unbindService is not
     * called when binding failed.
     */
    private boolean mBoundToService = false;
    /**
     * Binder proxy, set in onServiceConnected and cleared in onServiceDisconnected; while it is
     * null the dump reads "service not running" and the handler binds again.
     */
    private IGTalkService mGTalkService = null;
    /**
     * Default connection from the service; sendHeartbeat needs it and does nothing while it is
     * null.
     */
    private IGTalkConnection mGTalkConnection = null;
    /**
     * Session that mListener is registered on; onStop unregisters from it, and the handler retries
     * initSession while it is null.
     */
    private IImSession mImSession = null;

    private TextView mServiceDump;

    private Handler mHandler;

    /**
     * True only between onResume and onPause. While it is false the handler drops REFRESH
     * messages, which also ends the periodic loop, because only the handler schedules the next
     * one; onResume starts the loop again.
     */
    private boolean mWantRefresh = false;

    private MenuItem mVerboseLoggingMenuItem;

    private MyConnectionListener mListener;

    /**
     * The service calls this when the connection state changes, possibly off the main thread, so
     * the refresh is posted to mHandler and the TextView is only touched on the main thread.
     */
    private final class MyConnectionListener extends IConnectionStateListener.Stub {
        public void connectionStateChanged(ConnectionState state, ConnectionError error,
                                           long pauseDuration, String detailedState) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "connStateChanged: state=" + state + ", error=" + error);
            }
            mHandler.post(new Runnable() {
                    public void run() {
                        refresh(false);
                    }
                });
        }
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder service) {
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "Connected to GTalkService.");
                }
                mGTalkService = IGTalkService.Stub.asInterface(service);
                // The result is ignored: if no session could be obtained yet, each later REFRESH
                // calls initSession again.
                initSession();

                // set up initial refresh info.
                refresh(true);

                // start refresh loop in the back
                Message msg = Message.obtain();
                msg.what = REFRESH;
                // If the activity is not yet resumed, the handler drops this message and onResume
                // restarts the loop once the service is known.
                mHandler.sendMessage(msg);
            }

            public void onServiceDisconnected(ComponentName className) {
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "Disconnected from GTalkService.");
                }

                // All three service references are cleared together, so the handler's null check
                // on mGTalkService leads to a new bind on the next REFRESH.
                mServiceDump.setText(R.string.service_not_running);
                mGTalkService = null;
                mGTalkConnection = null;
                mImSession = null;
            }
        };

    private void bindToService() {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "bind to GTalkService");
        }
        // The intent is limited to this package. Flags 0 omit BIND_AUTO_CREATE, so the bind only
        // connects to a service that is running or gets started elsewhere.
        Intent serviceIntent = new Intent(IGTalkService.class.getName());
        serviceIntent.setPackage(getPackageName());
        mBoundToService = bindService(serviceIntent, mServiceConnection, 0);
    }

    /**
     * Returns true only when the connection and session were both obtained and the listener was
     * added; a RemoteException also starts a new bind.
     */
    private boolean initSession() {
        try {
            mGTalkConnection = mGTalkService.getDefaultConnection();
            if (mGTalkConnection == null) {
                return false;
            }

            mImSession = mGTalkConnection.getDefaultImSession();
            if (mImSession == null) {
                return false;
            }

            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "initSession: add conn listener");
            }
            // onStop removes this same listener object from mImSession.
            mImSession.addConnectionStateListener(mListener);
            return true;
        } catch (RemoteException e) {
            Log.w(TAG, "initSession: caught ", e);
            bindToService();
            return false;
        }
    }

    /**
     * Asks for a reconnect by broadcast, not by a call on the service binder, so it works even
     * while the activity is not bound.
     */
    private void reconnect() {
        Log.d(TAG, "Forcing a reconnect attempt");
        sendBroadcast(new Intent(ReconnectManager.RECONNECT_INTENT_ACTION));
    }

    /**
     * Puts the current dump in the TextView; alwaysLog is true on first connect and for the
     * dumpsys menu item, which also write the dump to the log at INFO level.
     */
    private void refresh(boolean alwaysLog) {
        String line = null;
        if (mGTalkService == null) {
            line = getString(R.string.service_not_running);
        } else {
            try {
                line = mGTalkService.printDiagnostics();
            } catch (RemoteException e) {
                Log.d(TAG, "refresh failed! " + e);
                // On failure the TextView is given null and the service is bound again; the next
                // successful refresh fills it.
                bindToService();
            }
        }
        mServiceDump.setText(line);
        // line stays null when the call failed; there is nothing to log then.
        if (alwaysLog && line != null) {
            Log.i(TAG, line);
        }
    }

    private void refreshLoggingMenuItem() {
        // Keeps the checkbox in step with LogTag, which stores the actual debug-log setting.
        mVerboseLoggingMenuItem.setChecked(LogTag.getShowDebugLogs());
    }

    private void unbindFromService() {
        // Skips unbindService when the last bind did not succeed.
        if (mBoundToService) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "unbind from GTalkService");
            }
            unbindService(mServiceConnection);    
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only a key-down of D-pad center is consumed, as a manual refresh; key-up events and
        // other keys go to the default handling.
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_CENTER: {
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "manual refresh");
                    }
                    refresh(false);
                    return true;
                }
                }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.service_diagnostics);

        mServiceDump = (TextView) findViewById(R.id.service_dump);

        // Created in onCreate on the main thread, so every message and posted Runnable runs there,
        // where the views can be updated.
        mHandler = new Handler() {
                public void handleMessage(Message msg) {
                    // do nothing if called on destroyed/paused activity
                    if (!mWantRefresh) {
                        return;
                    }

                    switch (msg.what) {
                        case REFRESH: {
                            if (Log.isLoggable(TAG, Log.DEBUG)) {
                                Log.d(TAG, "handle refresh event");
                            }
                            if (mGTalkService == null) {
                                // No service yet: bind and end this round without re-posting;
                                // onServiceConnected posts a new REFRESH when the bind completes.
                                bindToService();
                            } else {
                                if (mImSession == null) {
                                    // The service may have had no default connection or session
                                    // earlier; retry on each tick until one appears.
                                    initSession();
                                }

                                refresh(false);
                                if (PERIODIC_REFRESH) {
                                    Message newMsg = Message.obtain();
                                    newMsg.what = REFRESH;
                                    // Each handled REFRESH posts the next one, so at most one loop
                                    // runs as long as onResume and onServiceConnected post only
                                    // when needed.
                                    mHandler.sendMessageDelayed(newMsg,
                                            REFRESH_INTERVAL_IN_MS);
                                }
                            }
                            break;
                        }
                    }
                }
            };

        // Must exist before any onServiceConnected callback, because initSession registers this
        // object.
        mListener = new MyConnectionListener();
        bindToService();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.diagnostics_menu, menu);

        // refreshLoggingMenuItem uses this field, so the logging item can only be refreshed after
        // the menu has been built here.
        mVerboseLoggingMenuItem = menu.findItem(R.id.menu_item_logging);
        mVerboseLoggingMenuItem.setCheckable(true);
        refreshLoggingMenuItem();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_dumpsys:
                refresh(true);
                return true;
            case R.id.menu_item_logging: {
                // Flips the global debug-log setting, then re-reads it into the checkbox.
                LogTag.enableDebugLogs(!LogTag.getShowDebugLogs());
                refreshLoggingMenuItem();
                return true;
            }
            case R.id.menu_item_reconnect:
                reconnect();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the loop: the next REFRESH is dropped and nothing re-posts it.
        mWantRefresh = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onStop unbinds, so coming back to the activity needs a new bind.
        bindToService();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mWantRefresh = true;
        // A REFRESH that came while paused was dropped, which ended the loop: start it again.
        if (mGTalkService != null && !mHandler.hasMessages(REFRESH)) {
            mHandler.sendEmptyMessage(REFRESH);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The listener is removed while the binder is still bound; after unbinding, the session
        // proxy may no longer reach the service.
        if (mImSession != null) {
            try {
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "onStop: remove connection listener");
                }
                mImSession.removeConnectionStateListener(mListener);
            } catch (RemoteException e) {
                Log.e(TAG, "onStop caught " + e);
            }
        }
        unbindFromService();
        // The activity ends itself once it is no longer visible.
        finish();
    }

    /**
     * Asks the default connection to send a heartbeat, then refreshes so the effect shows in the
     * dump. Remote and IllegalStateException failures are logged, not thrown.
     */
    public void sendHeartbeat(View v) {
        if (mGTalkConnection == null) {
            Log.w(TAG, "[" + TAG + "] sendHeartbeat: mGTalkConnection = null");
            return;
        }

        try {
            Log.i(TAG, "[" + TAG + "] sendHeartbeat");
            mGTalkConnection.sendHeartbeat();
            refresh(false);
        } catch (RemoteException e) {
            Log.e(TAG, "[" + TAG + "] sendHeartbeat caught " + e);
        } catch (IllegalStateException e) {
            Log.e(TAG, "[" + TAG + "] sendHeartbeat caught " + e);
        }
    }
}
