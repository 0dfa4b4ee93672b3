/*
 * Tracks device connectivity and decides when the main endpoint and any added endpoints should
 * reconnect. Network broadcasts enter through networkStateChanged. It updates the polled network
 * type and state, sets or clears the NO_NETWORK error on every endpoint, force-closes a logged-in
 * main connection during an outage, and then retries either at once or after a reset backoff
 * delay. setReconnectAlarm arms an Alarm with the current delay and grows the delay for the next
 * call, up to the account maximum. When the alarm fires, handleAlarmCallback connects endpoints
 * that are still pending a reconnect. Most operations log and return until setMainEndpoint has
 * supplied an endpoint.
 */
package com.google.android.gsf.gtalkservice;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.text.format.DateUtils;

import com.google.android.gtalkservice.ConnectionError;
import com.google.android.gtalkservice.ConnectionState;

import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ReconnectManager
{
    private static final String RECONNECT_ALARM_TAG = "GTALK_CONN_ALARM";
    public static final String RECONNECT_INTENT_ACTION = "com.google.android.intent.action.GTALK_RECONNECT";
    public static final int TYPE_BLUETOOTH = 7;
    public static final int TYPE_ETHERNET = 9;
    private ConnectivityManager mConnectivityManager;
    private Context mContext;
    private List<Endpoint> mEndpoints;
    private boolean mInMobileHipriorityMode;
    /**
     * Randomized starting delay in ms chosen by resetReconnectionTimer; mReconnectDelay equals it
     * until setReconnectAlarm starts backing off.
     */
    private long mInitialReconnectDelay;
    /**
     * Details of the last reportInetCondition call, kept only so dump can print them.
     */
    int mLastInetReportNetworkType;
    int mLastInetReportStatus;
    boolean mLastInetReportSuccessful;
    long mLastInetReportTs;
    /**
     * Wall-clock ms when the current outage was first recorded in the no-network branch; 0 means
     * no outage is recorded.
     */
    private long mLastMobileNetworkOutageTs;
    private boolean mLastNetworkAvailable;
    private long mLastNetworkBroadcastTs;
    /**
     * Guards only reportInetCondition; the endpoint list and the alarm flag are guarded by this
     * object instead.
     */
    private Object mLock;
    private AndroidEndpoint mMainEndpoint;
    private long mMaxReconnectDelay;
    private boolean mNetworkSuspended;
    /**
     * Active network as last polled or seen in a broadcast; the type is -1 while no network is
     * active.
     */
    NetworkInfo.State mNetworkState;
    int mNetworkType;
    /**
     * Type and state carried by the most recent broadcast, which may differ from the active
     * network.
     */
    NetworkInfo.State mNotifyNetworkState;
    int mNotifyNetworkType;
    private Random mRandomGenerator;
    private Alarm mReconnectAlarm;
    /**
     * True from setReconnectAlarm until cancelReconnectAlarm, so repeated set calls do not rearm a
     * pending alarm.
     */
    private boolean mReconnectAlarmSet;
    private double mReconnectBackoffRateMultiplier;
    /**
     * Delay in ms for the next alarm; setReconnectAlarm multiplies it after each use.
     */
    private long mReconnectDelay;
    /**
     * elapsedRealtime of the last Wi-Fi DISCONNECTED broadcast, reset to 0 on Wi-Fi CONNECTED; it
     * is the first timestamp checked by checkThrottleReconnect.
     */
    private long mWifiDisconnectedTimeStamp;

    public ReconnectManager(Context context)
    {
        this.mNetworkSuspended = false;
        this.mNetworkState = NetworkInfo.State.UNKNOWN;
        this.mNotifyNetworkState = NetworkInfo.State.UNKNOWN;
        this.mLock = new Object();
        this.mEndpoints = new ArrayList<Endpoint>();
        this.mRandomGenerator = new Random(System.currentTimeMillis());
        this.mContext = context;
        this.mConnectivityManager = (ConnectivityManager) this.mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network state is polled before anything reads mNetworkType or mLastNetworkAvailable.
        clearNetworkOutageTimestamp();
        initConnectionState();
        NetworkInfo activeNetworkInfo = this.mConnectivityManager.getActiveNetworkInfo();
        // TYPE_MOBILE is reported when there is no active network.
        int networkType = ConnectivityManager.TYPE_MOBILE;
        if (activeNetworkInfo != null)
            networkType = activeNetworkInfo.getType();
        // Starts out reporting the active network (or mobile) as offline until a connection proves
        // otherwise.
        reportInetCondition(false, networkType);
        // No main endpoint exists yet at this point, so this returns without picking a delay and
        // mReconnectDelay stays 0.
        resetReconnectionTimer(false);
        // Firing the alarm routes to handleAlarmCallback, which walks all endpoints.
        this.mReconnectAlarm = new Alarm(this.mContext, RECONNECT_ALARM_TAG, new Runnable()
        {
            public void run()
            {
                handleAlarmCallback();
            }
        });
        this.mReconnectAlarm.setAction(RECONNECT_INTENT_ACTION);
    }

    /**
     * Returns true only when more than 20 s have passed since firstTimestamp and more than 60 s
     * since secondTimestamp. For example, with now=100000, first=70000 and second=30000, the gaps
     * are 30 s and 70 s, so the result is true; with first=90000 it is false. A true result sends
     * networkStateChanged down the delayed-reconnect path. A timestamp of 0 compares against time
     * since boot, which is usually long enough.
     */
    private boolean checkThrottleReconnect(long firstTimestamp, long secondTimestamp)
    {
        long now = SystemClock.elapsedRealtime();
        if ((now - firstTimestamp > 20000L) && (now - secondTimestamp > 60000L))
        {
            if (Log.isLoggable(LogTag.TAG, Log.DEBUG))
                log("checkThrottleReconnect = true");
            return true;
        }
        return false;
    }

    private void clearNetworkOutageTimestamp()
    {
        this.mLastMobileNetworkOutageTs = 0L;
    }

    private Endpoint getMainEndpoint()
    {
        return this.mMainEndpoint;
    }

    private Alarm getReconnectAlarm()
    {
        return this.mReconnectAlarm;
    }

    private void handleAlarmCallback()
    {
        runTaskForEndpoints(new EndpointTask()
        {
            public void run(Endpoint endpoint, int arg)
            {
                // Only an endpoint whose session is open and which is waiting to reconnect is
                // connected. Any other endpoint cancels the shared alarm, and the set flag makes
                // later cancels do nothing.
                boolean sessionOpen = endpoint.isSessionOpen();
                ConnectionState connectionState = endpoint.getConnectionState();
                if ((sessionOpen) && (connectionState.isPendingReconnect()))
                {
                    endpoint.connect();
                    return;
                }
                log("cancel reconnect alarm for connection " + endpoint.getUsername()
                        + ", isSessionOpen=" + sessionOpen + ", conn_state=" + connectionState);
                cancelReconnectAlarm();
            }
        }
        , 0);
    }

    /**
     * Everything except Wi-Fi, Bluetooth and Ethernet counts as WAN mobile, including -1.
     */
    private boolean isWanMobileNetwork(int networkType)
    {
        return (networkType != ConnectivityManager.TYPE_WIFI) && (networkType != TYPE_BLUETOOTH)
                && (networkType != TYPE_ETHERNET);
    }

    private void log(String message)
    {
        Log.d(LogTag.TAG, "[ReconnectMgr] " + message);
    }

    /**
     * Runs the task on the main endpoint first, then on each endpoint added through addConnection.
     * With no main endpoint, nothing runs at all.
     */
    private void runTaskForEndpoints(EndpointTask task, int arg)
    {
        Endpoint mainEndpoint = getMainEndpoint();
        if (mainEndpoint == null) {
            Log.w(LogTag.TAG, "runTaskForEndpoints: mainEndpoint not found, bail");
            return;
        }
        task.run(mainEndpoint, arg);
        ArrayList<Endpoint> endpoints = null;
        Endpoint singleEndpoint = null;
        // The list is copied under the lock and the task runs outside it, so tasks may call back
        // into this class while addConnection or removeConnection change the list. A list of
        // exactly one skips the copy; an empty list yields an empty copy and no calls.
        synchronized (this) {
            if (this.mEndpoints.size() == 1) {
                singleEndpoint = this.mEndpoints.get(0);
            } else {
                endpoints = new ArrayList<Endpoint>(this.mEndpoints);
            }
        }
        if (singleEndpoint != null)
            task.run(singleEndpoint, arg);
        else
            for (Endpoint endpoint : endpoints)
                task.run(endpoint, arg);
    }

    private void setConnectionError(int error)
    {
        runTaskForEndpoints(new EndpointTask()
        {
            public void run(Endpoint endpoint, int errorCode)
            {
                endpoint.setConnectionError(errorCode);
            }
        }
        , error);
    }

    /**
     * Keeps the suspended flag in step with the state; networkStateChanged reads it to block the
     * delayed path.
     */
    private void setInternalNetworkState(NetworkInfo.State state, int networkType)
    {
        log("setInternalNetworkState: type=" + networkType + ", state=" + state);
        this.mNetworkSuspended = state == NetworkInfo.State.SUSPENDED;
        this.mNetworkState = state;
        this.mNetworkType = networkType;
    }

    /**
     * Returns true only when the main endpoint's last attempt succeeded and it then stayed
     * connected long enough. With no main endpoint it returns false, so the backoff keeps growing.
     */
    private boolean shouldResetReconnectTimer()
    {
        boolean reset;
        Endpoint mainEndpoint = getMainEndpoint();
        if (mainEndpoint == null) {
            Log.e(LogTag.TAG, "[ReconnectMgr] shouldResetReconnectTimer: no connection!");
            reset = false;
        }
        else {
            boolean lastAttemptSuccessful = mainEndpoint.getLastConnectionAttemptSuccessful();
            boolean lastConnectedLongEnough = mainEndpoint.wasLastConnectionRemainConnectedForLongEnough();
            reset = lastAttemptSuccessful && lastConnectedLongEnough;
            if (reset)
                return true;
            log(
                    "shouldResetReconnectTimer: lastConnectionWasOfMininumDuration="
                            + lastConnectedLongEnough
                            + ", lastAttemptSuccessful="
                            + lastAttemptSuccessful);
        }
        return reset;
    }

    public void addConnection(Endpoint endpoint)
    {
        synchronized (this) {
            this.mEndpoints.add(endpoint);
        }
    }

    /**
     * Does nothing unless an alarm was marked set; this makes the repeated calls from
     * handleAlarmCallback harmless.
     */
    public void cancelReconnectAlarm() {
        synchronized (this) {
            if (this.mReconnectAlarmSet) {
                if (Log.isLoggable(LogTag.TAG, Log.DEBUG))
                    log("cancelReconnectAlarm");
                this.mReconnectAlarmSet = false;
                this.mReconnectAlarm.stop();
            }
        }
    }

    /**
     * Clears the alarm itself but leaves mReconnectAlarmSet as it is.
     */
    public void clearReconnectAlarm()
    {
        if (Log.isLoggable(LogTag.TAG, Log.DEBUG))
            log("clearReconnectAlarm");
        synchronized (this) {
            this.mReconnectAlarm.clearAlarm();
        }
    }

    public void dump(PrintWriter writer) {
        long now = SystemClock.elapsedRealtime();
        writer.println("ReconnectManager (now=" + now + ")");
        Alarm alarm = this.mReconnectAlarm;
        if (alarm != null) {
            writer.println("-------------");
            alarm.dump(writer);
            writer.println("-------------");
            // A non-positive remainder, including a next time already in the past, is printed as
            // no alarm set.
            long timeRemaining = getReconnectTime() - now;
            if (timeRemaining > 0L) {
                writer.println(
                        "Next reconnect alarm will trigger in "
                                + DateUtils.formatElapsedTime(timeRemaining / 1000L) + "s");
            } else {
                writer.println("No reconnect alarm set");
            }
        } else {
            writer.println("null alarm!");
        }
        writer.println("Last network state notification: " + this.mNotifyNetworkType + "/" + this.mNotifyNetworkState
                + ", time: "
                + DateUtils.formatElapsedTime((now - this.mLastNetworkBroadcastTs) / 1000L)
                + "s ago");
        writer.println("active network type (polled): " + this.mNetworkType);
        writer.println("active network state (polled): " + this.mNetworkState);
        if (this.mNetworkSuspended)
            writer.println("network is suspended");
        writer.println("Last network available: " + this.mLastNetworkAvailable);
        writer.println("Current network available: " + isNetworkAvailable());
        writer.println("InMobileHipriMode: " + this.mInMobileHipriorityMode);
        writer.println("Last Inet report: " + (this.mLastInetReportSuccessful ? "successful" : "failed")
                + ", status=" + this.mLastInetReportStatus
                + ", netType=" + this.mLastInetReportNetworkType
                + ", " + DateUtils.formatElapsedTime((now - this.mLastInetReportTs) / 1000L)
                + "s ago");
    }

    public long getInitialDelay()
    {
        return this.mInitialReconnectDelay;
    }

    public boolean getLastNetworkAvailable() {
        return this.mLastNetworkAvailable;
    }

    public NetworkInfo.State getNetworkState()
    {
        return this.mNetworkState;
    }

    public int getNetworkType() {
        return this.mNetworkType;
    }

    public long getReconnectTime()
    {
        return this.mReconnectAlarm.getNextAlarmTime();
    }

    public void initConnectionState()
    {
        pollNetworkAvailable();
    }

    /**
     * Queries ConnectivityManager live, unlike getLastNetworkAvailable, which returns the value
     * stored by the last poll or broadcast.
     */
    public boolean isNetworkAvailable()
    {
        return this.mConnectivityManager.getActiveNetworkInfo() != null;
    }

    /**
     * firstTimestamp is used only in the no-network branch, to skip recording an outage after a
     * disconnect less than 20 s old. secondTimestamp is the second argument of
     * checkThrottleReconnect.
     */
    public void networkStateChanged(NetworkInfo networkInfo, long firstTimestamp, long secondTimestamp)
    {
        int notifyType = networkInfo.getType();
        NetworkInfo.State notifyState = networkInfo.getState();
        NetworkInfo activeNetworkInfo = this.mConnectivityManager.getActiveNetworkInfo();
        int activeType = -1;
        this.mLastNetworkBroadcastTs = SystemClock.elapsedRealtime();
        this.mNotifyNetworkState = notifyState;
        this.mNotifyNetworkType = notifyType;
        if (activeNetworkInfo != null)
        {
            this.mLastNetworkAvailable = true;
            activeType = activeNetworkInfo.getType();
        }
        else
        {
            this.mLastNetworkAvailable = false;
        }
        Endpoint mainEndpoint = getMainEndpoint();
        // Without a main endpoint, the broadcast is only recorded and the current polled type is
        // reported offline.
        if (mainEndpoint == null)
        {
            reportInetCondition(false);
            return;
        }
        ConnectionState connectionState = mainEndpoint.getConnectionState();
        if (notifyType == ConnectivityManager.TYPE_MOBILE_HIPRI)
        {
            if (notifyState == NetworkInfo.State.CONNECTED)
            {
                // HIPRI mode follows whatever the route request returns, and the request is made
                // only while the active type is MOBILE or WIMAX.
                if ((activeType == ConnectivityManager.TYPE_MOBILE)
                        || (activeType == ConnectivityManager.TYPE_WIMAX))
                {
                    this.mInMobileHipriorityMode = mainEndpoint.ensureRouteOverMobileHipriNetworkInterface();
                    if (this.mInMobileHipriorityMode)
                        log("networkStateChanged for MOBILE_HIPRI: set MOBILE_HIPRI=true");
                    else
                        log("networkStateChanged for MOBILE_HIPRI: MOBILE_HIPRI=false, ensureRouteOverMobileHipriNetworkInterface() failed");
                }
            }
            else if (notifyState == NetworkInfo.State.DISCONNECTED)
            {
                log("networkStateChanged: MOBILE_HIPRI disconnected");
                this.mInMobileHipriorityMode = false;
            }
        }
        else if (notifyType == ConnectivityManager.TYPE_WIFI)
        {
            if (notifyState == NetworkInfo.State.DISCONNECTED) {
                this.mWifiDisconnectedTimeStamp = SystemClock.elapsedRealtime();
            } else if (notifyState == NetworkInfo.State.CONNECTED) {
                this.mWifiDisconnectedTimeStamp = 0L;
            }
        }
        if (this.mLastNetworkAvailable)
        {
            // While HIPRI mode holds and the main endpoint is connected, the whole broadcast is
            // ignored. Otherwise the mode is dropped and handling goes on.
            if (this.mInMobileHipriorityMode)
            {
                if (mainEndpoint.isConnected())
                {
                    log("networkStateChanged: active_net_type=" + activeType + ", current_net_type=" + this.mNetworkType + ", in MOBILE_HIPRI, ignore");
                    return;
                }
                log("networkStateChanged: reset MOBILE_HIPRI to false");
                this.mInMobileHipriorityMode = false;
            }
            if (Log.isLoggable(LogTag.TAG, Log.DEBUG))
                log("networkStateChanged (has active network): active_network_type=" + activeType + ", curr_network_type=" + this.mNetworkType + ", curr_network_state=" + this.mNetworkState + ", mcs_conn_state=" + connectionState);
            // activeNetworkInfo is non-null here because mLastNetworkAvailable was set from it
            // above.
            NetworkInfo.State activeState = activeNetworkInfo.getState();
            boolean connecting = connectionState.getState() == ConnectionState.CONNECTING;
            boolean connected = (mainEndpoint != null) && mainEndpoint.isConnected();
            // Acts when the main endpoint is neither connecting nor connected, or when the active
            // network differs from the polled one. Otherwise the broadcast changes nothing, and a
            // connected endpoint reports the network online.
            if (((!connecting) && (!connected)) || (activeState != this.mNetworkState) || (activeType != this.mNetworkType))
            {
                // The polled state is updated first, so mNetworkSuspended below reflects the new
                // network.
                setInternalNetworkState(activeNetworkInfo.getState(), activeNetworkInfo.getType());
                boolean throttle = false;
                // Only WAN mobile networks can take the delayed path; Wi-Fi, Bluetooth and
                // Ethernet always retry at once.
                if (isWanMobileNetwork(activeType))
                    throttle = checkThrottleReconnect(this.mWifiDisconnectedTimeStamp, secondTimestamp);
                // NO_NETWORK is what the no-network branch sets; it is cleared for every endpoint
                // now that a network is back.
                if (mainEndpoint.getConnectionError().getError() == ConnectionError.NO_NETWORK)
                    setConnectionError(ConnectionError.NONE);
                boolean suspended = this.mNetworkSuspended;
                // The delayed path needs all three: not connected, throttle allowed, and not
                // suspended. Any other combination retries at once, even while connected, and that
                // retry closes logged-in connections first.
                if ((!connected) && (throttle) && (!suspended))
                {
                    // The delayed path runs only from RECONNECTION_SCHEDULED. In any other state no
                    // retry is made here, though the outage timestamp is still cleared.
                    if (connectionState.getState() == ConnectionState.RECONNECTION_SCHEDULED)
                    {
                        boolean useLongDelay = false;
                        if (isWanMobileNetwork(activeType))
                        {
                            // A long initial delay is chosen when a recorded outage lasted longer
                            // than the account's short downtime. The values are compared as given:
                            // an outage that started 120000 ms ago with a short downtime of 60000
                            // gives the long delay.
                            if (this.mLastMobileNetworkOutageTs != 0L)
                            {
                                long downDuration = System.currentTimeMillis() - this.mLastMobileNetworkOutageTs;
                                long shortDowntime = mainEndpoint.getAccount().getShortNetworkDowntime();
                                if (downDuration > shortDowntime)
                                {
                                    useLongDelay = true;
                                    log("networkStateChanged: mLastMobileNetworkOutageTs=" + this.mLastMobileNetworkOutageTs + ", diff=" + downDuration + ", use long delay");
                                }
                            }
                        }
                        // The initial delay is picked before the endpoints are asked to retry
                        // without immediacy.
                        resetReconnectionTimer(useLongDelay);
                        retryConnection(false);
                    }
                }
                else
                {
                    // An immediate retry is followed by a short reset, so later alarms start from
                    // a fresh short delay.
                    retryConnection(true);
                    resetReconnectionTimer(false);
                }
                // Each path that acts on a broadcast ends the recorded outage.
                clearNetworkOutageTimestamp();
                return;
            }
            log("### networkStateChanged: active and curr network type/state are the same(" + activeType + "/" + activeState + "), ignore");
            if (connected)
                reportInetCondition(true);
        }
        else
        {
            if (Log.isLoggable(LogTag.TAG, Log.DEBUG))
                log("networkStateChanged (no active network): , notify_network_type=" + notifyType + ", notify_network_state=" + notifyState);
            setInternalNetworkState(NetworkInfo.State.DISCONNECTED, -1);
            // The outage start is recorded once per outage. It is skipped when this broadcast is a
            // disconnect and firstTimestamp lies within the last 20 s; for example, firstTimestamp
            // 5000 ms ago skips it, so a later broadcast may record it.
            if (this.mLastMobileNetworkOutageTs == 0L)
            {
                boolean recentDisconnect = (notifyState == NetworkInfo.State.DISCONNECTED) && (firstTimestamp > 0L) && (SystemClock.elapsedRealtime() - firstTimestamp < 20000L);
                if (!recentDisconnect)
                    this.mLastMobileNetworkOutageTs = System.currentTimeMillis();
            }
            // Marks every endpoint with NO_NETWORK before the main connection is closed.
            setConnectionError(ConnectionError.NO_NETWORK);
            // Only the main endpoint is force-closed; the other endpoints only carry the
            // NO_NETWORK error.
            if (mainEndpoint.getConnectionState().isLoggedIn())
            {
                if (Log.isLoggable(LogTag.TAG, Log.DEBUG))
                    log("network down, force close conn");
                mainEndpoint.forceCloseConnection();
            }
        }
    }

    /**
     * Refreshes the polled state from the active network, or DISCONNECTED with type -1 when there
     * is none, and returns the stored availability.
     */
    public boolean pollNetworkAvailable()
    {
        NetworkInfo activeNetworkInfo = this.mConnectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo != null)
        {
            this.mLastNetworkAvailable = true;
            setInternalNetworkState(activeNetworkInfo.getState(), activeNetworkInfo.getType());
        }
        else
        {
            this.mLastNetworkAvailable = false;
            setInternalNetworkState(NetworkInfo.State.DISCONNECTED, -1);
        }
        return this.mLastNetworkAvailable;
    }

    /**
     * The main endpoint is unset rather than removed from the list; other endpoints are removed
     * from the list.
     */
    public void removeConnection(Endpoint endpoint)
    {
        synchronized (this) {
            if (endpoint == this.mMainEndpoint)
                setMainEndpoint(null);
            else
                this.mEndpoints.remove(endpoint);
        }
    }

    public void reportInetCondition(boolean online)
    {
        reportInetCondition(online, getNetworkType());
    }

    /**
     * Sends status 100 for online and 0 for offline. Any Throwable from the lookup or the call is
     * caught and recorded as an unsuccessful report. The status, time and type are stored either
     * way for dump.
     */
    public void reportInetCondition(boolean online, int networkType)
    {
        synchronized (this.mLock)
        {
            log("### report Inet status: online=" + online + ", networkType=" + networkType);
            int status = 0;
            if (online)
                status = 100;
            try
            {
                // not part of the public ConnectivityManager API, so it is looked up by name
                Method method = this.mConnectivityManager.getClass().getMethod("reportInetCondition", int.class, int.class);
                method.invoke(this.mConnectivityManager, networkType, status);
                this.mLastInetReportSuccessful = true;
            }
            catch (Throwable e)
            {
                Log.e(LogTag.TAG, "calling reportInetCondition failed", e);
                this.mLastInetReportSuccessful = false;
            }
            this.mLastInetReportStatus = status;
            this.mLastInetReportTs = SystemClock.elapsedRealtime();
            this.mLastInetReportNetworkType = networkType;
        }
    }

    public void resetReconnectionTimer(boolean useLongDelay)
    {
        Endpoint mainEndpoint = getMainEndpoint();
        if (mainEndpoint == null)
            return;
        // A new random initial delay is picked only when the delay is not positive or has backed
        // off away from the initial value. If it still equals the initial value, nothing changes,
        // whatever useLongDelay says.
        if ((this.mReconnectDelay <= 0L) || (this.mReconnectDelay != this.mInitialReconnectDelay))
        {
            Account account = mainEndpoint.getAccount();
            if (useLongDelay)
            {
                this.mInitialReconnectDelay = account.getMinReconnectDelayLong()
                        + this.mRandomGenerator.nextInt(account.getReconnectVariantLong());
                if (Log.isLoggable(LogTag.TAG, Log.DEBUG))
                    log("use long initial value: " + this.mInitialReconnectDelay / 1000L);
            }
            else
            {
                // The short initial delay is the account minimum plus a random offset in [0,
                // variant). For example, a minimum of 5000 and a variant of 10000 give 5000 to
                // 14999 ms. Random.nextInt needs a positive variant.
                this.mInitialReconnectDelay = account.getMinReconnectDelayShort()
                        + this.mRandomGenerator.nextInt(account.getReconnectVariantShort());
                if (Log.isLoggable(LogTag.TAG, Log.DEBUG))
                    log("use short initial value: " + this.mInitialReconnectDelay / 1000L);
            }
            this.mMaxReconnectDelay = account.getMaxReconnectDelay();
            // Resetting also reloads the cap and the multiplier used by setReconnectAlarm.
            this.mReconnectBackoffRateMultiplier = account.getReconnectBackoffRateMultiplier();
            this.mReconnectDelay = this.mInitialReconnectDelay;
            return;
        }
        if (Log.isLoggable(LogTag.TAG, Log.DEBUG))
            log("mReconnDelay set to initial value " + this.mInitialReconnectDelay / 1000L);
    }

    public void retryConnection(boolean now)
    {
        // The boolean travels as the int argument, 1 for now and 0 otherwise. Each endpoint has
        // its error cleared and any logged-in connection closed before it retries.
        EndpointTask task = new EndpointTask()
        {
            public void run(Endpoint endpoint, int arg)
            {
                boolean retryNow = arg != 0;
                log("retryConn: now=" + retryNow);
                endpoint.setConnectionError(ConnectionError.NONE);
                if (endpoint.getConnectionState().isLoggedIn())
                {
                    if (Log.isLoggable(LogTag.TAG, Log.DEBUG))
                        log("retryConn: close curr conn for " + endpoint.getUsername());
                    endpoint.closeConnection(false, false, true);
                }
                endpoint.retryConnection(retryNow);
            }
        };
        runTaskForEndpoints(task, now ? 1 : 0);
    }

    public void setMainEndpoint(AndroidEndpoint mainEndpoint)
    {
        this.mMainEndpoint = mainEndpoint;
    }

    public void setReconnectAlarm()
    {
        synchronized (this)
        {
            // An alarm marked set whose time has already passed is treated as missed and armed
            // again.
            if (this.mReconnectAlarmSet)
            {
                long now = SystemClock.elapsedRealtime();
                long reconnectTime = getReconnectTime();
                if (reconnectTime >= now)
                {
                    if (Log.isLoggable(LogTag.TAG, Log.DEBUG))
                        log("setReconAlarm: alarm already set");
                    return;
                }
                log("alarm failed to fire: alarmTime=" + reconnectTime + ", now=" + now);
            }
            this.mReconnectAlarmSet = true;
            // A reset after a good, long-lived connection brings the delay back down before it is
            // used.
            if (shouldResetReconnectTimer())
            {
                if (Log.isLoggable(LogTag.TAG, Log.DEBUG))
                    log("setReconAlarm: reset timer");
                resetReconnectionTimer(false);
            }
            log("setReconAlarm: retry in " + this.mReconnectDelay / 1000L + "s");
            // The delay is applied only when the alarm is not already running; the backoff below
            // grows the delay in either case.
            if (!this.mReconnectAlarm.isStarted())
            {
                this.mReconnectAlarm.initAlarm();
                this.mReconnectAlarm.setTimer(this.mReconnectDelay);
                this.mReconnectAlarm.start();
            }
            // back off for the next attempt, capped at the maximum delay
            long nextDelay = (long)(this.mReconnectDelay * this.mReconnectBackoffRateMultiplier);
            // Example with a multiplier of 2.0 and a maximum of 300000: a delay of 10000 grows to
            // 20000, 40000, and so on, then stays at 300000.
            if (nextDelay >= this.mMaxReconnectDelay)
                nextDelay = this.mMaxReconnectDelay;
            this.mReconnectDelay = nextDelay;
            if (Log.isLoggable(LogTag.TAG, Log.DEBUG))
                log("setReconAlarm: set delay to " + this.mReconnectDelay / 1000L + "s");
        }
    }

    /**
     * arg carries an int payload, either an error code or the 1/0 retry flag.
     */
    interface EndpointTask
    {
        void run(Endpoint endpoint, int arg);
    }
}
