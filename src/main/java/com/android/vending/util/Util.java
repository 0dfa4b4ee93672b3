package com.android.vending.util;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.android.vending.VendingApplication;
import com.google.android.gsf.Gservices;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.util.Locale;

/**
 * General utils.
 *
 */
public class Util {
    /**
     * Built on the first call and shared by all later callers. Its symbols come from the default
     * locale at that moment, so 1234567 gives "1,234,567" in an English locale.
     */
    private static DecimalFormat sDecimalFormat;

    /**
     * Does not instantiate.
     */
    private Util() {
        // Empty.
    }

    /**
     * Surrounding whitespace is trimmed. A missing or blank id gives null, never "".
     */
    public static String getAssetIdFromInfoUri(Uri uri) {
        String id = uri.getQueryParameter("id");

        if (id != null) {
            id = id.trim();
            if (id.length() > 0) {
                return id;
            }
        }

        return null;
    }

    public static DecimalFormat getDecimalFormat() {
        if (sDecimalFormat == null) {
            sDecimalFormat = new DecimalFormat();
            sDecimalFormat.setGroupingSize(3);
            sDecimalFormat.setGroupingUsed(true);
        }

        return sDecimalFormat;
    }

    /**
     * @param context Context to use.
     * @return The display density in dpi.
     */
    public static int getDisplayDensity(Context context) {
        WindowManager w = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display d = w.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        d.getMetrics(metrics);
        return metrics.densityDpi;
    }

    /**
     * An empty value counts as unset and yields defaultValue.
     */
    public static String getGServiceString(Context context, String key, String defaultValue) {
        ContentResolver cr = context.getContentResolver();
        String value = Gservices.getString(cr, key);
        if (value != null && value.length() != 0) {
            return value;
        }
        return defaultValue;
    }

    /**
     * A missing or blank q gives null; otherwise the trimmed text.
     */
    public static String getQueryFromSearchUri(Uri data) {
        String query = data.getQueryParameter("q");

        if (query != null) {
            query = query.trim();
            if (query.length() > 0) {
                return query;
            }
        }

        return null;
    }

    /**
     * A missing or blank referrer gives null; otherwise the trimmed text.
     */
    public static String getReferrerFromUri(Uri data) {
        String referrer = data.getQueryParameter("referrer");

        if (referrer != null) {
            referrer = referrer.trim();
            if (referrer.length() > 0) {
                return referrer;
            }
        }

        return null;
    }

    /**
     * @param context Context to use.
     * @return The screen height in pixels.
     */
    public static int getScreenHeight(Context context) {
        WindowManager w = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display d = w.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        d.getMetrics(metrics);
        return metrics.heightPixels;
    }

    /**
     * @param context Context to use.
     * @return The screen width in pixels.
     */
    public static int getScreenWidth(Context context) {
        WindowManager w = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display d = w.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        d.getMetrics(metrics);
        return metrics.widthPixels;
    }

    public static String getSearchQueryForPublisher(String name) {
        return "pub:" + name;
    }

    /**
     * Returns the offset (from the top) in pixels of the provided child in the given view.
     * NOTE: you must supply a reusable Rect to avoid uneccessary object allocation.
     */
    public static int getViewOffsetToChild(ViewGroup parentView, View child, Rect frame) {
        // The rect is reset to zero size at the origin first. Any old contents of the reused rect
        // would otherwise shift the offset.
        frame.setEmpty();
        parentView.offsetDescendantRectToMyCoords(child, frame);
        return frame.top;
    }

    public static View inflateView(int resource, Context context) {
        return inflateView(resource, context, null);
    }

