/*
 * Sends the engine's HTTP requests through one Apache DefaultHttpClient handed in by the caller;
 * createHttpClient can build such a client with pooled connections and 30-second timeouts. Before
 * each request is sent, its URI is passed through the inherited target method.
 */
package com.nornevik.lib.http;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import java.io.IOException;

/** NornevikHttp on one shared Apache HttpClient. */
public class NornevikHttpWithBasicAuth extends NornevikHttp {
    /**
     * Thirty seconds in milliseconds, used as both the connect timeout and the socket read
     * timeout.
     */
    private static final int TIMEOUT = 30 * 1000;
    private final DefaultHttpClient mHttpClient;

    public NornevikHttpWithBasicAuth(DefaultHttpClient httpClient) {
        mHttpClient = httpClient;
    }

    public static DefaultHttpClient createHttpClient() {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, TIMEOUT);
        PoolingClientConnectionManager manager = new PoolingClientConnectionManager();
        // Up to 8 connections to any one route and 400 across all routes.
        manager.setDefaultMaxPerRoute(8);
        manager.setMaxTotal(400);
        return new DefaultHttpClient(manager, params);
    }

    @Override
    public HttpResponse executeHttpRequest(HttpRequestBase httpRequest) throws IOException {
        // setURI changes the caller's request object itself, so after this call the request holds
        // the rewritten URI.
        httpRequest.setURI(target(httpRequest.getURI()));
        // The caller must consume or close the response entity, because its pooled connection
        // stays leased until then.
        return mHttpClient.execute(httpRequest);
    }
}
