/*
 * Exposes the push connection's host, port, heartbeat and reconnect settings. Each getter reads
 * Gservices fresh and falls back to a built-in default when the setting is absent. Numbers are
 * stored as decimal strings. Getters that return int narrow the parsed long.
 */
package com.google.android.gsf.gtalkservice;

import android.content.ContentResolver;

import com.google.android.gsf.Gservices;

/**
 * The push connection's settings, read from Gservices on each call so that a pushed change takes
 * effect at its next use. Times are in milliseconds.
 */
public class Account {
    private final ContentResolver mResolver;

    public Account(ContentResolver resolver) {
        mResolver = resolver;
    }

    private long getLong(String key, long defaultValue) {
        String value = Gservices.getString(mResolver, key);
        // A value that is not a decimal long makes Long.parseLong throw a NumberFormatException,
        // which is passed to the caller.
        return value != null ? Long.parseLong(value) : defaultValue;
    }

    public String getHostname() {
        return Gservices.getString(mResolver, "gtalk_hostname", "mtalk.google.com");
    }

    public int getPort() {
        // The int getters keep only the low 32 bits of the parsed long, so a stored value beyond
        // int range wraps.
        return (int) getLong("gtalk_port", 5228);
    }

    public long getDefaultHeartbeatInterval() {
        // The default is 28 minutes, which is 1,680,000 ms.
        return getLong("gtalk_heartbeat_interval_ms", 28 * 60 * 1000);
    }

    public int getWifiHeartbeatInterval() {
        // The default is 15 minutes, which is 900,000 ms.
        return (int) getLong("gtalk_wifi_heartbeat_interval_ms", 15 * 60 * 1000);
    }

    public int getHeartbeatAckTimeout() {
        return (int) getLong("gtalk_heartbeat_ack_timeout_ms", 60 * 1000);
    }

    /** A mobile outage longer than this starts the backoff from the long delay. */
    public long getShortNetworkDowntime() {
        return getLong("gtalk_short_network_downtime_ms", 60 * 1000);
    }

    public long getMinReconnectDelayShort() {
        return getLong("gtalk_min_reconnect_delay_short_ms", 5 * 1000);
    }

    public int getReconnectVariantShort() {
        return (int) getLong("gtalk_reconnect_variant_short_ms", 10 * 1000);
    }

    public long getMinReconnectDelayLong() {
        return getLong("gtalk_min_reconnect_delay_long_ms", 60 * 1000);
    }

    public int getReconnectVariantLong() {
        return (int) getLong("gtalk_reconnect_variant_long_ms", 60 * 1000);
    }

    public long getMaxReconnectDelay() {
        // The default cap is one hour, which is 3,600,000 ms.
        return getLong("gtalk_max_reconnect_delay_ms", 60 * 60 * 1000);
    }

    public double getReconnectBackoffRateMultiplier() {
        // The default is kept as the string 2.0 and parsed like a stored value, so a non-numeric
        // setting throws a NumberFormatException.
        return Double.parseDouble(Gservices.getString(mResolver,
                "gtalk_reconnect_backoff_multiplier", "2.0"));
    }
}
