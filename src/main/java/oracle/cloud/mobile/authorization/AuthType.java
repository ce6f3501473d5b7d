/*
 * Holds a single constant whose name is matched against the config string.
 */
package oracle.cloud.mobile.authorization;

/**
 * Auth types that the client treats apart; compared by name with the config's authType.
 */
public enum AuthType {
    FACEBOOK
}
