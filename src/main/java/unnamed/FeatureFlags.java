/*
 * Answers, for each run, whether a Feature is on. An unset property always means off.
 */
package unnamed;

/** A feature is on when the system property named after it is true, e.g. -DDISABLE_FIREBASE_DATA=true. */
public class FeatureFlags {
    public static boolean isEnabled(Feature feature) {
        return Boolean.getBoolean(feature.name());
    }
}
