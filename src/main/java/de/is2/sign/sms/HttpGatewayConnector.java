/*
 * Sends one SMS message through the HTTP gateway described by a Gateway and returns the response
 * body as a String entity. send expands the gateway's URL template with five parameters (account
 * id, password, sender, recipient, body) into a URI. For GET it requests that URI directly. For
 * POST it also fills the parameter template into a body, URL-encoding the values first when
 * postEncode is set, and posts it with the gateway's content type. Any other HTTP method is
 * rejected with UnsupportedOperationException before a request is made, and all requests go
 * through the RestTemplate injected under the name smsRestTemplate.
 */
package de.is2.sign.sms;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

@Component
public class HttpGatewayConnector {

    /**
     * Placeholders in the POST parameter template are a parameter name wrapped in these
     * delimiters, for example {dest}.
     */
    public static final String DELIM_LEFT = "{";
    public static final String DELIM_RIGHT = "}";

    /**
     * These five names serve both as the keys built in createRequestParams and as the placeholder
     * names in both templates, so configured templates must use exactly these names.
     */
    public static final String PARAM_NAME_ACCOUNT_ID = "id";
    public static final String PARAM_NAME_ACCOUNT_PW = "pw";
    public static final String PARAM_NAME_MESSAGE_RECIPIENT = "dest";
    public static final String PARAM_NAME_MESSAGE_SENDER = "sender";
    public static final String PARAM_NAME_MESSAGE_BODY = "body";

    @Autowired
    @Qualifier("smsRestTemplate")
    private RestTemplate restTemplate;

    //-------------------------------------------------------------------------------------
    public ResponseEntity<String> send(Gateway gateway, Message message) throws RestClientException, UnsupportedEncodingException {
        // The URI is built before the method is checked, so a POST also has its URL template
        // expanded, and a template error surfaces here even for an unsupported method.
        URI expandedUri = buildUri(gateway, message);
        HttpMethod httpMethod = gateway.getHttpMethod();
        // A null HTTP method in the gateway throws NullPointerException here.
        if (httpMethod.equals(HttpMethod.GET)) {
            return doGet(expandedUri);
        } else if (httpMethod.equals(HttpMethod.POST)) {
            HttpEntity<String> body = buildPostBody(gateway, message);
            return doPost(expandedUri, body);
        } else {
            throw new UnsupportedOperationException("HTTP Method for sending SMS message via gateway not supported: " + httpMethod);
        }
    }

    //-------------------------------------------------------------------------------------
    protected ResponseEntity<String> doGet(URI expandedUri) {
        // the URI must already have its parameters expanded at this stage
        return getRestTemplate().exchange(expandedUri, HttpMethod.GET, null, String.class);
    }

    //-------------------------------------------------------------------------------------
    protected ResponseEntity<String> doPost(URI expandedUri, Object requestBody) {
        // Because the request object is an HttpEntity, RestTemplate sends its body together with
        // the Content-Type header set in buildHttpEntity.
        return getRestTemplate().postForEntity(expandedUri, requestBody, String.class);
    }

    //-------------------------------------------------------------------------------------
    protected URI buildUri(Gateway gateway, Message message) throws UnsupportedEncodingException {
        // Each call builds a fresh parameter map, so for POST the parameters are assembled twice,
        // once for the URI and once for the body.
        Map<String, String> requestParams = createRequestParams(gateway, message);
        return expandUriWithEncoding(gateway.getUrlTemplate(), requestParams, gateway.getEncoding());
    }

    //-------------------------------------------------------------------------------------
    protected HttpEntity<String> buildPostBody(Gateway gateway, Message message) throws UnsupportedEncodingException {
        Map<String, String> requestParams = createRequestParams(gateway, message);
        String body;
        // postEncode is a Boolean unboxed here, so leaving it unset throws NullPointerException.
        if (gateway.getPostEncode()) {
            //expand parameter String, encode values
            body = expandBodyWithEncoding(gateway.getParameterTemplate(), requestParams, gateway.getEncoding());
        } else {
            //expand parameter String as-is
            body = expandBodyParameters(gateway.getParameterTemplate(), requestParams);
        }
        return buildHttpEntity(body, gateway, message);
    }

    //-------------------------------------------------------------------------------------
    protected HttpEntity<String> buildHttpEntity(String body, Gateway gateway, Message message) {
        HttpHeaders headers = new HttpHeaders();
        // Only the Content-Type header is set, taken from the gateway configuration.
        headers.setContentType(gateway.getContentType());
        return new HttpEntity<>(body, headers);
    }

