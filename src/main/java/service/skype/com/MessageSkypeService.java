/*
 * Posts a text message to a configured endpoint, with url and enabled bound from properties under
 * skype.message. The recipient fills the url's ":"-prefixed path segment. The body goes out as
 * JSON, and the bearer token comes from TokenSkypeService's cache. When disabled, no HTTP call is
 * made and a fixed notice is returned instead.
 */
package service.skype.com;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Service;

import service.http.request.HttpPost;

@Service
@ConfigurationProperties("skype.message")
public class MessageSkypeService {

    @Autowired
    private TokenSkypeService tokenService;
    private String            url;
    private boolean           isEnabled;

    public String sendMessage(String who, String text) throws IOException {
        if (isEnabled) {
            // This is a Map rather than Params, so AbstractHttp serializes it as JSON like
            // {"type":"message","text":...}.
            Map<String, String> body = new HashMap<>();
            body.put("type", "message");
            body.put("text", text);
            // who fills the first ":" segment of url, and the response body is returned as plain
            // text.
            return new HttpPost(url, body)
                    .setPathVariables(who)
                    .addHeader("Authorization", "Bearer " + tokenService.getCachedToken())
                    .call()
                    .getResult();
        }
        return "messaging is disabled!";
    }

    public TokenSkypeService getTokenService() {
        return tokenService;
    }

    public void setTokenService(TokenSkypeService tokenService) {
        this.tokenService = tokenService;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }
}
