/*
 * Checks the diagnostics screen against a real, logged-in GTalkService. setUp starts the push
 * server and the service, then waits for login. It registers the service's binder so that the
 * activity's bind to GTalkService receives it. Only then is the activity built and the main looper
 * idled, so the first dump is shown. Tests read the dump TextView, pause and resume the activity,
 * drop its service connection, and click its menu items and button.
 */
package com.google.android.gsf.gtalkservice.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import com.google.android.gsf.AppTestRunner;
import com.google.android.gsf.R;
import com.google.android.gsf.TestUtil;
import com.google.android.gsf.gtalkservice.AndroidEndpoint;
import com.google.android.gsf.gtalkservice.LogTag;
import com.google.android.gsf.gtalkservice.service.GTalkService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import standin.PushServer;

@RunWith(AppTestRunner.class)
public class GTalkDiagnosticsTest {
    private Application mApplication;
    private PushServer mServer;
    private ServiceController<GTalkService> mService;
    private AndroidEndpoint mEndpoint;
    private ActivityController<GTalkDiagnostics> mController;
    private GTalkDiagnostics mActivity;

    @Before
    public void setUp() throws Exception {
        mApplication = RuntimeEnvironment.getApplication();
        mServer = TestUtil.startPushServer(60 * 1000);
        TestUtil.addAccount("android");
        mService = Robolectric.buildService(GTalkService.class).create();
        mEndpoint = mService.get().getMainEndpoint();
        // Waiting here means the activity's first dump is taken from a logged-in service.
        TestUtil.waitFor(() -> mEndpoint.getConnectionState().isLoggedIn());
        // The host's part: the binder that a bind to the running service gets.
        shadowOf(mApplication).setComponentNameAndServiceForBindService(
                new ComponentName(mApplication, GTalkService.class),
                mService.get().onBind(new Intent()));
        // setup() runs create, start and resume, which binds to the service registered just above.
        mController = Robolectric.buildActivity(GTalkDiagnostics.class).setup();
        mActivity = mController.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() throws Exception {
        mService.destroy();
        mServer.stop();
        // The debug-log flag is static, so a test that flips it must not leave it on for the next
        // test.
        LogTag.enableDebugLogs(false);
    }

    private String shownText() {
        return ((TextView) mActivity.findViewById(R.id.service_dump)).getText().toString();
    }

    @Test
    public void showsTheServicesDiagnostics() {
        assertTrue(shownText().contains("state=LOGGED_IN"));
        assertTrue(shownText().contains("ReconnectManager"));
        assertTrue(shownText().contains("Heartbeat interval: 01:00"));
    }

    @Test
    public void refreshGoesOnAfterAPauseAndResume() {
        // Two seconds pass while paused, then two more after resume with the text cleared. The
        // dump reappearing shows that refreshing restarts after resume.
        mController.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        mController.resume();
        ((TextView) mActivity.findViewById(R.id.service_dump)).setText("");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertTrue(shownText().contains("state=LOGGED_IN"));
    }

    @Test
    public void showsServiceNotRunningOnceTheServiceIsGone() {
        // The activity's connection is the first one the shadow application recorded as bound.
        ServiceConnection connection = shadowOf(mApplication).getBoundServiceConnections().get(0);
        connection.onServiceDisconnected(new ComponentName(mApplication, GTalkService.class));
        assertEquals("Service is not running", shownText());
    }

    @Test
    public void dumpMenuItemLogsTheDiagnostics() {
        // The count is taken first, since lines with this tag may already exist from setUp.
        int logged = ShadowLog.getLogsForTag("GTalkDiag").size();
        assertTrue(shadowOf(mActivity).clickMenuItem(R.id.menu_item_dumpsys));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("GTalkDiag");
        assertEquals(logged + 1, logs.size());
        // The new line is the dump, which includes the ReconnectManager section.
        assertTrue(logs.get(logged).msg.contains("ReconnectManager"));
    }

    @Test
    public void loggingMenuItemFlipsDebugLogs() {
        // The flag starts off because tearDown resets it after every test.
        assertFalse(LogTag.getShowDebugLogs());
        shadowOf(mActivity).clickMenuItem(R.id.menu_item_logging);
        assertTrue(LogTag.getShowDebugLogs());
        shadowOf(mActivity).clickMenuItem(R.id.menu_item_logging);
        assertFalse(LogTag.getShowDebugLogs());
    }

    @Test
    public void reconnectMenuItemFiresTheReconnectAlarm() throws Exception {
        // The menu item must bring the closed connection back, which shows as a second login at
        // the server.
        mEndpoint.forceCloseConnection();
        shadowOf(mActivity).clickMenuItem(R.id.menu_item_reconnect);
        shadowOf(Looper.getMainLooper()).idle();

        TestUtil.waitFor(() -> mServer.logins.get() == 2);
    }

    @Test
    public void sendHeartbeatButtonPingsTheServer() throws Exception {
        // The button is the first child of the layout that holds the dump view.
        LinearLayout root = (LinearLayout) mActivity.findViewById(R.id.service_dump).getParent();
        ((Button) root.getChildAt(0)).performClick();

        TestUtil.waitFor(() -> mServer.pings.get() == 1);
    }
}
