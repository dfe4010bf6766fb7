/*
 * Loads a properties file once, in the constructor, and serves its entries through getters.
 * setParallel changes only the copy in memory, which isParallel then reads back, because nothing
 * here writes the file.
 */
package unnamed;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/** The user's credentials file: email, key and parallel. An entry that is left out reads as empty (false). */
public class Credentials {
    private final Properties props = new Properties();

    public Credentials(String path) throws IOException {
        try (FileInputStream input = new FileInputStream(path)) {
            props.load(input);
        }
    }

    public String getEmail() {
        return props.getProperty("email", "");
    }

    public String getKey() {
        return props.getProperty("key", "");
    }

    /**
     * Any text other than "true" (case ignored) also reads as false, e.g. "yes".
     */
    public boolean isParallel() {
        return Boolean.parseBoolean(props.getProperty("parallel"));
    }

    public void setParallel(boolean parallel) {
        props.setProperty("parallel", Boolean.toString(parallel));
    }
}
