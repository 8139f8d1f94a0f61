package service.http.bean;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Form parameters of a request body.
 */
public class Params {

    private Map<String, Object> params;


    //PUBLIC
    public Params(Map<String, Object> params) {
        this.params = params;
    }

    // The form body key=value&key2=value2, keys and values URL-encoded as UTF-8
    @Override
    public String toString() {
        return params.entrySet().stream()
                .map(entry -> encode(entry.getKey()) + "=" + encode(String.valueOf(entry.getValue())))
                .collect(Collectors.joining("&"));
    }

    //PRIVATE
    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }
}
