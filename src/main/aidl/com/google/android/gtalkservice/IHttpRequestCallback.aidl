package com.google.android.gtalkservice;

/** Gets the data of the response to an HTTP request sent over the push connection. */
oneway interface IHttpRequestCallback {
    void requestComplete(in byte[] data);
}
