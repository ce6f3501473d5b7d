/*
 * Carries one request's URL, method, headers, body and timeout to RestClient, which reads the
 * package-private fields directly. The header map is kept, not copied.
 */
package oracle.cloud.mobile.rest;

import org.apache.http.entity.StringEntity;

import java.util.Map;

public class RestRequest {

    final String mUrl;
    final RestClient.HttpMethod mMethod;
    final Map<String, String> mHeaders;
    /**
     * May be null for a request without a body.
     */
    final StringEntity mEntity;
    final int mTimeout;

    /**
     * @param timeout connect and read timeout in milliseconds
     */
    public RestRequest(String url, RestClient.HttpMethod method, Map<String, String> headers,
                       StringEntity entity, int timeout) {
        mUrl = url;
        mMethod = method;
        mHeaders = headers;
        mEntity = entity;
        mTimeout = timeout;
    }
}
