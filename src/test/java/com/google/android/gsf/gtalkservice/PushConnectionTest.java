/*
 * Runs the real GTalkService against the local push server and checks login, heartbeats and their
 * acks, reconnect timing, network changes, IQ and HTTP response dispatch, and the start receiver.
 * setUp points the connection at a fresh server, sets short reconnect delays and adds the account.
 * Each test then calls startService, which blocks until the main endpoint is logged in. Tests act
 * through broadcasts followed by idling the main looper. They read state from the endpoint, the
 * reconnect manager, the server's counters and the diagnostics text. tearDown destroys the service
 * only if a test started it.
 */
package com.google.android.gsf.gtalkservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;

import com.google.android.gsf.AppTestRunner;
import com.google.android.gsf.TestUtil;
import com.google.android.gsf.gtalkservice.extensions.ChatRead;
import com.google.android.gsf.gtalkservice.extensions.Idle;
import com.google.android.gsf.gtalkservice.extensions.JingleInfoQuery;
import com.google.android.gsf.gtalkservice.service.GTalkService;
import com.google.android.gtalkservice.IGTalkService;
import com.google.android.gtalkservice.IHttpRequestCallback;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.packet.HttpResponse;
import org.jivesoftware.smack.packet.IQ;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

import standin.PushServer;

@RunWith(AppTestRunner.class)
public class PushConnectionTest {
    private static final String HEARTBEAT = "com.google.android.intent.action.MCS_HEARTBEAT";

    private Application mApplication;
    private PushServer mServer;
    private ServiceController<GTalkService> mController;
    private GTalkService mService;
    private AndroidEndpoint mEndpoint;
    /**
     * Collects the replies given to mHandler; the copy-on-write list lets waitFor read it while
     * the handler adds to it.
     */
    private final List<IQ> mReplies = new CopyOnWriteArrayList<IQ>();
    private final IQPacketHandler mHandler = new IQPacketHandler() {
        public void handlePacket(IQ packet) {
            mReplies.add(packet);
        }
    };

    @Before
    public void setUp() throws Exception {
        mApplication = RuntimeEnvironment.getApplication();
        mServer = TestUtil.startPushServer(60 * 1000);
        // Reconnect delays start at 1000 ms and double up to the 5000 ms cap. The tests assert
        // these delays exactly, with the variant set to 1.
        TestUtil.putSetting("gtalk_min_reconnect_delay_short_ms", "1000");
        TestUtil.putSetting("gtalk_reconnect_variant_short_ms", "1");
        TestUtil.putSetting("gtalk_max_reconnect_delay_ms", "5000");
        TestUtil.addAccount("android");
    }

    /**
     * Creates the service and waits, up to 10 s, for its main endpoint to log in. Every test that
     * uses mService or mEndpoint calls this first.
     */
    private void startService() throws Exception {
        mController = Robolectric.buildService(GTalkService.class).create();
        mService = mController.get();
        mEndpoint = mService.getMainEndpoint();
        TestUtil.waitFor(() -> mEndpoint.getConnectionState().isLoggedIn());
    }

    @After
    public void tearDown() throws Exception {
        if (mController != null) {
            mController.destroy();
        }
        mServer.stop();
    }

    private String diagnostics() throws Exception {
        // Goes through the binder interface returned by onBind, so the text is what a bound client
        // would get.
        return IGTalkService.Stub.asInterface(mService.onBind(new Intent())).printDiagnostics();
    }

    private void fireHeartbeatAlarm() {
        mApplication.sendBroadcast(new Intent(HEARTBEAT));
        // Idling runs the heartbeat receiver on the main looper before this method returns.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Null means no network: the active network becomes null and a DISCONNECTED info goes with the
     * broadcast. Otherwise a CONNECTED info of the given type is made active.
     */
    private void setNetwork(Integer type) {
        ConnectivityManager connectivity =
                (ConnectivityManager) mApplication.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = type == null
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, 0, 0,
                        false, NetworkInfo.State.DISCONNECTED)
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
                        true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).setActiveNetworkInfo(type == null ? null : info);
        mApplication.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void serviceLogsInToThePushServerAndStartsTheHeartbeat() throws Exception {
        startService();

        assertEquals(1, mServer.logins.get());
        assertTrue(mEndpoint.isConnected());
        // The server's 60 s interval is below the 28 min default.
        assertTrue(diagnostics().contains("Heartbeat interval: 01:00"));
    }

    @Test
    public void heartbeatPingsAndAnyPacketIsTheAck() throws Exception {
        startService();
        // The first alarm sends a ping, and the server's answer clears WaitingForAck, since any
        // incoming packet counts as the ack.
        fireHeartbeatAlarm();

        TestUtil.waitFor(() -> mServer.pings.get() == 1);
        TestUtil.waitFor(() -> diagnostics().contains("WaitingForAck: false"));
    }

