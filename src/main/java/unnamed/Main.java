/*
 * Runs one licence check on files in a folder relative to the working directory, then prints the
 * state that LicenseManager and the credentials hold afterwards.
 */
package unnamed;

/** Starts the licence check: reads the credentials, validates them and reports what the rest of the tool reads. */
public class Main {
    private static final String folder = "application - Example Tool/";

    public static void main(String[] args) throws Exception {
        Credentials credentials = new Credentials(folder + "credentials.properties");
        Reporter reporter = new Reporter(folder + "report.txt");
        LicenseManager.validate(reporter, credentials);
        reporter.finish();
        // Printed after validate, so parallel shows any change validate made through setParallel.
        // The tests search the output for this line.
        System.out.println(">>> trialVersion=" + LicenseManager.trialVersion + " testMode=" + LicenseManager.isTestMode()
                + " parallel=" + credentials.isParallel());
    }
}
