/*
 * Lists the switches FeatureFlags reads; each constant's name is its system property.
 */
package unnamed;

public enum Feature {
    DISABLE_FIREBASE_DATA
}