    /**
     * With attachToRoot false, the parent only supplies layout params; the caller must add the
     * view itself.
     */
    public static View inflateView(int resource, Context context, ViewGroup parent) {
        LayoutInflater inflater =
            (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(resource, parent, false);
    }

    /**
     * null, "" and whitespace-only strings all count as empty.
     */
    public static boolean isEmptyOrSpaces(String string){
        return (string == null) || (string.trim().length() == 0);
    }

    /**
     * True once position is within 3 of the loaded count and more items remain. With adapterCount
     * 20, position 17 gives true and 16 gives false. Never true when nothing is loaded.
     */
    public static boolean needLoadMore(long adapterCount, long position, long total) {
        return (adapterCount > 0)
            && (position + 3 >= adapterCount)
            && (position < total);
    }

    /**
     * Every occurrence is replaced, and both parts are lowercased, so en_US gives "en" and "us".
     * The locale is read only when a placeholder is present.
     */
    public static String replaceLanguageAndRegion(String url) {
        if (url.contains("%lang%") || url.contains("%region%")) {
            Locale locale =
                VendingApplication.getVendingApplication().getApiClientContext().getUserLocale();
            url = url.replace("%lang%", locale.getLanguage().toLowerCase());
            url = url.replace("%region%", locale.getCountry().toLowerCase());
        }

        return url;
    }

    /**
     * Only the country is lowercased, so en_US gives "en_us".
     */
    public static String replaceLocale(String url) {
        if (url.contains("%locale%")) {
            Locale locale =
                VendingApplication.getVendingApplication().getApiClientContext().getUserLocale();
            url = url.replace("%locale%",
                locale.getLanguage() + "_" + locale.getCountry().toLowerCase());
        }

        return url;
    }

    /**
     * Converts an InputStream into a String.
     *
     * @param inputStream An InputStream to be converted into a String.
     * @param limit Stop reading after this number of chars, regardless of the EOF-ness of stream;
     *              -1 for no limit.
     * @param charsetName The charset to use to decode input stream bytes.
     * @return A String containing the decoded stream contents.
     * @throws IOException from Readers.
     */
    public static String streamToString(InputStream inputStream, int limit, String charsetName)
            throws IOException {
        // An unknown charsetName throws UnsupportedEncodingException. The reader is never closed,
        // so closing the stream is up to the caller.
        Reader reader = new InputStreamReader(inputStream, charsetName);
        char[] chars = new char[4096];

        StringWriter stringWriter = new StringWriter();

        int totalCount = 0;
        int thisCount = 0;

        // The first pass writes nothing, and each pass writes the chunk read on the pass before.
        // The limit is checked only after a whole chunk, so output can pass it by up to 4095
        // chars. A limit of 0 returns "" but still consumes one chunk.
        do {
            stringWriter.write(new String(chars, 0, thisCount));
            totalCount += thisCount;
            thisCount = reader.read(chars, 0, chars.length);
        } while ((limit == -1 || totalCount < limit) && thisCount != -1);

        return stringWriter.toString();
    }

    /**
     * Input filter for credit card numbers: allows digits, and a space or dash only right
     * after a digit.
     *
     */
    public static class CreditCardNumberFilter implements InputFilter {
        /**
         * Keeps only ASCII digits, so "4111 1111-11" gives "4111111111".
         */
        public static String getNumbers(CharSequence source) {
            StringBuilder result = new StringBuilder();

            for (int i = 0, max = source.length(); i < max; i++) {
                char c = source.charAt(i);

                if (isNumber(c)) {
                    result.append(c);
                }
            }

            return result.toString();
        }

        private static boolean isAllowed(char currentChar, char previousChar) {
            return isNumber(currentChar) || isSeparator(currentChar) && isNumber(previousChar);
        }

        private static boolean isNumber(char currentChar) {
            return currentChar >= '0' && currentChar <= '9';
        }

        private static boolean isSeparator(char currentChar) {
            return currentChar == ' ' || currentChar == '-';
        }

        @Override
        public CharSequence filter(CharSequence source, int sourceStart, int sourceEnd,
                Spanned dest, int destStart, int destEnd) {
            // Char 0 stands for the start of the field, so a separator cannot come first.
            char previousChar = 0;

            if (destStart > 0) {
                previousChar = dest.charAt(destStart - 1);
            }

            int sourceLength = sourceEnd - sourceStart;

            // A single char is taken or dropped whole. Returning null keeps the source, and ""
            // rejects it.
            if (sourceLength == 1) {
                char newChar = source.charAt(sourceStart);
                boolean allowed = isAllowed(newChar, previousChar);
                return allowed ? null : "";
            }

            if (sourceLength == 0) {
                return null;
            }

            // Need to remove chars one by one...
            char[] filteredChars = new char[sourceEnd - sourceStart];
            int count = 0;
            boolean modified = false;
            // Each kept char becomes the previous one for the next, so "1--2" keeps "1-2" and
            // "-12" at the start keeps "12".
            for (int i = sourceStart, end = sourceEnd; i < end; i++) {
                char currentChar = source.charAt(i);

                if (isAllowed(currentChar, previousChar)) {
                    filteredChars[count++] = currentChar;
                    previousChar = currentChar;
                } else {
                    modified = true;
                }
            }

            // If modified, return the new string.
            return modified ? new String(filteredChars, 0, count) : null;
        }
    }
}
