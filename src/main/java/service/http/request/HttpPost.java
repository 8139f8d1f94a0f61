/*
 * Sends a POST request, optionally with an entity that AbstractHttp writes as Params text or JSON.
 */
package service.http.request;

import java.io.IOException;

public class HttpPost extends AbstractHttp {


    public HttpPost(String url) throws IOException {
        super(url);
    }

    public HttpPost(String url, Object entity) throws IOException {
        super(url, entity);
    }


    @Override
    public String getMethod() {
        return "POST";
    }
}
