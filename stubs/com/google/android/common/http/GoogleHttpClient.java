/*
 * Stand-in for the outside GoogleHttpClient class that the project imports. It hands on to Apache
 * httpclient 4.5: a client with the given user agent and a thread-safe connection pool built from
 * its params. A request whose scheme and host have a Gservices setting
 * "url_rewrite:<scheme>://<host>" goes to the scheme and host that the setting names instead; runs
 * point the store API at its stand-in server on this machine that way.
 */
package com.google.android.common.http;

import android.content.ContentResolver;
import android.content.Context;

import com.google.android.gsf.Gservices;

import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SchemeRegistryFactory;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

@SuppressWarnings("deprecation")
public class GoogleHttpClient extends DefaultHttpClient {
    private final ContentResolver mResolver;

    public GoogleHttpClient(Context context, String userAgent, boolean gzipCapable) {
        mResolver = context.getContentResolver();
        HttpProtocolParams.setUserAgent(getParams(), userAgent);
        if (gzipCapable) {
            addRequestInterceptor(new HttpRequestInterceptor() {
                public void process(HttpRequest request, HttpContext context) {
                    request.addHeader("Accept-Encoding", "gzip");
                }
            });
        }
    }

    @Override
    protected ClientConnectionManager createClientConnectionManager() {
        // Built on first use, so it takes the pool limits set on the params after construction.
        return new ThreadSafeClientConnManager(getParams(), SchemeRegistryFactory.createDefault());
    }

    @Override
    public CloseableHttpResponse execute(HttpUriRequest request, HttpContext context)
            throws IOException {
        URI uri = request.getURI();
        String origin = uri.getScheme() + "://" + uri.getRawAuthority();
        String rewritten = Gservices.getString(mResolver, "url_rewrite:" + origin);
        if (rewritten != null) {
            ((HttpRequestBase) request).setURI(
                    URI.create(rewritten + uri.toString().substring(origin.length())));
        }
        return super.execute(request, context);
    }
}
