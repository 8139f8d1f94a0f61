/*
 * Sends a DELETE request with no body; no constructor accepts an entity.
 */
package service.http.request;

import java.io.IOException;

public class HttpDelete extends AbstractHttp {

    public HttpDelete(String url) throws IOException {
        super(url);
    }

    @Override
    public String getMethod() {
        return "DELETE";
    }
}
