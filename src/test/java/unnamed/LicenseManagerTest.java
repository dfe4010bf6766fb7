/*
 * Each test builds a new user folder inside a TemporaryFolder, writes credentials there, and
 * starts unnamed.Main with that folder as its working directory, so Main's relative paths resolve
 * inside it. A Python stub, started once for the whole class, serves the licence, usage and mac
 * endpoints. againstStub points Main at the stub through system properties; tests that leave it
 * out run with no such addresses. run gathers the exit code, output and report. Between runs,
 * tests read or rewrite the encrypted license and data files to steer the next run.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.apache.http.client.fluent.Request;
import org.apache.http.entity.ContentType;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs unnamed.Main as a separate java process in a temporary folder, against the stub in stubs/. */
public class LicenseManagerTest {
    private static final String dataFile = ".ExampleToolData";
    // Names and a value of the data file's entries, as LicenseManager writes them.
    private static final String remainingRunsKey = "RDhLxpdL4NR6hI60NFfp0A==";
    private static final String trialFlagKey = "ZAAkv7CDg7jwMQYUG/vH1g==";
    private static final String trialOffValue = "ufY/Ebxv6/1WmFT4o3jJMQ==";

    /**
     * Shared by all tests: startStub starts it once and stopStub ends it.
     */
    private static Process stub;
    private static String server;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * One finished Main process: exit code, stdout and stderr merged, and the report text, which
     * is empty when no file was written.
     */
    private static class Run {
        int exit;
        String output;
        String report;
    }

