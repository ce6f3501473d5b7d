/*
 * Holds what RestClient.executeRequest got back; the package-private constructor keeps creation
 * inside this package.
 */
package oracle.cloud.mobile.rest;

public class RestResponse {

    private final int mHttpStatus;
    private final String mResponseString;

    RestResponse(int httpStatus, String responseString) {
        mHttpStatus = httpStatus;
        mResponseString = responseString;
    }

    /**
     * @return the HTTP status, or -1 when no answer came
     */
    public int getHttpStatus() {
        return mHttpStatus;
    }

    /**
     * The body text, empty when the answer had none, or the error message when the status is -1.
     */
    public String getResponseString() {
        return mResponseString;
    }
}
