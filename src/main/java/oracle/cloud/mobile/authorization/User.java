/*
 * Holds a username and a user id. Both are fixed at construction and are taken unchecked, so
 * either may be null.
 */
package oracle.cloud.mobile.authorization;

/**
 * A signed-in user of the backend.
 */
public final class User {

    private final String mUsername;
    private final String mUserId;

    public User(String username, String userId) {
        mUsername = username;
        mUserId = userId;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getUserId() {
        return mUserId;
    }
}