    @BeforeClass
    public static void startStub() throws Exception {
        int port;
        // Binding port 0 asks the OS for a free port. The socket is closed again so the stub can
        // bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        stub = new ProcessBuilder("python3", "stubs/servers.py", Integer.toString(port)).inheritIO().start();
        server = "http://localhost:" + port;
        // Polls until the stub accepts a connection: 51 attempts 100 ms apart, about 5 seconds in
        // all, then rethrows the last failure.
        for (int tries = 0; ; tries++) {
            try (Socket socket = new Socket("localhost", port)) {
                return;
            } catch (IOException e) {
                if (tries == 50) throw e;
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stopStub() {
        stub.destroy();
    }

    /**
     * Each call makes a new folder, so every test starts with no license or data file. The
     * subfolder name must match Main's folder without the trailing slash.
     */
    private Path user(String email, boolean parallel) throws IOException {
        Path dir = temp.newFolder().toPath();
        Files.createDirectory(dir.resolve("application - Example Tool"));
        writeCredentials(dir, email, parallel);
        return dir;
    }

    private void writeCredentials(Path dir, String email, boolean parallel) throws IOException {
        Properties credentials = new Properties();
        credentials.setProperty("email", email);
        credentials.setProperty("key", "the-key");
        credentials.setProperty("parallel", Boolean.toString(parallel));
        store(dir, "credentials.properties", credentials);
    }

    private static Properties load(Path dir, String name) throws IOException {
        Properties props = new Properties();
        try (FileInputStream input = new FileInputStream(dir.resolve("application - Example Tool").resolve(name).toFile())) {
            props.load(input);
        }
        return props;
    }

    private static void store(Path dir, String name, Properties props) throws IOException {
        try (FileOutputStream output = new FileOutputStream(dir.resolve("application - Example Tool").resolve(name).toFile())) {
            props.store(output, null);
        }
    }

    /**
     * The stub's three endpoint properties come first, then any extras, such as a feature flag.
     */
    private static String[] againstStub(String... more) {
        List<String> properties = new ArrayList<>(Arrays.asList("-DlicenseUrl=" + server + "/license",
                "-DusageUrl=" + server + "/usage", "-DmacUsageUrl=" + server + "/macs"));
        properties.addAll(Arrays.asList(more));
        return properties.toArray(new String[0]);
    }

    private static Run run(Path dir, String... properties) throws Exception {
        // Uses the test's own JVM and classpath, so Main and its libraries are found. The system
        // properties must come before the class name to reach the JVM.
        List<String> command = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path")));
        command.addAll(Arrays.asList(properties));
        command.add("unnamed.Main");
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        Run run = new Run();
        // Reads the output to its end before waitFor, so the child never blocks on a full pipe.
        run.output = new String(process.getInputStream().readAllBytes());
        run.exit = process.waitFor();
        Path report = dir.resolve("application - Example Tool/report.txt");
        // A run that wrote no report gives empty text, so the contains checks fail instead of
        // throwing.
        run.report = Files.exists(report) ? Files.readString(report) : "";
        return run;
    }

    /**
     * Gives the same text that is stored on disk, because Crypto's output depends only on its
     * input and key.
     */
    private static String encrypt(String value) {
        return Crypto.encrypt(value, Crypto.key());
    }

    private static String get(String path) throws IOException {
        return Request.Get(server + path).execute().returnContent().asString();
    }

    @Test
    public void emptyEmailEndsTheRun() throws Exception {
        // Runs without the stub's addresses; only the exit code 1 and the report line are checked.
        Run run = run(user("", false));
        assertEquals(1, run.exit);
        assertTrue(run.report.contains("ERROR: Email required in credentials file!"));
    }

    @Test
    public void trialRunsCountDownWithoutParallel() throws Exception {
        Path dir = user("trial@example.com", false);
        // The first run creates license.properties with two entries, one of them the encrypted
        // email, plus the data file. Each run takes one off the count: 24 left after the first
        // run, 23 after the second.
        Run first = run(dir, againstStub());
        assertEquals(0, first.exit);
        assertTrue(first.report.contains("YOU ARE ON A TRIAL VERSION"));
        assertTrue(first.report.contains("You have 24 trial run(s) left"));
        Properties license = load(dir, "license.properties");
        assertEquals(2, license.size());
        assertTrue(license.containsValue(encrypt("trial@example.com")));
        assertTrue(Files.exists(dir.resolve("application - Example Tool").resolve(dataFile)));

        // Turning parallel on shows that trial mode reports it as unsupported and switches it off;
        // the printed line ends with parallel=false.
        writeCredentials(dir, "trial@example.com", true);
        Run second = run(dir, againstStub());
        assertTrue(second.report.contains("You have 23 trial run(s) left"));
        assertTrue(second.report.contains("Parallel execution is not supported in this trial version"));
        assertTrue(second.output.contains(">>> trialVersion=true testMode=false parallel=false"));
    }

    @Test
    public void expiredTrialEndsTheRun() throws Exception {
        Path dir = user("expired@example.com", false);
        run(dir, againstStub());
        Properties data = load(dir, dataFile);
        // Writes an encrypted "0" into the remaining-runs entry, so the next run finds the trial
        // used up without spending each run first.
        data.setProperty(remainingRunsKey, encrypt("0"));
        store(dir, dataFile, data);

        Run run = run(dir, againstStub());
        assertEquals(1, run.exit);
        assertTrue(run.report.contains("YOUR TRIAL HAS EXPIRED"));
    }

    @Test
    public void usageIsRecordedByMonthAndMachine() throws Exception {
        // This month as a yyyy-MM key, the form the usage record is keyed by.
        String month = new SimpleDateFormat("yyyy-MM").format(new Date());
        // The stub's path spells the email with "." written as "---dot---".
        String email = "usage@example---dot---com";
        Path dir = user("usage@example.com", false);
        run(dir, againstStub());
        // The first run records "0" for this month, plus a mac value that also appears in
        // license.properties.
        JSONObject record = new JSONObject(get("/usage/" + email + ".json"));
        assertEquals("0", record.getString(month));
        String mac = record.getString("mac");
        assertTrue(load(dir, "license.properties").containsValue(mac));

        run(dir, againstStub());
        // The second run moves this month's count from "0" to "10".
        assertEquals("10", new JSONObject(get("/usage/" + email + ".json")).getString(month));

        // Patching in another machine's mac stands for the same email used elsewhere. The next run
        // leaves the count at "10", and the macs path then holds this machine's mac, with "/"
        // written as "---slash---", counted as 1.
        JSONObject elsewhere = new JSONObject().put(email, new JSONObject().put("mac", "another machine").put(month, "10"));
        Request.Patch(server + "/usage.json").bodyString(elsewhere.toString(), ContentType.APPLICATION_JSON).execute();
        run(dir, againstStub());
        assertEquals("10", new JSONObject(get("/usage/" + email + ".json")).getString(month));
        assertEquals("{\"" + mac.replace("/", "---slash---") + "\": 1}", get("/macs/" + email + ".json"));

        // With DISABLE_FIREBASE_DATA set, no usage record appears for this email; the stub answers
        // the missing path with the text null.
        run(user("off@example.com", false), againstStub("-DDISABLE_FIREBASE_DATA=true"));
        assertEquals("null", get("/usage/off@example---dot---com.json"));
    }

    @Test
    public void noLicencePageMeansInvalidKey() throws Exception {
        // Without the stub's addresses no licence page is reachable, so the run exits 1 with
        // INVALID KEY.
        Run run = run(user("nopage@example.com", false));
        assertEquals(1, run.exit);
        assertTrue(run.report.contains("INVALID KEY"));
    }

    @Test
    public void licensedRunsCountDownThenSpendTheKeyEntry() throws Exception {
        Path dir = user("licensed@example.com", false);
        // The key entry's name and its use count are both ciphertext, made the same way the code
        // under test makes them.
        String keyEntry = encrypt("the-key");
        Properties data = new Properties();
        // The trial flag set to its off value and one remaining run make this a licensed user with
        // a single counted run left.
        data.setProperty(trialFlagKey, trialOffValue);
        data.setProperty(remainingRunsKey, encrypt("1"));
        data.setProperty(keyEntry, encrypt("3"));
        store(dir, dataFile, data);

        // Spends the remaining run: the count goes from 1 to 0, and the report has no trial text.
        Run counted = run(dir, againstStub());
        assertEquals(0, counted.exit);
        assertFalse(counted.report.contains("TRIAL"));
        assertEquals(encrypt("0"), load(dir, dataFile).getProperty(remainingRunsKey));

        // With no runs left, the key entry pays instead, going from 3 to 2, and the run still
        // exits 0.
        Run refused = run(dir, againstStub());
        assertEquals(0, refused.exit);
        assertEquals(encrypt("2"), load(dir, dataFile).getProperty(keyEntry));

        // A key count of 0 makes the next run fail. Its message about 15 uses is checked in the
        // output, not in the report.
        data = load(dir, dataFile);
        data.setProperty(keyEntry, encrypt("0"));
        store(dir, dataFile, data);
        Run spent = run(dir, againstStub());
        assertEquals(1, spent.exit);
        assertTrue(spent.output.contains("You've already used this key 15 times"));

        // data is the copy stored before the spent run, so storing it also discards whatever that
        // run wrote. Without the key entry, the run ends with INVALID KEY.
        data.remove(keyEntry);
        store(dir, dataFile, data);
        Run unknown = run(dir, againstStub());
        assertEquals(1, unknown.exit);
        assertTrue(unknown.report.contains("INVALID KEY"));
    }
}
