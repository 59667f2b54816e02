/*
 * Builds HttpClient GET and POST requests, runs them through the subclass's executeHttpRequest and
 * turns the reply into text or a parsed NornevikType. Both doHttpRequest forms go through
 * checkedEntity, so only a 200 reply with a body reaches the caller. Every other reply becomes an
 * exception after its body is drained. Bodies are encoded and read as UTF-8.
 */
package com.nornevik.lib.http;

import com.nornevik.lib.entity.NornevikType;
import com.nornevik.lib.exception.NornevikCredentialsException;
import com.nornevik.lib.exception.NornevikException;
import com.nornevik.lib.exception.NornevikParseException;
import com.nornevik.lib.parsers.AbstractParser;
import com.nornevik.lib.parsers.Parser;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;

/**
 * Every request of the engine goes through here. The system property nornevik.server (e.g. http://127.0.0.1:8089),
 * when set, sends each request to that address with the same path and query; unset, the given URLs stay.
 */
public abstract class NornevikHttp {
    public static final String SERVER_PROPERTY = "nornevik.server";
    private static final String CHARSET = "UTF-8";

    /**
     * The one transport hook; subclasses decide how a request is actually sent.
     */
    public abstract HttpResponse executeHttpRequest(HttpRequestBase httpRequest) throws IOException;

    /** The URL a request is really sent to, after the server setting. */
    protected static URI target(URI uri) {
        // A relative URI, or an unset or empty property, leaves the URI unchanged. Otherwise the
        // property's trailing slashes are cut and the URI's raw path and query are appended, so a
        // server value ending in "/" with path "/v1/list" and query "p=2" gives the server
        // followed by "/v1/list?p=2".
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.length() == 0 || uri.getHost() == null) {
            return uri;
        }
        // Raw forms keep the percent-encoding intact. An empty path becomes "/" so that the server
        // and the query are not run together. The fragment and user info are not carried over.
        String path = uri.getRawPath() == null || uri.getRawPath().length() == 0 ? "/" : uri.getRawPath();
        String query = uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery();
        return URI.create(server.replaceAll("/+$", "") + path + query);
    }

    public HttpPost createHttpPost(String url) {
        return new HttpPost(url);
    }

    public HttpPost createHttpPost(String url, String data) {
        HttpPost post = new HttpPost(url);
        post.setEntity(new StringEntity(data, CHARSET));
        return post;
    }

    public HttpPost createHttpPost(String url, NameValuePair... nameValuePairs) {
        return createHttpPost(url, Arrays.asList(nameValuePairs));
    }

    public HttpPost createHttpPost(String url, List<NameValuePair> nameValuePairs) {
        HttpPost post = new HttpPost(url);
        try {
            // UTF-8 is always supported, so the checked exception is rethrown unchecked rather
            // than declared.
            post.setEntity(new UrlEncodedFormEntity(nameValuePairs, CHARSET));
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return post;
    }

    public HttpGet createHttpGet(String url) {
        return new HttpGet(url);
    }

    /** Sends the bytes gzip-compressed as the request body. */
    public void compressedEntity(byte[] data, HttpPost httpPost) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        gzip.write(data);
        // Closing before toByteArray flushes the remaining compressed data and writes the gzip
        // trailer. Reading the buffer first would send a truncated stream.
        gzip.close();
        ByteArrayEntity entity = new ByteArrayEntity(out.toByteArray());
        // Sets the Content-Encoding header so that the server inflates the body.
        entity.setContentEncoding("gzip");
        httpPost.setEntity(entity);
    }

    public String doHttpPost(String url) throws NornevikCredentialsException, NornevikException, IOException {
        return doHttpRequest(createHttpPost(url));
    }

    public String doHttpPost(String url, String data) throws NornevikCredentialsException, NornevikException, IOException {
        return doHttpRequest(createHttpPost(url, data));
    }

    public String doHttpGet(String url) throws NornevikCredentialsException, NornevikException, IOException {
        return doHttpRequest(createHttpGet(url));
    }

    public String doHttpRequest(HttpRequestBase httpRequest) throws NornevikCredentialsException, NornevikException, IOException {
        HttpEntity entity = checkedEntity(httpRequest);
        // UTF-8 applies only when the reply does not name its own charset.
        return EntityUtils.toString(entity, CHARSET);
    }

    public NornevikType doHttpRequest(HttpRequestBase httpRequest, Parser<? extends NornevikType> parser)
            throws NornevikCredentialsException, NornevikParseException, NornevikException, IOException {
        HttpEntity entity = checkedEntity(httpRequest);
        InputStream in = entity.getContent();
        // The stream is closed in finally, so it is released even when parsing throws.
        try {
            return parser.parse(AbstractParser.createJsonArray(in));
        } finally {
            in.close();
        }
    }

    private HttpEntity checkedEntity(HttpRequestBase httpRequest) throws NornevikException, IOException {
        HttpResponse response = executeHttpRequest(httpRequest);
        int status = response.getStatusLine().getStatusCode();
        HttpEntity entity = response.getEntity();
        // A 200 reply with no body still fails below, as a NornevikException.
        if (status == HttpStatus.SC_OK && entity != null) {
            return entity;
        }
        if (entity != null) {
            // Draining the body releases the connection back to the client for reuse.
            EntityUtils.consume(entity);
        }
        // Only 401 and 403 become credentials failures. Every other status, including other 2xx
        // codes, becomes a NornevikException carrying the status line.
        if (status == HttpStatus.SC_UNAUTHORIZED || status == HttpStatus.SC_FORBIDDEN) {
            throw new NornevikCredentialsException(response.getStatusLine().toString());
        }
        throw new NornevikException("HTTP " + response.getStatusLine());
    }
}
