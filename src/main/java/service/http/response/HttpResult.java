/*
 * Carries a response's status, headers and unread body stream, and turns the body into either a
 * Jackson-decoded object or a raw string. getEntity and getResult both consume the same stream, so
 * only one body read works per result.
 */
package service.http.response;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import service.http.bean.Headers;

public class HttpResult {
    private int status;
    private InputStream inputStream;
    private Headers headers;
    private static ObjectMapper mapper;

    static {
        mapper = new ObjectMapper();
    }

    /**
     * Starts with an empty Headers so getHeader has an object to query even if setHeaders is never
     * called.
     */
    public HttpResult() {
        this.headers = new Headers();
    }


    //PUBLIC
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public <T> T getEntity(Class<T> cl) throws IOException {
        // Jackson reads the stream to its end, leaving nothing for a later getResult.
        return mapper.readValue(inputStream, cl);
    }

    public String getResult() throws IOException {
        // try-with-resources closes the reader, and with it the connection's body stream, once
        // reading ends.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(inputStream))) {
            StringBuffer response = new StringBuffer();
            int character;
            // Read character by character, so the body's line breaks are kept as they are.
            while ((character = in.read()) != -1) {
                response.append((char) character);
            }
            return response.toString();
        }
    }

    public String getHeader(String name) {
        return headers.getHeader(name);
    }

    public void setHeaders(Headers headers) {
        this.headers = headers;
    }
}
