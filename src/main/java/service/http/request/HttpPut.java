/*
 * Sends a PUT request, with or without an entity, which AbstractHttp serializes before the
 * response is read.
 */
package service.http.request;

import java.io.IOException;

public class HttpPut extends AbstractHttp {
    public HttpPut(String url) throws IOException {
        super(url);
    }
    public HttpPut(String url, Object entity) throws IOException {
        super(url, entity);
    }

    @Override
    public String getMethod() {
        return "PUT";
    }
}
