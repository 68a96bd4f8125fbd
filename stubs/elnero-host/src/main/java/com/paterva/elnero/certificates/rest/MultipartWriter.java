/*
 * Stand-in for the Elnero desktop host, which is not part of this project: a multipart/form-data upload of text, JSON and file parts.
 */
package com.paterva.elnero.certificates.rest;

import com.paterva.elnero.certificates.HttpAgent;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.function.LongConsumer;

public class MultipartWriter implements AutoCloseable {

    private final HttpAgent httpAgent;
    private final String boundary = "----elnero" + UUID.randomUUID();
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();
    private LongConsumer bytesWrittenCallback;

    public MultipartWriter(URL url) {
        httpAgent = new HttpAgent(url);
    }

    public HttpAgent getHttpAgent() {
        return httpAgent;
    }

    public void queueText(String name, String value) throws IOException {
        queuePart(name, null, "text/plain; charset=UTF-8", value.getBytes(StandardCharsets.UTF_8));
    }

    public void queueJson(String name, String json) throws IOException {
        queuePart(name, null, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    public void queueGraph(String name, String fileName, String json) throws IOException {
        queuePart(name, fileName, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    public void queueFile(String name, String fileName, Path file) throws IOException {
        queueFileContent(name, fileName, Files.readAllBytes(file));
    }

    public void queueFileContent(String name, String fileName, byte[] content) throws IOException {
        queuePart(name, fileName, "application/octet-stream", content);
    }

    private void queuePart(String name, String fileName, String contentType, byte[] content) throws IOException {
        String header = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\""
                + (fileName == null ? "" : "; filename=\"" + fileName + "\"")
                + "\r\nContent-Type: " + contentType + "\r\n\r\n";
        body.write(header.getBytes(StandardCharsets.UTF_8));
        body.write(content);
        body.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }

    public long getTotalBytesToWrite() {
        return body.size() + boundary.length() + 6;
    }

    public void setBytesWrittenCallback(LongConsumer callback) {
        bytesWrittenCallback = callback;
    }

    /**
     * POSTs a new graph, PUTs a new version of an existing one.
     */
    public HttpAgent send(boolean isNewGraph) throws IOException {
        body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        httpAgent.send(isNewGraph ? HttpAgent.HttpMethod.POST : HttpAgent.HttpMethod.PUT,
                "multipart/form-data; boundary=" + boundary, body.toByteArray(), bytesWrittenCallback);
        return httpAgent;
    }

    @Override
    public void close() {
    }
}
