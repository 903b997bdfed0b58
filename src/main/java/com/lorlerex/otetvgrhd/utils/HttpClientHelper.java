/*
 * Runs blocking HTTP requests with HttpURLConnection for the app's server calls and image
 * downloads. Each public method opens a connection through openConnection, which applies the
 * shared timeouts, the static customUserAgent and the caller's headers, then reads the whole
 * response through readBody and disconnects in a finally block. readBody is the single place that
 * checks the status. formEncode builds POST bodies. customUserAgent is read each time a connection
 * opens, so setting it affects only requests opened after that.
 */
package com.lorlerex.otetvgrhd.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

/**
 * Plain HTTP calls over HttpURLConnection. A status outside 200-299 throws IOException.
 */
public class HttpClientHelper {

    /**
     * Sent as the User-Agent of every request once set.
     */
    public static String customUserAgent = null;

    /**
     * Used for both the connect and the read timeout, in milliseconds; a stall of this length
     * throws SocketTimeoutException, which is an IOException.
     */
    private static final int TIMEOUT = 30000;

    /**
     * Posts params form-encoded in UTF-8 and returns the response body. headers, when not null,
     * are added to the request.
     */
    public static String executeHttpPost(String url, List<NameValuePair> params, Map<String, String> headers)
            throws IOException {
        HttpURLConnection connection = openConnection(url, headers);
        try {
            // Encoded before any request is sent, so its exact byte length is known for the
            // fixed-length mode below.
            byte[] body = formEncode(params).getBytes("UTF-8");
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // The declared length must equal the bytes written; the body then streams out without
            // being buffered by the connection.
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream os = connection.getOutputStream();
            try {
                os.write(body);
            } finally {
                os.close();
            }
            // readBody throws on a non-2xx status before anything is read; the body is decoded as
            // UTF-8 whatever charset the response declares.
            return new String(readBody(connection), "UTF-8");
        } finally {
            // Runs on success and on every exception, including a failed write or a status error.
            connection.disconnect();
        }
    }

    /**
     * Returns the response body of a GET. headers, when not null, are added to the request.
     */
    public static String executeHttpGet(String url, Map<String, String> headers) throws IOException {
        HttpURLConnection connection = openConnection(url, headers);
        try {
            return new String(readBody(connection), "UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Writes the body of url to fileName in the app's files directory, where Cacher reads it.
     */
    public static void downloadImage(String url, Context context, String fileName) throws IOException {
        HttpURLConnection connection = openConnection(url, null);
        try {
            // The body is read fully into memory before the file is opened, so a failing status or
            // read throws before any file is created.
            byte[] body = readBody(connection);
            // FileOutputStream truncates an existing file of that name, so a repeated download
            // replaces it.
            OutputStream os = new FileOutputStream(new File(context.getFilesDir(), fileName));
            try {
                os.write(body);
            } finally {
                os.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Only configures the connection; nothing is sent until the output stream or the response code
     * is requested.
     */
    private static HttpURLConnection openConnection(String url, Map<String, String> headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        connection.setInstanceFollowRedirects(true);
        if (customUserAgent != null) {
            connection.setRequestProperty("User-Agent", customUserAgent);
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                // Set after the User-Agent, so a caller header named User-Agent replaces
                // customUserAgent for that request.
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        return connection;
    }

    private static byte[] readBody(HttpURLConnection connection) throws IOException {
        // For a GET this call is what sends the request, and for a POST it ends the upload and
        // waits for the reply.
        int status = connection.getResponseCode();
        // For example 404 or 304 both throw, with the status and URL in the message.
        if (status < 200 || status > 299) {
            throw new IOException("HTTP " + status + " for " + connection.getURL());
        }
        InputStream is = connection.getInputStream();
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = is.read(buffer)) != -1) {
                bos.write(buffer, 0, count);
            }
            return bos.toByteArray();
        } finally {
            is.close();
        }
    }

    /**
     * For example a=1, b="x y" gives "a=1&b=x+y". A null value sends the name alone.
     */
    private static String formEncode(List<NameValuePair> params) throws IOException {
        StringBuilder stringBuilder = new StringBuilder();
        // Null or empty params give an empty body.
        if (params != null) {
            for (NameValuePair param : params) {
                // Puts '&' before each pair except the first, as long as the text so far is not
                // empty.
                if (stringBuilder.length() > 0)
                    stringBuilder.append('&');
                stringBuilder.append(URLEncoder.encode(param.getName(), "UTF-8"));
                if (param.getValue() != null) {
                    stringBuilder.append('=');
                    stringBuilder.append(URLEncoder.encode(param.getValue(), "UTF-8"));
                }
            }
        }
        return stringBuilder.toString();
    }
}
