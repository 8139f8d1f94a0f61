package service.skype.com;

import com.auth0.jwt.JWT;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Service;

import service.http.bean.Params;
import service.http.request.HttpPost;

@Service
@ConfigurationProperties("skype.token")
class TokenSkypeService {

    private String              token;

    private Map<String, Object> credentials;
    private String              tokenUrl;


    /**
     * Fetches a token on first use and keeps it. When its exp claim has passed, a newly fetched
     * token is kept and returned. A token without exp does not expire.
     */
    String getCachedToken() throws IOException {
        if (token == null) {
            token = getToken();
        }
        Date expDate = JWT.decode(token).getClaim("exp").asDate();
        if (expDate != null && expDate.before(new Date())) {
            token = getToken();
        }
        return token;
    }

    public String getToken() throws IOException {
        // Credentials go as a Params body. The JSON response must contain access_token, otherwise
        // get returns null.
        return new HttpPost(tokenUrl, new Params(credentials)).getEntity(JsonNode.class).get("access_token").asText();
    }

    public Map<String, Object> getCredentials() {
        return credentials;
    }

    public void setCredentials(Map<String, Object> credentials) {
        this.credentials = credentials;
    }

    public String getTokenUrl() {
        return tokenUrl;
    }

    public void setTokenUrl(String tokenUrl) {
        this.tokenUrl = tokenUrl;
    }
}
