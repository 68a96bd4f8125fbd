/*
 * Stand-in for the Elnero desktop host, which is not part of this project: HTTP requests with a bearer token over HttpURLConnection.
 */
package com.paterva.elnero.certificates;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.LongConsumer;

public class HttpAgent {

    public enum HttpMethod {
        GET, PUT, DELETE, POST
    }

    private static final int CHUNK = 8192;

    private final URL url;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private int connectTimeout;
    private int readTimeout;
    private int responseCode = -1;
    private byte[] content = new byte[0];
    private String error;

    public HttpAgent(URL url) {
        this.url = url;
    }

    public void setAccessToken(String accessToken) {
        setRequestHeader("Authorization", "Bearer " + accessToken);
    }

    public void setConnectTimeout(int millis) {
        connectTimeout = millis;
    }

    public void setReadTimeout(int millis) {
        readTimeout = millis;
    }

    public void setAcceptContentType(String contentType) {
        setRequestHeader("Accept", contentType);
    }

    public void setRequestHeader(String name, String value) {
        headers.put(name, value);
    }

    public void doGet() throws IOException {
        send(HttpMethod.GET, null, null, null);
    }

    public void doPut() throws IOException {
        send(HttpMethod.PUT, null, null, null);
    }

    public void doDelete() throws IOException {
        send(HttpMethod.DELETE, null, null, null);
    }

    public void doPost(String contentType, String body) throws IOException {
        send(HttpMethod.POST, contentType, body.getBytes(StandardCharsets.UTF_8), null);
    }

    /**
     * Sends the request and keeps the answer. A non-2xx answer throws an IOException whose cause
     * says "Unexpected HTTP response: &lt;status&gt;"; the status, content and error stay readable.
     */
    public void send(HttpMethod method, String contentType, byte[] body, LongConsumer bytesWritten) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method.name());
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        headers.forEach(connection::setRequestProperty);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) {
                for (int offset = 0; offset < body.length; offset += CHUNK) {
                    out.write(body, offset, Math.min(CHUNK, body.length - offset));
                    if (bytesWritten != null) {
                        bytesWritten.accept(Math.min(offset + CHUNK, body.length));
                    }
                }
            }
        }
        responseCode = connection.getResponseCode();
        error = null;
        content = new byte[0];
        if (responseCode >= 200 && responseCode < 300) {
            try (InputStream in = connection.getInputStream()) {
                content = in.readAllBytes();
            }
            return;
        }
        try (InputStream in = connection.getErrorStream()) {
            error = in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        throw new IOException(method + " " + url + " failed. Error code: " + responseCode,
                new IOException("Unexpected HTTP response: " + responseCode));
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getContentAsString() throws IOException {
        return new String(content, StandardCharsets.UTF_8);
    }

    public InputStream getInputStream() {
        return new ByteArrayInputStream(content);
    }

    public String getErrorAsString() {
        return error;
    }
}
