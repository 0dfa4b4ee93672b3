/*
 * Stand-in for the store API server, which can't be had: an HTTP server on 127.0.0.1 that reads
 * the POSTed request proto (form fields version and request) and answers each request group with a
 * gzipped response proto. It answers every licence check "not licensed", with an etag, so a
 * request that sends that etag back gets NOT_MODIFIED. The status code, backend result, max ages
 * and a prefetched bundle can be set for the next replies.
 */
package standin;

import com.android.vending.model.ApiDefsMessageTypes;
import com.android.vending.model.CheckLicenseResponse;
import com.android.vending.model.ResponsePropertiesProto;
import com.google.common.io.protocol.ProtoBuf;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class StoreApiServer implements HttpHandler {
    private final HttpServer mServer;
    private volatile int mStatusCode = 200;
    private volatile int mResult = ResponsePropertiesProto.RESULT_OK;
    private volatile int mMaxAge = 0;
    private volatile int mMaxAgeConsumable = 0;
    private volatile String mPrefetchPackage;
    /** What each POST carried: its path, Cookie header, form fields and request proto. */
    public final List<Request> requests = new ArrayList<Request>();

    public static class Request {
        public String path;
        public String cookies;
        public List<NameValuePair> form;
        public ProtoBuf proto;
    }

    public StoreApiServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this);
        mServer.start();
    }

    /** The scheme and host to rewrite the store API URLs to. */
    public String getOrigin() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    public void setStatusCode(int statusCode) {
        mStatusCode = statusCode;
    }

    public void setResult(int result) {
        mResult = result;
    }

    public void setMaxAge(int maxAge, int maxAgeConsumable) {
        mMaxAge = maxAge;
        mMaxAgeConsumable = maxAgeConsumable;
    }

    /** Each reply then carries a prefetched licence answer for this package, version 1. */
    public void setPrefetchPackage(String packageName) {
        mPrefetchPackage = packageName;
    }

    public synchronized int getRequestCount() {
        return requests.size();
    }

    public void handle(HttpExchange exchange) throws IOException {
        Request request = new Request();
        request.path = exchange.getRequestURI().toString();
        request.cookies = exchange.getRequestHeaders().getFirst("Cookie");
        request.form = URLEncodedUtils.parse(
                new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8),
                StandardCharsets.UTF_8);
        for (NameValuePair pair : request.form) {
            if (pair.getName().equals("request")) {
                request.proto = new ProtoBuf(ApiDefsMessageTypes.REQUEST_PROTO)
                        .parse(Base64.getUrlDecoder().decode(pair.getValue()));
            }
        }
        synchronized (this) {
            requests.add(request);
        }
        if (mStatusCode != 200) {
            exchange.sendResponseHeaders(mStatusCode, -1);
            exchange.close();
            return;
        }
        ProtoBuf response = new ProtoBuf(ApiDefsMessageTypes.RESPONSE_PROTO);
        for (int i = 0; i < request.proto.getCount(2); i++) {
            response.addProtoBuf(1, answer(request.proto.getProtoBuf(2, i), mPrefetchPackage));
        }
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = new GZIPOutputStream(exchange.getResponseBody())) {
            out.write(response.toByteArray());
        }
    }

    private ProtoBuf answer(ProtoBuf requestGroup, String prefetchPackage) {
        ProtoBuf license = requestGroup.getProtoBuf(2);
        String etag = "\"" + license.getString(1) + ":" + license.getInt(2) + "\"";
        ProtoBuf properties = new ProtoBuf(ApiDefsMessageTypes.RESPONSE_PROPERTIES_PROTO);
        properties.setInt(ResponsePropertiesProto.MAX_AGE, mMaxAge);
        properties.setInt(ResponsePropertiesProto.MAX_AGE_CONSUMABLE, mMaxAgeConsumable);
        properties.setString(ResponsePropertiesProto.ETAG, etag);
        ProtoBuf responseGroup = new ProtoBuf(ApiDefsMessageTypes.RESPONSE_GROUP_PROTO);
        responseGroup.setProtoBuf(1, properties);
        ProtoBuf specific = requestGroup.getProtoBuf(1);
        if (specific != null && etag.equals(specific.getString(1))) {
            properties.setInt(ResponsePropertiesProto.RESULT,
                    ResponsePropertiesProto.RESULT_NOT_MODIFIED);
            return responseGroup;
        }
        properties.setInt(ResponsePropertiesProto.RESULT, mResult);
        ProtoBuf answer = new ProtoBuf(ApiDefsMessageTypes.CHECK_LICENSE_RESPONSE_PROTO);
        answer.setInt(1, CheckLicenseResponse.NOT_LICENSED);
        responseGroup.setProtoBuf(2, answer);
        if (prefetchPackage != null) {
            ProtoBuf prefetchLicense = new ProtoBuf(ApiDefsMessageTypes.CHECK_LICENSE_REQUEST_PROTO);
            prefetchLicense.setString(1, prefetchPackage);
            prefetchLicense.setInt(2, 1);
            ProtoBuf prefetchRequest = new ProtoBuf(ApiDefsMessageTypes.REQUEST_GROUP_PROTO);
            prefetchRequest.setProtoBuf(2, prefetchLicense);
            ProtoBuf bundle = new ProtoBuf(ApiDefsMessageTypes.PREFETCHED_BUNDLE_PROTO);
            bundle.setProtoBuf(1, prefetchRequest);
            bundle.setProtoBuf(2, answer(prefetchRequest, null));
            responseGroup.addProtoBuf(3, bundle);
        }
        return responseGroup;
    }
}
