package service.http.bean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Header names, each with its list of values, of one request or response.
 */
public class Headers {

    private Map<String, List<String>> headers;


    //PUBLIC
    public Headers() {
        this(new HashMap<>());
    }

    public Headers(Map<String, List<String>> headers) {
        this.headers = headers;
    }

    // Adds one more value under that name
    public Headers addHeader(String name, String value) {
        headers.computeIfAbsent(name, key -> new ArrayList<>()).add(value);
        return this;
    }

    // First value of the header, its name matched ignoring case; null when there is none
    public String getHeader(String name) {
        return headers.entrySet().stream()
                .filter(entry -> name.equalsIgnoreCase(entry.getKey()))
                .map(entry -> entry.getValue().get(0))
                .findFirst()
                .orElse(null);
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }
}
