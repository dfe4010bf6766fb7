/*
 * Collects lines in memory and writes them all at once when finish is called. The file therefore
 * holds only the lines added before that call.
 */
package unnamed;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** The run's report: report() adds a line, finish() writes all of them to a text file. */
public class Reporter {
    private final Path file;
    private final List<String> lines = new ArrayList<>();

    public Reporter(String path) {
        file = Paths.get(path);
    }

    public void report(String line) {
        lines.add(line);
    }

    public void finish() {
        try {
            // Writes UTF-8 text, one line per entry, and replaces any earlier report. A failure is
            // printed rather than thrown, so the caller carries on.
            Files.write(file, lines);
        } catch (IOException e) {
            System.out.println(">>> Could not write the report " + file + ": " + e.getMessage());
        }
    }
}
