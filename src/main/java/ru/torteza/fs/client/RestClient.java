/*
 * Sends signed JSON requests to the fiscal server and maps the replies to Java types. Each public
 * call builds the path with a query string and, for POST and PUT, serializes a body with Gson. It
 * then adds an id header and a SHA-256 hash over method, path, body, id and API key, and executes
 * through the one HttpClient built in the constructor. A reply counts only when it carries the
 * server label header and status 200; any failure along the way reaches the caller as an
 * IOException.
 */
package ru.torteza.fs.client;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

import ru.torteza.fs.client.errors.CreateClientException;
import ru.torteza.fs.client.util.HashUtil;

class RestClient {

    // The addHeader methods allow headers to be appended to the set of all previously specified headers,
    // while the setHeader methods are designed to clear up previously specified headers and set only the new ones .

    private static final String HEADER_NAME_ID = "X-Auth-Id";
    private static final String HEADER_NAME_HASH = "X-Auth-Hash";

    // Метка сервера для проверки, что запрос ушел именно на кассовый сервер
    private static final String HEADER_SERVER_LABEL_NAME = "X-Fserver-Label";

    /**
     * Joins the fields of the signed string in the order they are passed.
     */
    private static final String SIGN_HASH_SEPARATOR = ":";
    private static final Charset DEFAULT_CHARSET = Charset.forName("UTF-8");

    private CloseableHttpClient client;

    public RestClient() throws IOException {
        try {
            client = new CustomHttpClientBuilder().build();
        } catch (CreateClientException e) {
            throw new IOException(e);
        }
    }

    <T> T postEntity(Class<T> responseType, String url, String method, int id, String apiKey,
                                 Map<String, String> params, Object body) throws IOException {
        // A fresh request object per call matters because fillHeaders uses addHeader, which would
        // stack duplicate headers on a reused request.
        return updateEntity(responseType, url, method, id, apiKey, params, body, new HttpPost());
    }

    <T> T putEntity(Class<T> responseType, String url, String method, int id, String apiKey,
                                Map<String, String> params, Object body) throws IOException {
        return updateEntity(responseType, url, method, id, apiKey, params, body, new HttpPut());
    }

    private <T> T updateEntity(
            Class<T> responseType,
            String url,
            String method, int id, String apiKey,
            Map<String, String> params, Object body, HttpEntityEnclosingRequestBase httpRequest)
            throws IOException {
        try {

            String methodWithParams = buildMethodWithParams(method, params);


            // Parameter keys are appended unencoded, so they must already be valid URI characters,
            // or URI.create throws and the call fails with a wrapped IOException.
            httpRequest.setURI(URI.create(url + methodWithParams));

            Gson gson = new Gson();
            // Gson writes a null body as the text "null", which is then both sent and hashed.
            String bodyString = gson.toJson(body);
            // The body is sent as the same UTF-8 string that goes into the hash, so the sent bytes
            // and the signature agree.
            httpRequest.setEntity(new ByteArrayEntity(bodyString.getBytes(DEFAULT_CHARSET)));
            fillHeaders(httpRequest, methodWithParams, id, apiKey, bodyString);
            return executeHttpRequest(httpRequest, responseType);
        } catch (Exception e) {
            // Every failure, including IOExceptions from the request itself, is wrapped once more,
            // so callers find the real error in the cause.
            throw new IOException(e);
        }
    }

    <T> T getEntity(
            Class<T> responseType, String url,
            String method, int id, String apiKey,
            Map<String, String> params)
            throws IOException {
        try {
            String methodWithParams = buildMethodWithParams(method, params);
            HttpRequestBase httpRequest = new HttpGet(url + methodWithParams);
            // GET signs an empty body: with id 5 and key k, method "status" gives the hashed
            // string "GET:status::5:k".
            fillHeaders(httpRequest, methodWithParams, id, apiKey, "");
            return executeHttpRequest(httpRequest, responseType);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Example: method "pay" with params {a="x y", b=null} gives "pay?a=x+y&b=", joined in the
     * map's iteration order; null or empty params return the method unchanged.
     */
    private String buildMethodWithParams(String method, Map<String, String> params) throws IOException {
        StringBuilder methodWithParams = new StringBuilder();
        methodWithParams.append(method);
        if (params != null && !params.isEmpty()) {
            try {
                methodWithParams.append('?');
                List<String> result = new ArrayList<>(params.size());
                for (Map.Entry<String, String> entry : params.entrySet()) {

                    result.add(entry.getKey() + "=" + (entry.getValue() == null ? "" :
                            URLEncoder.encode(entry.getValue(), DEFAULT_CHARSET.name())));
                }

                for (Iterator iterator = result.iterator();
                     iterator.hasNext();
                        ) {
                    Object p = iterator.next();
                    if (p != null)
                        methodWithParams.append(p);
                    if (iterator.hasNext())
                        methodWithParams.append("&");
                }
            } catch (UnsupportedEncodingException e) {
                throw new IOException("Ошибка при подготовке запроса");
            }
        }
        return methodWithParams.toString();
    }

    /**
     * The signed path excludes the base URL, and Content-Type is added even to GET requests.
     */
    private void fillHeaders(HttpRequestBase httpRequest, String methodWithParams, int id, String apiKey, String body) {
        httpRequest.addHeader("Content-Type", "application/json");
        httpRequest.addHeader(HEADER_NAME_ID, Integer.toString(id));
        String hash = HashUtil.createSHA256(
                generateStringForHash(httpRequest.getMethod(), methodWithParams, body, id, apiKey));
        httpRequest.addHeader(HEADER_NAME_HASH, hash);
    }

    private <T> T executeHttpRequest(HttpRequestBase httpRequest, Class<T> responseType) throws IOException {
        if (client == null) {
            throw new IOException("Http client not initialized");
        }

        HttpResponse httpResponse = client.execute(httpRequest);

        // The label check runs before the status check, so a reply without the label is rejected
        // even with status 200; consuming the entity releases the single connection for the next
        // request.
        if (httpResponse.getHeaders(HEADER_SERVER_LABEL_NAME) == null || httpResponse.getHeaders(HEADER_SERVER_LABEL_NAME).length == 0) {
            EntityUtils.consume(httpResponse.getEntity());
            throw new IOException("Fiscal server not available");
        }

        // Any status other than 200, including other 2xx codes, is an error whose message is the
        // status line.
        if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            EntityUtils.consume(httpResponse.getEntity());
            throw new IOException(httpResponse.getStatusLine().toString());
        } else {
            // UTF-8 is used only when the response does not declare its own charset.
            final String resp = EntityUtils.toString(httpResponse.getEntity(), DEFAULT_CHARSET.name());
            if (resp != null) {

                Gson gson = new Gson();

                try {
                    // Gson returns null for an empty body, so the caller can receive null here.
                    return gson.fromJson(resp, responseType);
                } catch (JsonSyntaxException jpe) {
                    throw new IOException("Error parse response");
                } catch (Exception e) {
                    throw new IOException("Unknown error", e);
                }
            } else {
                throw new IOException("Empty response");
            }
        }
    }

    /**
     * Example: "POST", "pay", "{}", 7, "k" become "POST:pay:{}:7:k"; each value is appended in its
     * string form.
     */
    private String generateStringForHash(Object... params) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < params.length; i++) {
            if (i > 0) {
                sb.append(SIGN_HASH_SEPARATOR);
            }
            sb.append(params[i]);
        }
        return sb.toString();
    }
}
