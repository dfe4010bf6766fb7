/*
 * Holds entry names as three static arrays. Code that loops over them does nothing while they stay
 * empty.
 */
package unnamed;

/**
 * The names of the data file's offline licence key entries, which createDataFile seeds and consumeKeyUse
 * counts down. They ship empty: any name in them would be a key made for the licence check.
 */
public class PropertyKeys {
    public static final String[] groupA = {};
    public static final String[] groupB = {};
    public static final String[] groupC = {};
}