    @Test
    public void missedAckResetsTheConnectionWithError6() throws Exception {
        startService();
        // From here on, the server takes pings without answering, so the ping stays unacked.
        mServer.setAckHeartbeats(false);
        fireHeartbeatAlarm();
        TestUtil.waitFor(() -> mServer.pings.get() == 1);
        assertTrue(diagnostics().contains("WaitingForAck: true"));
        // A second alarm while still waiting for the first ack closes the connection with error 6
        // and schedules a reconnect at a future time.
        fireHeartbeatAlarm();

        assertEquals(6, mEndpoint.getConnectionError().getError());
        TestUtil.waitFor(() -> mEndpoint.getConnectionState().isPendingReconnect());
        assertTrue(mService.getReconnectManager().getReconnectTime() > SystemClock.elapsedRealtime());
    }

    @Test
    public void heartbeatIntervalIsTheSmallestOfAccountServerAndWifi() throws Exception {
        // The account setting of 30 s is below the server's 60 s, so the interval shows 00:30. The
        // 20 s wifi setting applies only once the network is wifi.
        TestUtil.putSetting("gtalk_heartbeat_interval_ms", "30000");
        TestUtil.putSetting("gtalk_wifi_heartbeat_interval_ms", "20000");
        startService();
        assertTrue(diagnostics().contains("Heartbeat interval: 00:30"));

        setNetwork(ConnectivityManager.TYPE_WIFI);
        // Waits for login before firing the heartbeat; the diagnostics show the 00:20 wifi
        // interval only after that heartbeat is acked.
        TestUtil.waitFor(() -> mEndpoint.getConnectionState().isLoggedIn());
        fireHeartbeatAlarm();
        TestUtil.waitFor(() -> diagnostics().contains("WaitingForAck: false"));
        assertTrue(diagnostics().contains("Heartbeat interval: 00:20"));
        assertTrue(diagnostics().contains("heartbeat type: wifi"));
    }

    @Test
    public void networkLossClosesWithError1AndItsReturnReconnects() throws Exception {
        startService();
        // Losing the network closes the connection with error 1 within the looper idle in
        // setNetwork.
        setNetwork(null);

        assertEquals(1, mEndpoint.getConnectionError().getError());
        assertFalse(mEndpoint.isConnected());

        setNetwork(ConnectivityManager.TYPE_MOBILE);
        // A network that comes back soon after the loss leads to a second login without any
        // reconnect broadcast, and the error is cleared to 0.
        TestUtil.waitFor(() -> mServer.logins.get() == 2);
        TestUtil.waitFor(() -> mEndpoint.getConnectionState().isLoggedIn());
        assertEquals(0, mEndpoint.getConnectionError().getError());
    }

    @Test
    public void networkReturnAfterAQuietMinuteWaitsForTheReconnectAlarm() throws Exception {
        startService();
        setNetwork(null);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        setNetwork(ConnectivityManager.TYPE_MOBILE);

        assertTrue(mEndpoint.getConnectionState().isPendingReconnect());
        long delay = mService.getReconnectManager().getReconnectTime() - SystemClock.elapsedRealtime();
        // Instead of connecting right away, the service waits out the 1000 ms minimum short delay
        // set in setUp.
        assertEquals(1000, delay);

        mApplication.sendBroadcast(new Intent(ReconnectManager.RECONNECT_INTENT_ACTION));
        TestUtil.waitFor(() -> mServer.logins.get() == 2);
    }

    @Test
    public void reconnectDelayBacksOffUpToItsCap() throws Exception {
        startService();
        ReconnectManager reconnectManager = mService.getReconnectManager();
        // 1000 doubles to 2000 and then 4000. The next doubling, 8000, is cut to the 5000 cap,
        // which then holds.
        long[] expected = { 1000, 2000, 4000, 5000, 5000 };
        for (long delay : expected) {
            reconnectManager.setReconnectAlarm();
            assertEquals(delay, reconnectManager.getReconnectTime() - SystemClock.elapsedRealtime());
            // Cancelling clears the pending alarm but not the backoff, so the next set uses the
            // next delay.
            reconnectManager.cancelReconnectAlarm();
        }
    }

