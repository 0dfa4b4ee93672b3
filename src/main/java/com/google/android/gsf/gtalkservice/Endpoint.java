/*
 * Runs one account's connection through the states IDLE, CONNECTING, LOGGED_IN and
 * RECONNECTION_SCHEDULED. connect fetches an auth token, registers handlers and logs in on a new
 * thread, then posts the outcome to the main-looper handler, where onLoggedIn or
 * onConnectionAttemptFailed runs; losses reported by the connection are posted the same way. Each
 * state change is logged, kept in a bounded event list for dump, and broadcast to registered
 * remote listeners. Subclasses hook onLoggedIn, onPacketReceived and onConnectionClosed, and all
 * sends go through sendPacketOverMcsConnection, which refuses when no live connection is stored.
 */
package com.google.android.gsf.gtalkservice;

import android.accounts.AccountManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.SystemClock;

import com.google.android.gsf.gtalkservice.extensions.ChatClosed;
import com.google.android.gsf.gtalkservice.extensions.ChatClosedProvider;
import com.google.android.gsf.gtalkservice.extensions.ChatRead;
import com.google.android.gsf.gtalkservice.extensions.ChatReadProvider;
import com.google.android.gsf.gtalkservice.extensions.Idle;
import com.google.android.gsf.gtalkservice.extensions.IdleProvider;
import com.google.android.gsf.gtalkservice.extensions.JingleInfoQuery;
import com.google.android.gsf.gtalkservice.extensions.JingleInfoQueryProvider;
import com.google.android.gsf.gtalkservice.service.GTalkService;
import com.google.android.gtalkservice.ConnectionError;
import com.google.android.gtalkservice.ConnectionState;
import com.google.android.gtalkservice.IConnectionStateListener;
import com.google.android.gtalkservice.IGTalkConnection;
import com.google.android.gtalkservice.IImSession;

import java.io.PrintWriter;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicLong;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;

/**
 * One account's connection to the push server. It connects and logs in on a thread of its own and
 * does everything else on the main thread: on login it registers the IQ and HTTP response managers
 * and the extension providers, and on a failure or a loss it asks the ReconnectManager for the
 * reconnect alarm.
 */
