/*
 * Decides whether a run may go ahead by checking a license against two local properties files and
 * a remote listing page, and sends usage counts to a remote JSON store. validate drives everything
 * in a fixed order: storeMachineInfo sets the static encryptedEmail and encryptedMac and writes
 * license.properties, ensureDataFile creates the data file on first run, then checkLicense loads
 * that file, picks the trial or licensed path, and writes it back. createDataFile, checkLicense
 * and reportUsage all read the two static encrypted values, so storeMachineInfo must run first.
 * Every fatal path reports, calls reporter.finish and exits with status 1.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.http.HttpResponse;
import org.apache.http.client.fluent.Request;
import org.apache.http.entity.ContentType;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class LicenseManager {
    /**
     * Set by checkLicense from the data file's trial flag and cleared when a trial license
     * matches; validate reads it afterwards to turn off parallel runs.
     */
    public static boolean trialVersion = false;
    /**
     * Loaded from the data file, then overwritten by the remote is_test attribute whenever a
     * matching entry is found; false until validate runs.
     */
    private static boolean testMode = false;
    /**
     * Null until storeMachineInfo runs; createDataFile writes it straight into the data file.
     */
    private static String encryptedEmail;
    /**
     * Encrypted form of every interface MAC joined into one string, compared whole against the
     * remote mac and mac_2 attributes.
     */
    private static String encryptedMac = "";
    /**
     * Written as the remaining-runs count when the data file is created and again when a trial
     * license matches.
     */
    private static final int initialTrialRuns = 25;
    /**
     * Serves two roles: the remaining-runs count after a successful remote check, and the step
     * added to the monthly usage count.
     */
    private static final int usageIncrement = 10;
    /**
     * Upper bound on the per-key counter that consumeKeyUse reads.
     */
    private static final int maxKeyUses = 15;
    /**
     * Fixed encrypted property values: groupBValue and groupCValue seed the groupB and groupC
     * keys, and defaultValue seeds groupA and marks test mode as off.
     */
    private static final String groupBValue = "Aj23cch17Ysc4Lc8x6ZeuA==";
    private static final String defaultValue = "WYXqYcDn5KYk2++5+RJ8KQ==";
    private static final String groupCValue = "+sCRJe8pLSUXUwQ8ZWT3Hw==";

    /**
     * Property names in the data file are themselves stored in encrypted form; a flag counts as
     * set only when its value equals trueValue.
     */
    private static final String trialFlagKey = "ZAAkv7CDg7jwMQYUG/vH1g==";
    private static final String trueValue = "Do9d+lYwTSFiINo8PaOixA==";
    private static final String remainingRunsKey = "RDhLxpdL4NR6hI60NFfp0A==";
    private static final String emailKey = "qdqhPNAmwz2Eg/TgTirLzQ==";
    private static final String macKey = "zYJjPrXigZtqQrlRKKNmXQ==";
    private static final String testModeKey = "hO8eHdbECDbAqO6elWFGUw==";

    /**
     * Runs the whole check; it returns only when the run may continue, since every rejection ends
     * the process.
     */
    public static void validate(Reporter reporter, Credentials credentials) {
        String email = credentials.getEmail();
        String key = credentials.getKey();
        // Only the presence of "@" is checked; without it the process exits before any file is
        // read or written.
        if (!email.contains("@")) {
            System.out.println(">>> ERROR: Email required in credentials file!");
            reporter.report("ERROR: Email required in credentials file!");
            reporter.finish();
            System.exit(1);
        }
        System.out.println(">>> Validating app");
        // Must come before ensureDataFile, because createDataFile writes encryptedEmail, which
        // this call sets.
        storeMachineInfo(reporter, email);
        ensureDataFile(reporter);
        System.out.println(">>> Validating key");
        // The key is encrypted with the same Crypto.key used for the stored entries, so it is
        // compared in encrypted form.
        checkLicense(reporter, Crypto.encrypt(key, Crypto.key()), email);
        System.out.println(">>> DONE");
        // trialVersion is read only after checkLicense, which may clear it when a license matches.
        if (trialVersion && credentials.isParallel()) {
            reporter.report("Parallel execution is not supported in this trial version. Contact ExampleCo to license and support the development of our codeless automation framework");
            credentials.setParallel(false);
        }
    }

    /**
     * The path is relative to the working directory; an existing file is never rewritten here, so
     * its counters carry over between runs.
     */
    private static void ensureDataFile(Reporter reporter) {
        File dataFile = new File("application - Example Tool/.ExampleToolData");
        if (!dataFile.exists()) {
            createDataFile(reporter);
        }
    }

    /**
     * Loads the data file, takes the trial path (remote lookup on every run) or the licensed path
     * (offline countdown, remote check at zero), and saves the file only if nothing threw.
     */
    private static void checkLicense(Reporter reporter, String encryptedKey, String email) {
        try {
            Properties props = new Properties();
            File dataFile = new File("application - Example Tool/.ExampleToolData");
            FileInputStream input = new FileInputStream(dataFile);
            props.load(input);
            input.close();

            String yesLower = "yes";
            boolean disableFirebase;
            // A missing entry, or any value other than trueValue, leaves the flag false.
            trialVersion = trueValue.equals(props.getProperty(trialFlagKey));
            testMode = trueValue.equals(props.getProperty(testModeKey));
            // replace changes the email entry only if it already exists, so the lookup below uses
            // the current email rather than the one stored at creation.
            props.replace(LicenseManager.emailKey, encryptedEmail);

            if (trialVersion) {
                String storedEmail = props.getProperty(emailKey);
                // The system property licenseUrl overrides the encrypted default URL.
                String url = System.getProperty("licenseUrl", Crypto.decrypt("kS7gRy8mxhz4x9rpvv/cSZXbVlHOpNDyMT6ZbzT98BYkQmiPbzcsWm3zuxJHK1X9", Crypto.key()));
                Document doc = Jsoup.connect(url).get();
                Element body = doc.body();

                String licenseKeyEntry = "";
                String additionalKeyEntry = "";
                String allowedMac1 = "";
                String allowedMac2 = "";
                boolean isCompanyLicense = false;
                disableFirebase = false;

                // The first element whose data-code text contains the encrypted email wins; that
                // text is parsed as HTML and the first element with a data attribute supplies all
                // fields. With no match the fields stay empty and the flags stay false.
                for (Element element : body.getElementsByAttribute("data-code")) {
                    if (element.attr("data-code").contains(storedEmail)) {
                        Document innerDoc = Jsoup.parse(element.attr("data-code"));
                        Elements dataElements = innerDoc.getElementsByAttribute("data");
                        if (dataElements.size() >= 1) {
                            licenseKeyEntry = dataElements.get(0).attr("data");
                            additionalKeyEntry = dataElements.get(0).attr("data_1");
                            allowedMac1 = dataElements.get(0).attr("mac");
                            allowedMac2 = dataElements.get(0).attr("mac_2");
                            isCompanyLicense = yesLower.equalsIgnoreCase(dataElements.get(0).attr("is_company"));
                            disableFirebase = yesLower.equalsIgnoreCase(dataElements.get(0).attr("disable_firebase_data"));
                            testMode = yesLower.equalsIgnoreCase(dataElements.get(0).attr("is_test"));
                        }
                        break;
                    }
                }

                // Usage is reported before the decision and whatever its outcome; reportUsage
                // swallows its own failures.
                reportUsage(email, disableFirebase);
                boolean keyMatches = encryptedKey.equals(licenseKeyEntry) || encryptedKey.equals(additionalKeyEntry);
                // A key match is always required; a company license skips the MAC test, and
                // otherwise the full encrypted MAC string must equal mac or mac_2.
                boolean macMatches = (keyMatches && encryptedMac.equals(allowedMac1)) ||
                        (keyMatches && encryptedMac.equals(allowedMac2)) ||
                        (keyMatches && isCompanyLicense);

                if (macMatches) {
                    // The trial flag gets a value other than trueValue, so the next run takes the
                    // licensed branch and counts down from initialTrialRuns.
                    props.replace(trialFlagKey, "ufY/Ebxv6/1WmFT4o3jJMQ==");
                    props.replace(remainingRunsKey, Crypto.encrypt(Integer.toString(initialTrialRuns), Crypto.key()));
                    if (testMode) {
                        props.replace(testModeKey, trueValue);
                    } else {
                        props.replace(testModeKey, defaultValue);
                    }
                    System.out.println(">>> Thank you for supporting ExampleCo!");
                    trialVersion = false;
                } else {
                    // A count that cannot be decrypted or parsed throws into the catch below and
                    // ends the run as an invalid key.
                    int trialRunsLeft = Integer.parseInt(Crypto.decrypt(props.getProperty(remainingRunsKey), Crypto.key()));
                    if (trialRunsLeft <= 0) {
                        reporter.report("YOUR TRIAL HAS EXPIRED. IF YOU LIKE OUR PRODUCT, PLEASE CONTACT EXAMPLECO TO LICENSE AND SUPPORT US");
                        System.out.println(">>> YOUR TRIAL HAS EXPIRED. IF YOU LIKE OUR PRODUCT, PLEASE CONTACT EXAMPLECO TO LICENSE AND SUPPORT US");
                        reporter.finish();
                        System.exit(1);
                    } else {
                        reporter.report("YOU ARE ON A TRIAL VERSION");
                        reporter.report("CONTACT EXAMPLECO TO LICENSE AND SUPPORT THE DEVELOPMENT OF THE FULL VERSION");
                        reporter.report("YOU ARE ON A TRIAL VERSION");
                        reporter.report("CONTACT EXAMPLECO TO LICENSE AND SUPPORT THE DEVELOPMENT OF THE FULL VERSION");
                        reporter.report("YOU ARE ON A TRIAL VERSION");
                        reporter.report("CONTACT EXAMPLECO TO LICENSE AND SUPPORT THE DEVELOPMENT OF THE FULL VERSION");
                        // Pre-decrement, so the saved count and the reported count are both the
                        // new value; a stored 3 becomes 2, and "2 trial run(s) left" is shown.
                        props.replace(remainingRunsKey, Crypto.encrypt(Integer.toString(--trialRunsLeft), Crypto.key()));
                        reporter.report("You have " + trialRunsLeft + " trial run(s) left");
                        System.out.println(">>> YOU ARE ON A TRIAL VERSION");
                        System.out.println(">>> CONTACT EXAMPLECO TO LICENSE AND SUPPORT THE DEVELOPMENT OF THE FULL VERSION");
                        System.out.println(">>> You have " + trialRunsLeft + " trial run(s) left");
                        reporter.report("");
                    }
                }
            } else {
                // Runs count down offline. After a stored 25 the next 25 runs lower it to 0, and
                // the run that then reads 0 calls verifyRemoteKey.
                int trialRunsLeft = Integer.parseInt(Crypto.decrypt(props.getProperty(remainingRunsKey), Crypto.key()));
                if (trialRunsLeft <= 0) {
                    verifyRemoteKey(reporter, encryptedKey, email, props);
                } else {
                    props.replace(remainingRunsKey, Crypto.encrypt(Integer.toString(--trialRunsLeft), Crypto.key()));
                }
            }

            // Reached only without an exception, so a run that fails below keeps the file's
            // previous counters.
            FileOutputStream output = new FileOutputStream(dataFile);
            props.store(output, "ExampleTool Data");
            output.close();

        } catch (Exception e) {
            // Any failure at all (missing file, network error, bad count) is reported as an
            // invalid key.
            reporter.report("INVALID KEY. INVALID KEY. Contact application owners to get a valid key. INVALID KEY. INVALID KEY.");
            System.out.println(">>> INVALID KEY: Contact application owner for valid key");
            reporter.finish();
            System.exit(1);
        }
    }

    /**
     * Repeats the trial path's remote lookup; success resets the offline countdown, and failure
     * falls back to a per-key use counter.
     */
    private static void verifyRemoteKey(Reporter reporter, String encryptedKey, String email, Properties props) {
        try {
            String storedEmail = props.getProperty(emailKey);
            String url = System.getProperty("licenseUrl", Crypto.decrypt("kS7gRy8mxhz4x9rpvv/cSZXbVlHOpNDyMT6ZbzT98BYkQmiPbzcsWm3zuxJHK1X9", Crypto.key()));
            Document doc = Jsoup.connect(url).get();
            Element body = doc.body();

            String yesLower = "yes";
            String licenseKeyEntry = "";
            String additionalKeyEntry = "";
            String allowedMac1 = "";
            String allowedMac2 = "";
            boolean isCompanyLicense = false;
            boolean disableFirebase = false;

            for (Element element : body.getElementsByAttribute("data-code")) {
                if (element.attr("data-code").contains(storedEmail)) {
                    Document innerDoc = Jsoup.parse(element.attr("data-code"));
                    Elements dataElements = innerDoc.getElementsByAttribute("data");
                    if (dataElements.size() >= 1) {
                        licenseKeyEntry = dataElements.get(0).attr("data");
                        additionalKeyEntry = dataElements.get(0).attr("data_1");
                        allowedMac1 = dataElements.get(0).attr("mac");
                        allowedMac2 = dataElements.get(0).attr("mac_2");
                        isCompanyLicense = yesLower.equalsIgnoreCase(dataElements.get(0).attr("is_company"));
                        disableFirebase = yesLower.equalsIgnoreCase(dataElements.get(0).attr("disable_firebase_data"));
                        testMode = yesLower.equalsIgnoreCase(dataElements.get(0).attr("is_test"));
                    }
                    break;
                }
            }

            reportUsage(email, disableFirebase);
            boolean keyMatches = encryptedKey.equals(licenseKeyEntry) || encryptedKey.equals(additionalKeyEntry);
            // Unlike the trial path, the MAC test here does not depend on the key match, so both
            // conditions are required separately below.
            boolean macValid = isCompanyLicense || encryptedMac.equals(allowedMac1) || encryptedMac.equals(allowedMac2);

            if (!keyMatches || !macValid) {
                // On return checkLicense still saves the file, which keeps the counter that
                // consumeKeyUse lowered.
                consumeKeyUse(reporter, encryptedKey, props);
                return;
            }

            // Allows usageIncrement (10) more offline runs before the next remote check; the trial
            // flag is not touched.
            props.replace(remainingRunsKey, Crypto.encrypt(Integer.toString(usageIncrement), Crypto.key()));
            if (testMode) {
                props.replace(testModeKey, trueValue);
            } else {
                props.replace(testModeKey, defaultValue);
            }

        } catch (Exception e) {
            // Even when consumeKeyUse lets the key through, this path always exits, and it does so
            // before the data file is saved.
            e.printStackTrace();
            consumeKeyUse(reporter, encryptedKey, props);
            reporter.finish();
            System.exit(1);
        }
    }

    /**
     * The counter is stored under a property whose name is the encrypted key itself. Accepted
     * values run from 1 to maxKeyUses: a stored 5 becomes 4 and the method returns, while 0 or 16
     * ends the process.
     */
    private static void consumeKeyUse(Reporter reporter, String key, Properties props) {
        try {
            // A key with no counter entry ends the run at once.
            if (!props.containsKey(key)) {
                reporter.report("INVALID KEY. INVALID KEY. Contact application owners to get a valid key. INVALID KEY. INVALID KEY.");
                System.out.println(">>> INVALID KEY: Contact application owner for valid key");
                reporter.finish();
                System.exit(1);
            }
            int uses = Integer.parseInt(Crypto.decrypt(props.getProperty(key), Crypto.key()));
            if (uses > maxKeyUses) {
                reporter.report("INVALID KEY. INVALID KEY. Contact application owners to get a valid key. INVALID KEY. INVALID KEY.");
                System.out.println(">>> INVALID KEY: Contact application owner for valid key");
                reporter.finish();
                System.exit(1);
            }
            if (uses <= 0) {
                reporter.report("INVALID KEY. INVALID KEY. Contact application owners to get a valid key. INVALID KEY. INVALID KEY.");
                System.out.println(">>> INVALID KEY: You've already used this key " + maxKeyUses + " times.  Contact application owner for valid key");
                reporter.finish();
                System.exit(1);
            }
            // The lowered value exists only in props until the caller stores the file.
            props.replace(key, Crypto.encrypt(Integer.toString(--uses), Crypto.key()));
        } catch (Exception e) {
            reporter.report("INVALID KEY. INVALID KEY. Contact application owners to get a valid key. INVALID KEY. INVALID KEY.");
            System.out.println(">>> INVALID KEY: Contact application owner for valid key");
            reporter.finish();
            System.exit(1);
        }
    }

    /**
     * Writes a new data file that starts as a trial with initialTrialRuns runs, test mode off, and
     * fixed values for the three key groups.
     */
    private static void createDataFile(Reporter reporter) {
        Properties props = new Properties();
        props.setProperty(emailKey, encryptedEmail);
        props.setProperty(testModeKey, defaultValue);
        props.setProperty(remainingRunsKey, Crypto.encrypt(Integer.toString(initialTrialRuns), Crypto.key()));
        props.setProperty(trialFlagKey, trueValue);

        // The key names come from PropertyKeys; each group gets its own fixed value.
        for (String group : PropertyKeys.groupA) props.setProperty(group, defaultValue);
        for (String group : PropertyKeys.groupB) props.setProperty(group, groupBValue);
        for (String group : PropertyKeys.groupC) props.setProperty(group, groupCValue);

        try {
            File dataFile = new File("application - Example Tool/.ExampleToolData");
            FileOutputStream output = new FileOutputStream(dataFile);
            props.store(output, "ExampleTool Data");
            output.close();
        } catch (Exception e) {
            System.out.println(">>> ExampleCo error 1. Contact ExampleCo for more info");
            reporter.report("ExampleCo error 1. Contact ExampleCo for more info");
            reporter.finish();
            System.exit(1);
        }
    }

    /**
     * Builds the MAC list, encrypts it and the email into the static fields, and records both in
     * license.properties.
     */
    private static void storeMachineInfo(Reporter reporter, String email) {
        StringBuilder macBuilder = new StringBuilder();

        try {
            Enumeration<NetworkInterface> networks = NetworkInterface.getNetworkInterfaces();
            while (networks.hasMoreElements()) {
                NetworkInterface network = networks.nextElement();
                // Interfaces without a hardware address return null and are skipped.
                byte[] macBytes = network.getHardwareAddress();
                if (macBytes != null) {
                    String[] macStrings = new String[macBytes.length];
                    for (int i = 0; i < macBytes.length; i++) {
                        // Each byte becomes two uppercase hex digits and each interface one line:
                        // bytes 0x0A and 0x1B give "0A-1B\n". The string therefore depends on the
                        // order in which interfaces are listed.
                        macStrings[i] = String.format("%02X", macBytes[i]);
                    }
                    macBuilder.append(String.join("-", macStrings)).append("\n");
                }
            }
        } catch (Exception e) {
            System.out.println(">>> Please check network connection if this error is preventing you from running.");
        }

        encryptedEmail = Crypto.encrypt(email, Crypto.key());
        encryptedMac = Crypto.encrypt(macBuilder.toString(), Crypto.key());

        Properties props = new Properties();
        File licenseFile = new File("application - Example Tool/license.properties");
        // An existing file is loaded first, so its other entries survive and only the email and
        // MAC entries are replaced.
        if (licenseFile.exists()) {
            try {
                props.load(new FileInputStream(licenseFile));
                props.setProperty(emailKey, encryptedEmail);
                props.setProperty(macKey, encryptedMac);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            props.setProperty(emailKey, encryptedEmail);
            props.setProperty(macKey, encryptedMac);
        }

        try {
            // The file is rewritten on every run, whether or not it existed before.
            FileOutputStream output = new FileOutputStream(licenseFile);
            props.store(output, "ExampleCo - Do not delete this file");
            output.close();
        } catch (Exception e) {
            System.out.println(">>> ExampleCo error 2. Contact ExampleCo for more info");
            reporter.report("ExampleCo error 2. Contact ExampleCo for more info");
            reporter.finish();
            System.exit(1);
        }
    }

    /**
     * Sends usage data unless the remote entry or the DISABLE_FIREBASE_DATA feature flag turns it
     * off. It never throws, so reporting cannot block the license check.
     */
    private static void reportUsage(String email, boolean disableFirebase) {
        if (disableFirebase || FeatureFlags.isEnabled(Feature.DISABLE_FIREBASE_DATA)) {
            return;
        }

        // Dots are replaced because the email becomes both a path segment and a JSON key.
        String encodedEmail = email.replace(".", "---dot---");
        try {
            String baseUrl = System.getProperty("usageUrl", Crypto.decrypt("SQDlk6YJU6MOf2Xm6vnrQMBbbrpfNKBF5gOIKt4ELL1AroEYcVdOMY+XF6rk5uVQDRwOjEomQ19UEWSEODyqJw==", Crypto.key()));
            String existingRecord = fetchRecord(baseUrl, encodedEmail);

            // The store may answer with the literal text "null" for a missing record, so that is
            // treated the same as no body.
            if (existingRecord == null || existingRecord.equals("null")) {
                createRecord(baseUrl, encodedEmail);
            } else {
                Map<String, String> recordMap = parseStringMap(existingRecord);
                String storedMac = recordMap.get("mac");
                // A MAC that differs from the one on record is counted at a separate URL instead
                // of raising the monthly count.
                if (!storedMac.equals(encryptedMac)) {
                    String macUsageUrl = System.getProperty("macUsageUrl", Crypto.decrypt("SQDlk6YJU6MOf2Xm6vnrQMBbbrpfNKBF5gOIKt4ELL1AroEYcVdOMY+XF6rk5uVQilu979EiNtahv3rW70yrCA==", Crypto.key()));
                    recordMacUsage(macUsageUrl, encodedEmail);
                } else {
                    incrementRecord(baseUrl, encodedEmail, existingRecord);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * GETs baseUrl/email.json and returns the body text, or null when there is no entity; the HTTP
     * status is not checked.
     */
    private static String fetchRecord(String baseUrl, String email) throws IOException {
        HttpResponse response = Request.Get(baseUrl + "/" + email + ".json").execute().returnResponse();
        if (response.getEntity() != null) {
            return EntityUtils.toString(response.getEntity());
        }
        return null;
    }

    /**
     * PATCHes baseUrl.json with the email mapped to the encrypted MAC and the current month
     * ("yyyy-MM", default time zone) set to "0".
     */
    private static void createRecord(String baseUrl, String email) throws IOException {
        Request patch = Request.Patch(baseUrl + ".json");
        String month = new SimpleDateFormat("yyyy-MM").format(new Date());

        Map<String, String> data = new HashMap<>();
        data.put("mac", encryptedMac);
        data.put(month, "0");

        JSONObject json = new JSONObject();
        json.put(email, data);
        patch.bodyString(json.toString(), ContentType.APPLICATION_FORM_URLENCODED);
        patch.setHeader("Content-Type", "application/x-www-form-urlencoded");

        patch.execute().returnResponse();
    }

    /**
     * Re-sends the whole parsed record under the email key, with the current month either started
     * at "0" or raised by usageIncrement, so "20" becomes "30".
     */
    private static void incrementRecord(String baseUrl, String email, String existingRecord) throws IOException {
        String month = new SimpleDateFormat("yyyy-MM").format(new Date());
        Map<String, String> recordMap = parseStringMap(existingRecord);

        if (recordMap.get(month) == null) {
            recordMap.put(month, "0");
        } else {
            int used = Integer.parseInt(recordMap.get(month));
            recordMap.put(month, Integer.toString(used + usageIncrement));
        }

        JSONObject json = new JSONObject();
        json.put(email, recordMap);
        Request patch = Request.Patch(baseUrl + ".json");
        patch.bodyString(json.toString(), ContentType.APPLICATION_FORM_URLENCODED);
        patch.setHeader("Content-Type", "application/x-www-form-urlencoded");

        patch.execute().returnResponse();
    }

    /**
     * Keeps a per-MAC counter under the email. The MAC is made key-safe by replacing slashes,
     * backslashes, dots and tildes, and a first sighting gets the count 1.
     */
    private static void recordMacUsage(String baseUrl, String email) throws IOException {
        String sanitizedMac = encryptedMac.replace("/", "---slash---")
                .replace("\\", "---backslash---")
                .replace(".", "---dot---")
                .replace("~", "---tilda---");
        String existingRecord = fetchRecord(baseUrl, email);
        if (existingRecord == null || existingRecord.equals("null")) {
            Request patch = Request.Patch(baseUrl + ".json");
            // The first record is built by string concatenation rather than with JSONObject.
            String body = "{\"" + email + "\" : {\"" + sanitizedMac + "\" : 1}}";
            patch.bodyString(body, ContentType.APPLICATION_FORM_URLENCODED);
            patch.setHeader("Content-Type", "application/x-www-form-urlencoded");
            patch.execute().returnResponse();
        } else {
            // parseIntMap needs every value in the record to be an integer; otherwise it throws
            // into reportUsage's catch.
            Map<String, Integer> macMap = parseIntMap(existingRecord);
            if (macMap.get(sanitizedMac) == null) {
                macMap.put(sanitizedMac, 1);
            } else {
                int macCount = macMap.get(sanitizedMac);
                macMap.put(sanitizedMac, macCount + 1);
            }
            JSONObject json = new JSONObject();
            json.put(email, macMap);
            Request patch = Request.Patch(baseUrl + ".json");
            patch.bodyString(json.toString(), ContentType.APPLICATION_FORM_URLENCODED);
            patch.setHeader("Content-Type", "application/x-www-form-urlencoded");
            patch.execute().returnResponse();
        }
    }

    /**
     * Flattens one level of a JSON object into a map; getInt throws on values it cannot read as an
     * int.
     */
    private static Map<String, Integer> parseIntMap(String data) {
        Map<String, Integer> map = new HashMap<>();
        JSONObject object = new JSONObject(data);
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, object.getInt(key));
        }
        return map;
    }

    /**
     * Same flattening with getString, so values it rejects throw to the caller.
     */
    private static Map<String, String> parseStringMap(String data) {
        Map<String, String> map = new HashMap<>();
        JSONObject object = new JSONObject(data);
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, object.getString(key));
        }
        return map;
    }

    /**
     * Reflects the last value set by checkLicense or verifyRemoteKey.
     */
    public static boolean isTestMode() {
        return testMode;
    }
}
