/*
 * Pins down how the vending utility helpers and the logger behave under the Robolectric host. Each
 * test calls a static helper with chosen inputs and checks the exact result, so the expected
 * values below document the edge cases: empty and blank input, limits, fallbacks and separators.
 */
package com.android.vending;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Looper;
import android.text.SpannableStringBuilder;

import com.android.vending.util.Log;
import com.android.vending.util.Util;
import com.google.android.gsf.AppTestRunner;
import com.google.android.gsf.TestUtil;

import java.io.ByteArrayInputStream;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(AppTestRunner.class)
public class VendingUtilTest {

    @Test
    public void asynchTaskRunsDoTaskOnTheTaskRunnersThread() throws Exception {
        final AtomicReference<Thread> thread = new AtomicReference<Thread>();
        new AsynchTask() {
            public void doTask() {
                thread.set(Thread.currentThread());
            }

            public void onException(Throwable t) {
            }
        }.execute();
        // doTask runs asynchronously, so the test polls until the worker has recorded its thread
        // and only then compares it with the main looper's thread.
        TestUtil.waitFor(() -> thread.get() != null);
        assertNotSame(Looper.getMainLooper().getThread(), thread.get());
    }

    @Test
    public void needLoadMoreWithinThreeOfTheLoadedEnd() {
        // Position 17 is three short of 20 and triggers a load, while 16 is four short and does
        // not. The case with 19 as the third argument and the case with nothing loaded both return
        // false.
        assertTrue(Util.needLoadMore(20, 17, 50));
        assertFalse(Util.needLoadMore(20, 16, 50));
        assertFalse(Util.needLoadMore(20, 19, 19));
        assertFalse(Util.needLoadMore(0, 0, 50));
    }

    @Test
    public void urlPlaceholdersTakeTheUsersLocale() {
        // Pinning the default locale to US fixes the substitutions: %lang% becomes en, %region% us
        // and %locale% en_us. A URL without placeholders comes back unchanged.
        Locale.setDefault(Locale.US);
        assertEquals("http://x/en/us/en_us",
                Util.replaceLocale(Util.replaceLanguageAndRegion("http://x/%lang%/%region%/%locale%")));
        assertEquals("http://x/", Util.replaceLocale("http://x/"));
    }

    @Test
    public void uriQueriesAreTrimmedAndBlankIsNull() {
        // %20 decodes to a space, so the id " abc " is trimmed to abc. A query that is only a
        // space gives null, and so does a URI with no referrer parameter.
        assertEquals("abc", Util.getAssetIdFromInfoUri(Uri.parse("market://details?id=%20abc%20")));
        assertNull(Util.getQueryFromSearchUri(Uri.parse("market://search?q=%20")));
        assertNull(Util.getReferrerFromUri(Uri.parse("market://details?id=a")));
    }

    @Test
    public void streamToStringStopsAfterTheChunkThatPassesTheLimit() throws Exception {
        byte[] data = new byte[10000];
        java.util.Arrays.fill(data, (byte) 'a');
        // With a limit of 10 the whole first chunk, 4096 characters, is still returned before the
        // limit stops reading. A limit of -1 reads all 10000 bytes.
        assertEquals(4096, Util.streamToString(new ByteArrayInputStream(data), 10, "UTF-8").length());
        assertEquals(10000, Util.streamToString(new ByteArrayInputStream(data), -1, "UTF-8").length());
    }

    @Test
    public void gserviceStringFallsBackWhenUnsetOrEmpty() {
        // Both an unset key and an empty value fall back to the default d. Only a non-empty value
        // such as v is returned.
        assertEquals("d", Util.getGServiceString(RuntimeEnvironment.getApplication(), "k", "d"));
        TestUtil.putSetting("k", "");
        assertEquals("d", Util.getGServiceString(RuntimeEnvironment.getApplication(), "k", "d"));
        TestUtil.putSetting("k", "v");
        assertEquals("v", Util.getGServiceString(RuntimeEnvironment.getApplication(), "k", "d"));
    }

    @Test
    public void screenMetricsComeFromTheDisplay() {
        // Only positivity is checked, since the test does not fix the host display's size or
        // density.
        assertTrue(Util.getScreenWidth(RuntimeEnvironment.getApplication()) > 0);
        assertTrue(Util.getScreenHeight(RuntimeEnvironment.getApplication()) > 0);
        assertTrue(Util.getDisplayDensity(RuntimeEnvironment.getApplication()) > 0);
    }

    @Test
    public void creditCardFilterTakesDigitsAndSeparatorsAfterDigits() {
        Util.CreditCardNumberFilter filter = new Util.CreditCardNumberFilter();
        SpannableStringBuilder empty = new SpannableStringBuilder("");
        // filter returns "" to drop input and null to accept it as typed. A leading separator is
        // dropped and a single digit is accepted. The doubled separator in 1--2 shrinks to one,
        // the leading separator of -12 is stripped, and a space after the digits 41 is accepted.
        // getNumbers keeps only the digits.
        assertEquals("", filter.filter("-", 0, 1, empty, 0, 0));
        assertNull(filter.filter("4", 0, 1, empty, 0, 0));
        assertEquals("1-2", filter.filter("1--2", 0, 4, empty, 0, 0).toString());
        assertEquals("12", filter.filter("-12", 0, 3, empty, 0, 0).toString());
        assertNull(filter.filter(" ", 0, 1, new SpannableStringBuilder("41"), 2, 2));
        assertEquals("4111111111", Util.CreditCardNumberFilter.getNumbers("4111 1111-11"));
    }

    @Test
    public void logNamesItsCaller() {
        // The message logged under the tag vending must end with the caller as Class.method(),
        // then a colon and the text.
        Log.w("careful");
        ShadowLog.LogItem item = ShadowLog.getLogsForTag("vending").get(0);
        assertTrue(item.msg.endsWith(" VendingUtilTest.logNamesItsCaller(): careful"));
    }
}