public abstract class Endpoint extends IGTalkConnection.Stub
        implements PacketSender, ConnectionListener {
    /**
     * connect uses these two to ask AccountManager for the token of mUsername's account.
     */
    private static final String AUTH_TOKEN_TYPE = "android";
    private static final String ACCOUNT_TYPE = "com.google";
    /** A connection that lasted this long ends the backoff of the reconnect delay. */
    private static final long MIN_CONNECTION_DURATION_MS = 5 * 60 * 1000;
    /**
     * The event list keeps the latest 20 entries, so the 21st add drops the oldest.
     */
    private static final int MAX_CONNECTION_EVENTS = 20;
    /**
     * Shared by every endpoint in the process, so each one gets a distinct id starting at 1.
     */
    private static final AtomicLong sNextAccountId = new AtomicLong();

    private final GTalkService mGTalkService;
    private final String mUsername;
    private final long mAccountId;
    private final Account mAccount;
    /**
     * Posts to the main looper, so the results of the connect thread and of the connection's
     * callbacks are handled there one at a time, in post order.
     */
    protected final Handler mHandler = new Handler(Looper.getMainLooper());
    private final IQPacketManager mIQPacketManager;
    private final HttpResponseManager mHttpResponseManager = new HttpResponseManager();
    private final RemoteCallbackList<IConnectionStateListener> mListeners =
            new RemoteCallbackList<IConnectionStateListener>();
    /**
     * Read and written only under its own monitor, because addConnectionEvent and dump can be
     * called from different threads.
     */
    private final LinkedList<String> mConnectionEvents = new LinkedList<String>();
    private final PacketFilter mAccountIdFilter = new PacketFilter() {
        public boolean accept(Packet packet) {
            return packet.getAccountId() == mAccountId;
        }
    };
    /**
     * Given to clients by getDefaultImSession; all it does is register and unregister state
     * listeners.
     */
    private final IImSession.Stub mImSession = new IImSession.Stub() {
        public void addConnectionStateListener(IConnectionStateListener listener) {
            mListeners.register(listener);
        }

        public void removeConnectionStateListener(IConnectionStateListener listener) {
            mListeners.unregister(listener);
        }
    };

    /**
     * Set only when login succeeds and cleared by closeConnection. Methods that may run off the
     * main thread copy it to a local before use.
     */
    private XMPPConnection mConnection;
    private int mState = ConnectionState.IDLE;
    private int mError = ConnectionError.NONE;
    private boolean mSessionOpen;
    private boolean mLastConnectionAttemptSuccessful;
    /**
     * The elapsedRealtime of the last login. For example, a login at 1,000,000 and a close at
     * 1,400,000 give a duration of 400,000 ms, which passes the 300,000 ms threshold.
     */
    private long mConnectedTs;
    private long mLastConnectionDuration;
    /**
     * Reset to 0 on login and raised by one on each failed attempt; each logged event carries it.
     */
    private int mReconnectAttempts;

    /**
     * A connection event other than a state change, kept for the diagnostics.
     */
    public static class SpecialConnectionEvent {
        private final int mType;
        /**
         * Wall-clock creation time, in ms since the epoch.
         */
        private final long mTime = System.currentTimeMillis();

        public SpecialConnectionEvent(int type) {
            mType = type;
        }

        @Override
        public String toString() {
            return "special event " + mType + " at " + mTime;
        }
    }

    protected Endpoint(GTalkService service, String username) {
        mGTalkService = service;
        mUsername = username;
        // incrementAndGet makes the first endpoint's id 1, not 0.
        mAccountId = sNextAccountId.incrementAndGet();
        mAccount = new Account(service.getContentResolver());
        mIQPacketManager = new IQPacketManager(this);
    }

    public GTalkService getGTalkService() {
        return mGTalkService;
    }

    public String getUsername() {
        return mUsername;
    }

    public long getAccountId() {
        return mAccountId;
    }

    /** Accepts the packets of this endpoint's account. */
    public PacketFilter getAccountIdFilter() {
        return mAccountIdFilter;
    }

    public Account getAccount() {
        return mAccount;
    }

    public IQPacketManager getIQPacketManager() {
        return mIQPacketManager;
    }

    public HttpResponseManager getHttpResponseManager() {
        return mHttpResponseManager;
    }

    public IImSession getDefaultImSession() {
        return mImSession;
    }

    /** True from connect until the connection is closed for good. */
    public boolean isSessionOpen() {
        return mSessionOpen;
    }

    public ConnectionState getConnectionState() {
        // Each call returns a new snapshot, so a later state change does not alter one already
        // returned.
        return new ConnectionState(mState);
    }

    public ConnectionError getConnectionError() {
        return new ConnectionError(mError);
    }

    public void setConnectionError(int error) {
        // Listeners hear of an error only when it really changes.
        if (error != mError) {
            mError = error;
            notifyListeners();
        }
    }

    public boolean isConnected() {
        XMPPConnection connection = mConnection;
        // The local copy keeps a concurrent close from nulling the field between the check and the
        // call.
        return connection != null && connection.isConnected();
    }

    public boolean getLastConnectionAttemptSuccessful() {
        return mLastConnectionAttemptSuccessful;
    }

    public boolean wasLastConnectionRemainConnectedForLongEnough() {
        // 300,000 ms in all, so a connection that lasted four minutes gives false.
        return mLastConnectionDuration >= MIN_CONNECTION_DURATION_MS;
    }

    /**
     * True when the MOBILE_HIPRI network is up, which the platform then routes the connection
     * over.
     */
    public boolean ensureRouteOverMobileHipriNetworkInterface() {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                mGTalkService.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        NetworkInfo hipri =
                connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI);
        // getNetworkInfo gives null when the device has no network of this type.
        return hipri != null && hipri.isConnected();
    }

    /**
     * Notifies the listeners even when the state is unchanged, and logs the network type and the
     * attempt count with it.
     */
    private void setState(int state) {
        mState = state;
        LogTag.logConnectionEvent(LogTag.CONNECTION_EVENT_TYPE_STATE,
                mGTalkService.getReconnectManager().getNetworkType(), state, mReconnectAttempts);
        addConnectionEvent("state " + getConnectionState());
        notifyListeners();
    }

    private void notifyListeners() {
        ConnectionState state = getConnectionState();
        ConnectionError error = getConnectionError();
        // beginBroadcast snapshots the listeners and must be paired with the finishBroadcast
        // below, or the next broadcast throws.
        int count = mListeners.beginBroadcast();
        for (int i = 0; i < count; i++) {
            try {
                mListeners.getBroadcastItem(i).connectionStateChanged(state, error, 0,
                        state.toString());
            } catch (RemoteException e) {
                // The listener's process died; the list drops it.
            }
        }
        mListeners.finishBroadcast();
    }

    public void addConnectionEvent(SpecialConnectionEvent event) {
        addConnectionEvent(event.toString());
    }

    private void addConnectionEvent(String event) {
        Log.d(LogTag.CONN_TAG, "[Endpoint] " + event);
        synchronized (mConnectionEvents) {
            mConnectionEvents.add(event);
            // Trims one entry per add, which holds the list at 20 because it grows by exactly one
            // each time.
            if (mConnectionEvents.size() > MAX_CONNECTION_EVENTS) {
                mConnectionEvents.removeFirst();
            }
        }
    }

    /**
     * Connects and logs in on a new thread, unless connecting or logged in already.
     */
    public void connect() {
        // Stops a second attempt from starting beside the first; from IDLE or
        // RECONNECTION_SCHEDULED a new attempt starts.
        if (mState == ConnectionState.CONNECTING || mState == ConnectionState.LOGGED_IN) {
            return;
        }
        // Set before the thread starts, so the session counts as open even if this attempt fails.
        mSessionOpen = true;
        setState(ConnectionState.CONNECTING);
        // Host and port are read from the account settings on the calling thread.
        final XMPPConnection connection =
                new XMPPConnection(mAccount.getHostname(), mAccount.getPort());
        new Thread("GTalkService-connect") {
            public void run() {
                try {
                    // Blocks this thread until the token comes; with notifyAuthFailure true, the
                    // platform shows a notification when the user must sign in again. Any failure
                    // lands in the catch below.
                    String authToken = AccountManager.get(mGTalkService).blockingGetAuthToken(
                            new android.accounts.Account(mUsername, ACCOUNT_TYPE), AUTH_TOKEN_TYPE,
                            true /* notifyAuthFailure */);
                    // Set before connect, so a loss during login still reaches
                    // connectionClosedOnError.
                    connection.setConnectionListener(Endpoint.this);
                    // Registered before login, so a packet pushed right after it is not missed.
                    mIQPacketManager.initConnection(connection);
                    mHttpResponseManager.initConnection(connection);
                    connection.addIQProvider(ChatRead.NODE_NAME, ChatRead.NAMESPACE,
                            new ChatReadProvider());
                    connection.addIQProvider(ChatClosed.NODE_NAME, ChatClosed.NAMESPACE,
                            new ChatClosedProvider());
                    connection.addIQProvider(Idle.NODE_NAME, Idle.NAMESPACE, new IdleProvider());
                    connection.addIQProvider(JingleInfoQuery.NODE_NAME, JingleInfoQuery.NAMESPACE,
                            new JingleInfoQueryProvider());
                    connection.connect();
                    // Login carries the account id that mAccountIdFilter compares with each
                    // packet's id.
                    connection.login(mUsername, authToken, mAccountId);
                    // Posted rather than called, so state changes only on the main thread.
                    mHandler.post(new Runnable() {
                        public void run() {
                            onLoggedIn(connection);
                        }
                    });
                } catch (Exception e) {
                    Log.w(LogTag.CONN_TAG, "[Endpoint] connection attempt failed", e);
                    // Closes the half-open connection, whichever step threw.
                    connection.close();
                    mHandler.post(new Runnable() {
                        public void run() {
                            onConnectionAttemptFailed();
                        }
                    });
                }
            }
        }.start();
    }

    protected void onLoggedIn(XMPPConnection connection) {
        // Any state other than CONNECTING means the attempt was overtaken, so nothing is stored; a
        // subclass must check isConnected after calling this.
        if (mState != ConnectionState.CONNECTING) {
            // Closed while logging in.
            connection.disconnect();
            return;
        }
        mConnection = connection;
        mConnectedTs = SystemClock.elapsedRealtime();
        mLastConnectionAttemptSuccessful = true;
        mReconnectAttempts = 0;
        // Set directly, so the setState below notifies listeners once, with both the new state and
        // the cleared error.
        mError = ConnectionError.NONE;
        setState(ConnectionState.LOGGED_IN);
        // Cancels a pending retry, then sends the packets that were queued while the connection
        // was down.
        mGTalkService.getReconnectManager().cancelReconnectAlarm();
        mGTalkService.getRmq2Manager().flush();
    }

    private void onConnectionAttemptFailed() {
        // A result that comes after closeConnection moved the state on is dropped, so it neither
        // counts as an attempt nor schedules a retry.
        if (mState != ConnectionState.CONNECTING) {
            return;
        }
        mLastConnectionAttemptSuccessful = false;
        mReconnectAttempts++;
        LogTag.logConnectionEvent(LogTag.CONNECTION_EVENT_TYPE_ATTEMPT_FAILED,
                mGTalkService.getReconnectManager().getNetworkType(), mState, mReconnectAttempts);
        // With false, the reconnect alarm retries later instead of connecting at once.
        retryConnection(false);
    }

    /**
     * Called on the reader thread for every frame received.
     */
    public void packetReceived() {
        // Only posts, so subclass code never runs on the caller's thread.
        mHandler.post(new Runnable() {
            public void run() {
                onPacketReceived();
            }
        });
    }

    /** Called on the main thread for every frame received. */
    protected void onPacketReceived() {
    }

    public void connectionClosedOnError(final Exception e) {
        Log.w(LogTag.CONN_TAG, "[Endpoint] connection lost: " + e);
        mHandler.post(new Runnable() {
            public void run() {
                // A connection closed and replaced since then is not this one.
                if (mConnection != null && !mConnection.isConnected()) {
                    // Keeps the session open and skips telling the server the connection is gone;
                    // then retryConnection sets RECONNECTION_SCHEDULED again and arms the alarm,
                    // so listeners hear that state twice.
                    closeConnection(false, false, true);
                    retryConnection(false);
                }
            }
        });
    }

    /**
     * Network loss: closes the connection at once, to be retried when the network is back.
     */
    public void forceCloseConnection() {
        // The reconnect alarm is not armed here; the state becomes RECONNECTION_SCHEDULED.
        closeConnection(false, false, true);
    }

    /**
     * @param closeSession whether the session ends, so no reconnect alarm reconnects it
     * @param sendClose whether the server is told first
     * @param reconnect whether the state becomes RECONNECTION_SCHEDULED rather than IDLE
     */
    public void closeConnection(boolean closeSession, boolean sendClose, boolean reconnect) {
        // Taken and cleared first, so a second close or a later loss report finds nothing to
        // close.
        XMPPConnection connection = mConnection;
        mConnection = null;
        if (connection != null) {
            mLastConnectionDuration = SystemClock.elapsedRealtime() - mConnectedTs;
            LogTag.logConnectionClosed(mGTalkService.getReconnectManager().getNetworkType(),
                    mState, mError);
            if (sendClose) {
                connection.disconnect();
            } else {
                connection.close();
            }
            // Runs only when a stored connection existed, so subclasses never see a close for a
            // connection they were not given.
            onConnectionClosed();
        }
        if (closeSession) {
            mSessionOpen = false;
        }
        // The state is set even when nothing was stored. A close during CONNECTING thus leaves
        // CONNECTING, and the pending login result is discarded when it arrives.
        setState(reconnect ? ConnectionState.RECONNECTION_SCHEDULED : ConnectionState.IDLE);
    }

    /** Called on the main thread when a logged-in connection closes. */
    protected void onConnectionClosed() {
    }

    /**
     * Connects now, or leaves it to the reconnect alarm.
     */
    public void retryConnection(boolean now) {
        if (now) {
            // connect returns at once if it is already connecting or logged in.
            connect();
        } else {
            setState(ConnectionState.RECONNECTION_SCHEDULED);
            mGTalkService.getReconnectManager().setReconnectAlarm();
        }
    }

    public boolean sendPacketOverMcsConnection(Packet packet) {
        XMPPConnection connection = mConnection;
        // Packets are refused, not queued, while the connection is down; the caller keeps them.
        if (connection == null || !connection.isConnected()) {
            return false;
        }
        try {
            connection.sendPacket(packet);
            return true;
        } catch (java.io.IOException e) {
            // After a write error, the connection is reset and false is returned, so Rmq2Manager
            // keeps the packet at the head of its queue.
            connection.resetConnection(e);
            return false;
        }
    }

    public void dump(PrintWriter writer) {
        // The username goes through Log.sanitizeUsername before it is printed.
        writer.println("Connection for " + Log.sanitizeUsername(mAccountId, mUsername) + ": state="
                + getConnectionState() + ", error=" + getConnectionError() + ", session open="
                + mSessionOpen + ", reconnect attempts=" + mReconnectAttempts);
        // Uses the same monitor as addConnectionEvent, so the list does not change during the
        // loop.
        synchronized (mConnectionEvents) {
            for (String event : mConnectionEvents) {
                writer.println("  " + event);
            }
        }
    }
}
