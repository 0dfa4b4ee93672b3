/*
 * Checks the in-memory log ring and the event-log records that LogTag and WakeLockDiagnostics
 * write. The ring's text is read back through Log.dump, and the event records through the platform
 * EventLog.
 */
package com.google.android.gsf.gtalkservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.EventLog;

import com.google.android.gsf.AppTestRunner;
import com.google.android.gsf.gtalkservice.proto.GtalkCoreMessageTypes;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(AppTestRunner.class)
public class LogTest {

    /**
     * Returns the data of the newest event with this tag. With no such event, the get on index -1
     * throws.
     */
    private static Object lastEvent(int tag) throws Exception {
        ArrayList<EventLog.Event> events = new ArrayList<EventLog.Event>();
        EventLog.readEvents(new int[] { tag }, events);
        return events.get(events.size() - 1).getData();
    }

    @Test
    public void ringKeepsTheLatest500RecordsForItsDump() {
        // 600 records into a 500-slot ring leave records 100 to 599, oldest first.
        for (int i = 0; i < 600; i++) {
            Log.i("LogTest", "record " + i);
        }
        StringWriter text = new StringWriter();
        Log.dump(new PrintWriter(text));
        String[] lines = text.toString().split("\n");
        assertEquals(500, lines.length);
        assertTrue(lines[0].endsWith("I LogTest: record 100"));
        assertTrue(lines[499].endsWith("I LogTest: record 599"));
    }

    @Test
    public void logTagPacksEventValues() throws Exception {
        // Each argument fills one byte, the first argument highest, so 1, 2, 3, 4 gives
        // 0x01020304.
        LogTag.logConnectionEvent(1, 2, 3, 4);
        assertEquals(0x01020304, lastEvent(204002));

        LogTag.logConnectionClosed(3, 2, 6);
        // The first value packs the second argument in the byte above the first: 2 * 256 + 3 =
        // 515.
        assertEquals(515, ((Object[]) lastEvent(204003))[0]);

        LogTag.logHeartbeatReset(900, 1, "127.0.0.1");
        // The first value puts the second argument at bit 16, above the first: 900 + 65536.
        assertEquals(900 + (1 << 16), ((Object[]) lastEvent(204004))[0]);

        LogTag.logRmq2(GtalkCoreMessageTypes.HEARTBEAT_PING, "id", 1, 0, true);
        assertEquals(-7, ((Object[]) lastEvent(204005))[0]);
    }

    @Test
    public void wakeLockHeldOver500MsIsLogged() throws Exception {
        WakeLockDiagnostics diagnostics = new WakeLockDiagnostics("test");
        diagnostics.wakeLockAcquired();
        // The shadow clock moves 600 ms without real waiting, which is past the 500 ms the test
        // name sets as the limit.
        ShadowSystemClock.advanceBy(Duration.ofMillis(600));

        assertEquals(600, diagnostics.timeElapsedSinceWakelockAcquired());
        assertEquals(LogTag.EVENT_TYPE_WAKE_LOCK_TOO_LONG, lastEvent(204001));
    }
}
