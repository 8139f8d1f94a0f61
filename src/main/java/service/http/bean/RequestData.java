/*
 * Holds the target URL, optional body object and headers of one request; AbstractHttp rewrites the
 * URL for path variables and sends the entity only when non-null.
 */
package service.http.bean;

public class RequestData {
    private String url;
    private Object entity;
    private Headers headers;

    public String getUrl() {
        return url;
    }

    public Object getEntity() {
        return entity;
    }

    public Headers getHeaders() {
        return headers;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setEntity(Object entity) {
        this.entity = entity;
    }

    public void setHeaders(Headers headers) {
        this.headers = headers;
    }
}
