/*
 * Builds and sends one HTTP request through HttpURLConnection; subclasses supply only the method
 * name. A caller constructs it with a URL and optional entity, chains addHeader and
 * setPathVariables, then invokes call(). call() opens the connection, copies every header, writes
 * any entity, and wraps status, headers and body stream in an HttpResult. getEntity(Class) runs
 * call() and decodes the JSON body in one step.
 */
package service.http.request;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import service.http.bean.Headers;
import service.http.bean.Params;
import service.http.bean.RequestData;
import service.http.response.HttpResult;

public abstract class AbstractHttp {

    private           Headers      requestHeaders;
    private           RequestData  requestData;
    /**
     * Shared by all instances to serialize non-Params entities to JSON.
     */
    private static    ObjectMapper mapper;

    static {
        mapper = new ObjectMapper();
    }


    //PUBLIC
    public AbstractHttp(String url) {
        requestHeaders = new Headers();
        requestData = new RequestData();

        requestData.setUrl(url);
    }

    public AbstractHttp(String url, Object entity) {
        this(url);
        requestData.setEntity(entity);
    }


    public AbstractHttp addHeader(String name, String value) {
        requestHeaders.addHeader(name, value);
        return this;
    }

    public HttpResult call() throws IOException {
        URL url = new URL(requestData.getUrl());
        HttpURLConnection cn = (HttpURLConnection) url.openConnection();
        cn.setRequestMethod(getMethod());

        // A header name may carry several values, and addRequestProperty keeps each one rather
        // than replacing earlier ones.
        requestHeaders.getHeaders().forEach((key, listHeaders) ->
                listHeaders.forEach(header ->
                        cn.addRequestProperty(key, header)));

        // The body has to be written before the steps below, because reading the headers or status
        // sends the request.
        if (requestData.getEntity() != null) {
            setEntity(cn, requestData.getEntity());
        }

        Headers resultHeaders = new Headers(cn.getHeaderFields());

        HttpResult httpResult = new HttpResult();
        httpResult.setStatus(cn.getResponseCode());
        // For an error status HttpURLConnection throws IOException here, so only successful
        // responses reach the returned result.
        httpResult.setInputStream(cn.getInputStream());
        httpResult.setHeaders(resultHeaders);
        return httpResult;
    }

    public <T> T getEntity(Class<T> cl) throws IOException {
        return call().getEntity(cl);
    }

    // Replaces each ":name" path segment with the next of the given values, in order
    public AbstractHttp setPathVariables(Object... uriValues) {
        AtomicInteger valueIndex = new AtomicInteger(0);
        String separator = "/";
        String newUrl = Arrays.stream(requestData.getUrl().split(separator))
                .map(part -> {
                    if (part.startsWith(":")) {
                        return uriValues[valueIndex.getAndIncrement()].toString();
                    }
                    return part;
                })
                .collect(Collectors.joining(separator));
        requestData.setUrl(newUrl);
        return this;
    }

    //PRIVATE
    private AbstractHttp setEntity(HttpURLConnection cn, Object obj) throws IOException {

        cn.setDoOutput(true);
        try (DataOutputStream os = new DataOutputStream(cn.getOutputStream())) {
            os.write(getBytesFromObject(obj));
            os.flush();
        }
        return this;
    }

    /**
     * Params are sent as their toString() text; anything else, such as a Map, becomes JSON.
     */
    private byte[] getBytesFromObject(Object obj) throws JsonProcessingException {
        if (obj instanceof Params) {
            return obj.toString().getBytes();
        } else {
            return mapper.writeValueAsString(obj).getBytes();
        }
    }

    //-----------ABSTRACT-----------------
    public abstract String getMethod();
}