    @Test
    public void hipriNetworkIsUsedWhileItIsUp() throws Exception {
        startService();
        ConnectivityManager connectivity =
                (ConnectivityManager) mApplication.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo hipri = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE_HIPRI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI, hipri);
        mApplication.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, hipri));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(diagnostics().contains("InMobileHipriMode: true"));

        // A type change is ignored while in HIPRI mode with a live connection.
        setNetwork(ConnectivityManager.TYPE_WIFI);
        // The type stays 0, ConnectivityManager.TYPE_MOBILE, even though the broadcast reported
        // wifi.
        assertTrue(diagnostics().contains("active network type (polled): 0"));
    }

    @Test
    public void iqReplyReachesItsHandlerAsTheExtensionsClass() throws Exception {
        startService();
        // sendPacket returns true once the IQ is handed to the connection. The server answers a
        // ChatRead with a RESULT carrying the same user.
        assertTrue(mEndpoint.getIQPacketManager().sendPacket(new ChatRead("friend@example.com"),
                mHandler));
        TestUtil.waitFor(() -> mReplies.size() == 1);

        // The reply comes back parsed by the extension's provider, so it is a ChatRead and not a
        // plain IQ.
        ChatRead reply = (ChatRead) mReplies.get(0);
        assertEquals("friend@example.com", reply.getUser());
        assertEquals(IQ.Type.RESULT, reply.getType());
    }

    private ChatRead reply(String id, IQ.Type type, long accountId) {
        ChatRead reply = new ChatRead("friend@example.com");
        reply.setPacketID(id);
        reply.setType(type);
        reply.setAccountId(accountId);
        return reply;
    }

    @Test
    public void onlyOneResultOrErrorOfThisAccountIsDispatched() throws Exception {
        startService();
        // The server leaves the query unanswered so the test can push its own replies in a chosen
        // order.
        mServer.setAnswerIqs(false);
        JingleInfoQuery query = new JingleInfoQuery();
        query.makeQuery();
        mEndpoint.getIQPacketManager().sendPacket(query, mHandler);
        String id = query.getPacketID();
        long accountId = mEndpoint.getAccountId();

        // Of these four replies, the RESULT for another account and the SET are passed over. The
        // ERROR is the first that matches, and the final RESULT finds the handler already gone.
        mServer.push(reply(id, IQ.Type.RESULT, accountId + 1));
        mServer.push(reply(id, IQ.Type.SET, accountId));
        mServer.push(reply(id, IQ.Type.ERROR, accountId));
        mServer.push(reply(id, IQ.Type.RESULT, accountId));
        TestUtil.waitFor(() -> mReplies.size() == 1);
        // Gives any second dispatch time to arrive before checking that there was none.
        Thread.sleep(200);
        assertEquals(1, mReplies.size());
        assertEquals(IQ.Type.ERROR, mReplies.get(0).getType());
        // The query went out with its raw XML in field 7 of the stanza.
        assertTrue(mServer.iqs.get(0).getString(7).contains("google:jingleinfo"));
    }

    @Test
    public void handlerThatRegistersItsIdAgainGetsTheNextReply() throws Exception {
        startService();
        mServer.setAnswerIqs(false);
        final JingleInfoQuery query = new JingleInfoQuery();
        query.makeQuery();
        final IQPacketManager manager = mEndpoint.getIQPacketManager();
        // This handler sends the same query, with the same packet id, again from inside its own
        // call. The id must already be free by then for mHandler to take it.
        manager.sendPacket(query, new IQPacketHandler() {
            public void handlePacket(IQ packet) {
                manager.sendPacket(query, mHandler);
            }
        });
        long accountId = mEndpoint.getAccountId();

        mServer.push(reply(query.getPacketID(), IQ.Type.RESULT, accountId));
        TestUtil.waitFor(() -> mServer.iqs.size() == 2);
        mServer.push(reply(query.getPacketID(), IQ.Type.RESULT, accountId));
        TestUtil.waitFor(() -> mReplies.size() == 1);
    }

    @Test
    public void persistentIqIsKeptUntilTheConnectionIsBack() throws Exception {
        startService();
        mEndpoint.forceCloseConnection();
        Idle idle = new Idle();
        idle.setIdle(true);
        // With the persist flag true, the send succeeds while the connection is down, yet nothing
        // reaches the server until the connection is back.
        assertTrue(mEndpoint.getIQPacketManager().sendPacket(idle, mHandler, true));
        assertTrue(mServer.iqs.isEmpty());

        mEndpoint.retryConnection(true);
        TestUtil.waitFor(() -> mReplies.size() == 1);
        assertTrue(((Idle) mReplies.get(0)).isIdle());
    }

    @Test
    public void httpResponseCallsItsCallbackOnce() throws Exception {
        startService();
        final List<byte[]> received = new CopyOnWriteArrayList<byte[]>();
        // Registers the callback under the request id that the pushed HttpResponse carries.
        mEndpoint.getHttpResponseManager().addPending("req1", new IHttpRequestCallback.Stub() {
            public void requestComplete(byte[] data) {
                received.add(data);
            }
        });
        HttpResponse response = new HttpResponse("req1", new byte[] { 1, 2, 3 });
        // The same response is pushed twice, but only the first may reach the callback. The 200 ms
        // sleep gives a second call time to show up.
        mServer.push(response);
        mServer.push(response);
        TestUtil.waitFor(() -> received.size() == 1);
        Thread.sleep(200);
        assertEquals(1, received.size());
        assertEquals(3, received.get(0).length);
    }

    @Test
    public void receiverStartsTheService() {
        // The host keeps only the actions of a manifest receiver's filter, so the broadcast goes
        // without the package data that the platform adds.
        mApplication.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent started = shadowOf(mApplication).getNextStartedService();
        assertEquals(GTalkService.class.getName(), started.getComponent().getClassName());
    }
}