    //-------------------------------------------------------------------------------------
    protected URI expandUriWithEncoding(String uriTemplate, Map<String, String> params, String encoding) throws UnsupportedEncodingException {
        // Placeholders such as {dest} in the URL template are resolved by name from the map; a
        // placeholder with no matching key makes expand throw IllegalArgumentException.
        UriComponents baseUriComponents = UriComponentsBuilder.fromUriString(uriTemplate).build(); //Builds an instance of UriComponents from the given URI template
        UriComponents expandedUriComponents = baseUriComponents.expand(params); //Expand the URI variables with the specified values
        // Encoding after expansion percent-encodes the substituted values per URI component in the
        // given charset, so a body "Hi there" placed in the query becomes "Hi%20there".
        UriComponents expandedAndEncodedUriComponents = expandedUriComponents.encode(encoding);
        return expandedAndEncodedUriComponents.toUri(); //Convert this UriComponents to an URI
    }

    //-------------------------------------------------------------------------------------
    protected String expandBodyWithEncoding(String bodyTemplate, Map<String, String> params, String encoding) throws UnsupportedEncodingException {
        Map<String, String> encodedParams = encodeBodyParameters(params, encoding);
        return expandBodyParameters(bodyTemplate, encodedParams);
    }

    //-------------------------------------------------------------------------------------
    protected Map<String, String> encodeBodyParameters(Map<String, String> params, String encoding) throws UnsupportedEncodingException {
        Map<String, String> encodedParams = new HashMap<>();
        for (Map.Entry<String, String> param : params.entrySet()) {
            // URLEncoder applies form encoding, so spaces become '+' and "a&b c" becomes
            // "a%26b+c"; a null value, such as an unset sender, throws NullPointerException.
            String encodedValue = URLEncoder.encode(param.getValue(), encoding);
            encodedParams.put(param.getKey(), encodedValue);
        }
        return encodedParams;
    }

    //-------------------------------------------------------------------------------------
    protected String expandBodyParameters(String template, Map<String, String> params) throws UnsupportedEncodingException {
        // Only the five fixed names are replaced; any other braced text in the template is left as
        // written.
        String updatedTemplate = template;
        List<String> templateVariables = getTemplateVariables();
        for (String templateVariable : templateVariables) {
            String valueToSet = params.get(templateVariable);
            String valueToReplace = addVariableDelimiters(templateVariable);
            // replace fills every occurrence, and the names run in the order id, pw, sender, dest,
            // body, so an earlier value that itself contains a later placeholder such as {body} is
            // also replaced; a null value throws NullPointerException. Example: "u={id}&to={dest}"
            // with id "abc" and dest "123" gives "u=abc&to=123".
            updatedTemplate = updatedTemplate.replace(valueToReplace, valueToSet);
        }
        return updatedTemplate;
    }

    //-------------------------------------------------------------------------------------
    protected String addVariableDelimiters(String templateVariable) {
        // For example "dest" becomes "{dest}".
        return DELIM_LEFT + templateVariable + DELIM_RIGHT;
    }

    //-------------------------------------------------------------------------------------
    protected List<String> getTemplateVariables() {
        List<String> variables = new ArrayList<>();
        variables.add(PARAM_NAME_ACCOUNT_ID);
        variables.add(PARAM_NAME_ACCOUNT_PW);
        variables.add(PARAM_NAME_MESSAGE_SENDER);
        variables.add(PARAM_NAME_MESSAGE_RECIPIENT);
        variables.add(PARAM_NAME_MESSAGE_BODY);
        return variables;
    }

    //-------------------------------------------------------------------------------------
    protected Map<String, String> createRequestParams(Gateway gateway, Message smsMessage) {
        // Values are taken directly from the gateway and message, so an unset field is stored as
        // null; on the body path that null then throws during encoding or replacement.
        Map<String, String> params = new HashMap<>();
        params.put(PARAM_NAME_ACCOUNT_ID, gateway.getAccountId());
        params.put(PARAM_NAME_ACCOUNT_PW, gateway.getAccountPassword());
        params.put(PARAM_NAME_MESSAGE_SENDER, smsMessage.getSender());
        params.put(PARAM_NAME_MESSAGE_RECIPIENT, smsMessage.getRecipient());
        params.put(PARAM_NAME_MESSAGE_BODY, smsMessage.getBody());
        return params;
    }

    //-------------------------------------------------------------------------------------
    public RestTemplate getRestTemplate() {
        // doGet and doPost reach the template through this getter, so a subclass can supply a
        // different one.
        return restTemplate;
    }

}
