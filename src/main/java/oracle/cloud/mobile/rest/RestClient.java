/*
 * Runs one blocking HTTP call for each RestRequest and turns every I/O outcome into a RestResponse
 * instead of an exception. An answer gives its status and body text, while an I/O failure gives -1
 * and the error text. The connection is disconnected afterwards in every case.
 */
package oracle.cloud.mobile.rest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Scanner;

import oracle.cloud.mobile.logger.Logger;

/**
 * Sends REST requests over HttpURLConnection.
 */
public class RestClient {

    private static final String TAG = RestClient.class.getSimpleName();

    public enum HttpMethod {
        /**
         * The only method; its name() is the string passed to setRequestMethod.
         */
        POST
    }

    /**
     * @return the answer; a request that got none comes back with status -1 and the error's message
     */
    public RestResponse executeRequest(RestRequest request) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.mUrl).openConnection();
            connection.setRequestMethod(request.mMethod.name());
            // The same value limits both connecting and each read; 0 means waiting without limit.
            connection.setConnectTimeout(request.mTimeout);
            connection.setReadTimeout(request.mTimeout);
            for (Map.Entry<String, String> header : request.mHeaders.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // Without an entity no body is sent, and doOutput stays off.
            if (request.mEntity != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    // writeTo copies the entity's bytes into the request body, and closing the
                    // stream completes the upload before the status is read.
                    request.mEntity.writeTo(out);
                }
            }
            int status = connection.getResponseCode();
            // For statuses of 400 and up the body is in the error stream, as getInputStream would
            // throw there. getErrorStream may return null, which the next line turns into an empty
            // string.
            InputStream body = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            Logger.debug(TAG, request.mMethod + " " + request.mUrl + " -> " + status);
            return new RestResponse(status, body == null ? "" : readAll(body));
        } catch (IOException e) {
            Logger.error(TAG, request.mMethod + " " + request.mUrl + " failed: " + e.getMessage());
            return new RestResponse(-1, e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readAll(InputStream in) {
        Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
        // An empty stream has no token, so hasNext guards next().
        return scanner.hasNext() ? scanner.next() : "";
    }
}
