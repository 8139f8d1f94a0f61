/*
 * Sends a GET request; only the URL constructor exists, so it sends no body.
 */
package service.http.request;

import java.io.IOException;

public class HttpGet extends AbstractHttp {
    public HttpGet(String url) throws IOException {
        super(url);
    }

    @Override
    public String getMethod() {
        return "GET";
    }
}
