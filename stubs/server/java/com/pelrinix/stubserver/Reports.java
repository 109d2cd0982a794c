/*
 * Part of a stand-in for the app's server, which cannot be had. Grades the security tests and
 * builds every report from what a device registered and uploaded, plus the data files in
 * stubserver/ (CVEs, IP table, security guide, organizations).
 */
package com.pelrinix.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

class Reports {
    static final long DAY = 24 * 60 * 60 * 1000L;
    private static final Set<String> ENCRYPTED_PORTS = Set.of("22", "443", "465", "853", "993", "995", "5223", "8443");
    private static final List<String> SYSTEM_TESTS = List.of("os");
    private static final List<String> CONFIG_TESTS = List.of("passcode", "jailbreakOrRoot", "adbdDebuggable",
            "networkSecurity", "unknownSources");
    private static final List<String> NETWORK_TESTS = List.of("dataSecurity");
    // global key, test key, title, description
    private static final String[][] GLOBAL = {
            {"os-version", "os", "Outdated OS", "Devices running an operating system with known flaws"},
            {"lock-state", "passcode", "No passcode", "Devices without a secure lock screen"},
            {"rooted", "jailbreakOrRoot", "Rooted", "Devices with root access"},
            {"adbd-debuggable", "adbdDebuggable", "Debuggable", "Devices on which the app can be debugged"},
            {"unknown-sources", "unknownSources", "Unknown sources", "Devices with the app installed from outside the Play Store"},
            {"insecure-wifi", "networkSecurity", "Insecure Wi-Fi", "Devices that saved open Wi-Fi networks"},
            {"data-security", "dataSecurity", "Unencrypted traffic", "Devices that sent unencrypted traffic"},
            {"last-checkin", null, "Inactive", "Devices that uploaded nothing in the last day"}};

    record Grade(String label, String grade, String description) {
        boolean known() {
            return !grade.equals("na");
        }

        boolean affected() {
            return grade.equals("fair") || grade.equals("weak") || grade.equals("poor");
        }

        int score() {
            return switch (grade) {
                case "excellent" -> 100;
                case "good" -> 80;
                case "fair" -> 60;
                case "weak" -> 40;
                case "poor" -> 20;
                default -> 0;
            };
        }
    }

    record Label(String id, String name) {
    }

    record Connection(Label security, Label country, Label organization, Label application) {
    }

    private final JsonArray cves = load("cves.json").getAsJsonArray();
    private final JsonArray ipTable = load("ip-table.json").getAsJsonArray();
    private final JsonArray guide = load("security-guide.json").getAsJsonArray();
    final JsonObject organizations = load("organizations.json").getAsJsonObject();

    private static JsonElement load(String name) {
        try (InputStream in = Reports.class.getResourceAsStream("/stubserver/" + name)) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("cannot read stubserver/" + name, e);
        }
    }

    /* ---------------- security tests and scores ---------------- */

    Map<String, Grade> grade(StubServer.Device device) {
        Map<String, Grade> tests = new LinkedHashMap<>();
        tests.put("os", new Grade("Operating system", "na", "The device does not report its OS version"));
        tests.put("passcode", new Grade("Passcode", "na", "The device does not report its lock screen"));

        JsonObject root = data(device, "root");
        if (root == null) {
            tests.put("jailbreakOrRoot", new Grade("Root access", "na", "No root scan yet"));
        } else if (flag(root, "rooted")) {
            List<String> found = new ArrayList<>();
            for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
                if (!entry.getKey().equals("rooted") && flag(root, entry.getKey())) {
                    found.add(entry.getKey());
                }
            }
            tests.put("jailbreakOrRoot", new Grade("Root access", "poor", "Root indicators found: " + String.join(", ", found)));
        } else {
            tests.put("jailbreakOrRoot", new Grade("Root access", "excellent", "No root indicators found"));
        }

        JsonObject tamper = data(device, "tamper");
        if (tamper == null) {
            tests.put("adbdDebuggable", new Grade("Debugging", "na", "No tamper scan yet"));
            tests.put("unknownSources", new Grade("Install source", "na", "No tamper scan yet"));
        } else {
            tests.put("adbdDebuggable", flag(tamper, "debuggable")
                    ? new Grade("Debugging", "weak", "The app can be debugged on this device")
                    : new Grade("Debugging", "excellent", "The app cannot be debugged"));
            tests.put("unknownSources", flag(tamper, "installed-from-playstore")
                    ? new Grade("Install source", "excellent", "The app was installed from the Play Store")
                    : new Grade("Install source", "fair", "The app was installed from an unknown source"));
        }

        JsonObject wifi = data(device, "wifiAccessPoints");
        if (wifi == null) {
            tests.put("networkSecurity", new Grade("Wi-Fi security", "na", "No Wi-Fi scan yet"));
        } else {
            int saved = 0;
            int open = 0;
            for (JsonElement network : array(wifi, "array")) {
                JsonElement keyManagement = network.getAsJsonObject().get("allowed-key-management");
                saved++;
                if (keyManagement == null || keyManagement.isJsonNull() || keyManagement.getAsString().equals("NONE")) {
                    open++;
                }
            }
            String grade = open == 0 ? "excellent" : open == 1 ? "weak" : "poor";
            tests.put("networkSecurity", new Grade("Wi-Fi security", grade, open + " of " + saved + " saved networks are open"));
        }

        if (data(device, "netstat") == null) {
            tests.put("dataSecurity", new Grade("Data security", "na", "No network connections scan yet"));
        } else {
            List<Connection> connections = connections(device, 0);
            double share = unencryptedShare(connections);
            String grade = share == 0 ? "excellent" : share <= 0.1 ? "good" : share <= 0.3 ? "fair" : share <= 0.5 ? "weak" : "poor";
            tests.put("dataSecurity", new Grade("Data security", grade,
                    Math.round(share * connections.size()) + " of " + connections.size() + " connections were unencrypted"));
        }
        return tests;
    }

    JsonObject securityTests(StubServer.Device device) {
        JsonObject answer = new JsonObject();
        grade(device).forEach((key, grade) -> {
            JsonObject test = new JsonObject();
            test.addProperty("label", grade.label());
            test.addProperty("grade", grade.grade());
            test.addProperty("description", grade.description());
            test.addProperty("score", grade.score());
            answer.add(key, test);
        });
        return answer;
    }

    /** The overall score is -1 (unknown) until a test is graded; an unknown domain scores 0. */
    JsonObject securityScore(StubServer.Device device) {
        Map<String, Grade> tests = grade(device);
        List<Integer> system = scores(tests, SYSTEM_TESTS);
        // The device's vulnerabilities count in the system domain as the app grades them.
        double maxCvss = 0;
        for (JsonElement cve : cves(device)) {
            maxCvss = Math.max(maxCvss, cve.getAsJsonObject().get("cvss").getAsDouble());
        }
        system.add((int) Math.round(100 - maxCvss * 10));
        List<Integer> config = scores(tests, CONFIG_TESTS);
        List<Integer> network = scores(tests, NETWORK_TESTS);

        JsonObject domains = new JsonObject();
        domains.addProperty("network", mean(network, 0));
        domains.addProperty("system", mean(system, 0));
        domains.addProperty("config", mean(config, 0));
        List<Integer> known = new ArrayList<>();
        for (List<Integer> domain : List.of(network, system, config)) {
            if (!domain.isEmpty()) {
                known.add(mean(domain, 0));
            }
        }
        boolean graded = tests.values().stream().anyMatch(Grade::known);
        JsonObject answer = new JsonObject();
        answer.addProperty("score", graded ? mean(known, 0) : -1);
        answer.add("domains", domains);
        return answer;
    }

    private static List<Integer> scores(Map<String, Grade> tests, List<String> keys) {
        List<Integer> scores = new ArrayList<>();
        for (String key : keys) {
            if (tests.get(key).known()) {
                scores.add(tests.get(key).score());
            }
        }
        return scores;
    }

    private static int mean(List<Integer> values, int empty) {
        return values.isEmpty() ? empty : (int) Math.round(values.stream().mapToInt(Integer::intValue).average().getAsDouble());
    }

    /** The CVEs whose manufacturer is "*" or the device's. */
    JsonArray cves(StubServer.Device device) {
        JsonArray answer = new JsonArray();
        for (JsonElement element : cves) {
            JsonObject cve = element.getAsJsonObject();
            String manufacturer = cve.get("manufacturer").getAsString();
            if (manufacturer.equals("*") || manufacturer.equalsIgnoreCase(device.manufacturer)) {
                JsonObject entry = new JsonObject();
                entry.add("cve", cve.get("cve"));
                entry.add("description", cve.get("description"));
                entry.add("cvss", cve.get("cvss"));
                answer.add(entry);
            }
        }
        return answer;
    }

    JsonArray globalVulnerabilities(Collection<StubServer.Device> devices, long now) {
        List<Map<String, Grade>> grades = new ArrayList<>();
        for (StubServer.Device device : devices) {
            grades.add(grade(device));
        }
        JsonArray answer = new JsonArray();
        for (String[] global : GLOBAL) {
            int affected = 0;
            int index = 0;
            for (StubServer.Device device : devices) {
                boolean hit = global[1] == null
                        ? device.artifacts.values().stream().noneMatch(a -> a.receivedAt() > now - DAY)
                        : grades.get(index).get(global[1]).affected();
                affected += hit ? 1 : 0;
                index++;
            }
            JsonObject value = new JsonObject();
            value.addProperty("title", global[2]);
            value.addProperty("description", global[3]);
            value.addProperty("affected", String.format(Locale.ROOT, "%.2f", devices.isEmpty() ? 0.0 : (double) affected / devices.size()));
            JsonObject entry = new JsonObject();
            entry.addProperty("key", global[0]);
            entry.add("value", value);
            answer.add(entry);
        }
        return answer;
    }

    /** The mean score of the registered devices whose score is known. */
    JsonObject globalScore(Collection<StubServer.Device> devices) {
        List<Integer> scores = new ArrayList<>();
        for (StubServer.Device device : devices) {
            int score = securityScore(device).get("score").getAsInt();
            if (score >= 0) {
                scores.add(score);
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("score", mean(scores, 0));
        return answer;
    }

    /** The guide, with the entries of the device's failed tests first. */
    JsonObject securityGuide(StubServer.Device device) {
        Map<String, Grade> tests = grade(device);
        JsonArray first = new JsonArray();
        JsonArray rest = new JsonArray();
        for (JsonElement element : guide) {
            Grade grade = tests.get(element.getAsJsonObject().get("test").getAsString());
            (grade != null && grade.affected() ? first : rest).add(element);
        }
        first.addAll(rest);
        JsonObject answer = new JsonObject();
        answer.add("guide", first);
        return answer;
    }

    /* ---------------- organizations and sensors ---------------- */

    JsonObject organization(String id) {
        for (JsonElement element : organizations.getAsJsonArray("organizations")) {
            if (element.getAsJsonObject().get("id").getAsString().equals(id)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    /** The default sensors plus the organization's required ones, the shorter interval winning. */
    JsonObject sensorConfig(StubServer.Device device) {
        Map<String, Long> intervals = new LinkedHashMap<>();
        List<JsonElement> sensors = new ArrayList<>();
        organizations.getAsJsonArray("defaultSensors").forEach(sensors::add);
        JsonObject organization = organization(device.organizationId);
        if (organization != null) {
            organization.getAsJsonArray("requiredSensors").forEach(sensors::add);
        }
        for (JsonElement element : sensors) {
            JsonObject sensor = element.getAsJsonObject();
            intervals.merge(sensor.get("key").getAsString(), sensor.get("interval").getAsLong(), Math::min);
        }
        JsonArray array = new JsonArray();
        intervals.forEach((key, interval) -> {
            JsonObject sensor = new JsonObject();
            sensor.addProperty("key", key);
            sensor.addProperty("interval", interval);
            array.add(sensor);
        });
        JsonObject answer = new JsonObject();
        answer.add("sensors", array);
        return answer;
    }

    JsonArray profiles(StubServer.Device device) {
        JsonObject organization = organization(device.organizationId);
        JsonObject profile = new JsonObject();
        if (organization == null) {
            profile.addProperty("name", "Guest");
            profile.addProperty("guest", true);
            profile.add("requiredSensors", new JsonArray());
        } else {
            profile.add("name", organization.get("name"));
            profile.addProperty("guest", false);
            profile.add("requiredSensors", organization.get("requiredSensors"));
        }
        JsonArray answer = new JsonArray();
        answer.add(profile);
        return answer;
    }

    JsonArray invitations(String email) {
        JsonArray answer = new JsonArray();
        for (JsonElement element : organizations.getAsJsonArray("organizations")) {
            JsonObject organization = element.getAsJsonObject();
            for (JsonElement invitation : organization.getAsJsonArray("invitations")) {
                if (invitation.getAsJsonObject().get("email").getAsString().equalsIgnoreCase(email)) {
                    JsonObject summary = new JsonObject();
                    summary.add("name", organization.get("name"));
                    summary.add("requiredSensors", organization.get("requiredSensors"));
                    JsonObject entry = new JsonObject();
                    entry.add("invitationId", invitation.getAsJsonObject().get("invitationId"));
                    entry.add("organization", summary);
                    answer.add(entry);
                }
            }
        }
        return answer;
    }

    /** The id of the organization that sent the invitation, or null. */
    String organizationOfInvitation(String invitationId) {
        for (JsonElement element : organizations.getAsJsonArray("organizations")) {
            for (JsonElement invitation : element.getAsJsonObject().getAsJsonArray("invitations")) {
                if (invitation.getAsJsonObject().get("invitationId").getAsString().equals(invitationId)) {
                    return element.getAsJsonObject().get("id").getAsString();
                }
            }
        }
        return null;
    }

    /* ---------------- network reports ---------------- */

    /** Report types by path: the dimension an item id of that report names. */
    static Function<Connection, Label> dimension(String report) {
        return switch (report) {
            case "organization" -> Connection::organization;
            case "data-security" -> Connection::security;
            case "apps-installed" -> Connection::application;
            default -> Connection::country;
        };
    }

    /** {"day": [...], "month": [...]}, plus "apps" (the installed applications) for apps-installed. */
    JsonObject percentageReport(StubServer.Device device, String report, long now) {
        Function<Connection, Label> dimension = dimension(report);
        JsonObject answer = new JsonObject();
        answer.add("day", shares(connections(device, now - DAY), dimension));
        answer.add("month", shares(connections(device, now - 30 * DAY), dimension));
        if (report.equals("apps-installed")) {
            JsonArray apps = new JsonArray();
            JsonObject network = data(device, "network");
            List<String> names = new ArrayList<>();
            for (JsonElement app : network == null ? new JsonArray() : array(network, "array")) {
                names.add(app.getAsJsonObject().get("package-name").getAsString());
            }
            names.stream().sorted().forEach(name -> {
                JsonObject app = new JsonObject();
                app.addProperty("name", name);
                apps.add(app);
            });
            answer.add("apps", apps);
        }
        return answer;
    }

    /** The connections of the last `days` days whose item in the report's dimension is `id`, by category. */
    JsonObject detailedReport(StubServer.Device device, String report, String id, int days, long now) {
        Function<Connection, Label> dimension = dimension(report);
        List<Connection> selected = new ArrayList<>();
        for (Connection connection : connections(device, now - days * DAY)) {
            if (dimension.apply(connection).id().equals(id)) {
                selected.add(connection);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("data-security", shares(selected, Connection::security));
        answer.add("countries", shares(selected, Connection::country));
        answer.add("organizations", shares(selected, Connection::organization));
        answer.add("applications", shares(selected, Connection::application));
        return answer;
    }

    JsonObject stats(StubServer.Device device, long now) {
        List<Connection> connections = connections(device, now - 30 * DAY);
        JsonObject answer = new JsonObject();
        answer.addProperty("numberOfTests", connections.size());
        answer.addProperty("numberOfOrganizations", connections.stream().map(c -> c.organization().id()).distinct().count());
        answer.addProperty("numberOfCountries", connections.stream().map(c -> c.country().id()).distinct().count());
        answer.addProperty("percentUnencrypted", unencryptedShare(connections));
        return answer;
    }

    /** The share (0 to 1) of the connections that were unencrypted; 0 without connections. */
    private static double unencryptedShare(List<Connection> connections) {
        long unencrypted = connections.stream().filter(c -> c.security().id().equals("unencrypted")).count();
        return connections.isEmpty() ? 0 : (double) unencrypted / connections.size();
    }

    private static JsonArray shares(List<Connection> connections, Function<Connection, Label> dimension) {
        Map<Label, Integer> counts = new LinkedHashMap<>();
        for (Connection connection : connections) {
            counts.merge(dimension.apply(connection), 1, Integer::sum);
        }
        JsonArray items = new JsonArray();
        counts.forEach((label, count) -> {
            JsonObject item = new JsonObject();
            item.addProperty("id", label.id());
            item.addProperty("name", label.name());
            item.addProperty("percent", Math.round(count * 1000.0 / connections.size()) / 10.0);
            items.add(item);
        });
        return items;
    }

    /**
     * The peers of the latest netstat upload, if it came after `since`: rows with a remote address
     * and port, each with its organization and country (IP table), encryption (by remote port) and
     * application (the uid's package in the latest network upload).
     */
    List<Connection> connections(StubServer.Device device, long since) {
        List<Connection> connections = new ArrayList<>();
        JsonObject netstat = data(device, "netstat");
        if (netstat == null || device.artifacts.get("netstat").receivedAt() < since) {
            return connections;
        }
        Map<String, String> packages = new HashMap<>();
        JsonObject network = data(device, "network");
        for (JsonElement app : network == null ? new JsonArray() : array(network, "array")) {
            packages.putIfAbsent(app.getAsJsonObject().get("uid").getAsString(), app.getAsJsonObject().get("package-name").getAsString());
        }
        for (JsonElement element : array(netstat, "array")) {
            JsonObject row = element.getAsJsonObject();
            String address = text(row, "dest-address");
            String port = text(row, "dest-port");
            if (address == null || port == null || port.equals("0") || port.equals("-1") || "LISTEN".equals(text(row, "state"))
                    || address.startsWith("-1") || address.equals("0.0.0.0") || address.matches("0+")) {
                continue;
            }
            Label[] place = lookup(address);
            String uid = text(row, "uid");
            String app = packages.getOrDefault(uid, "uid " + uid);
            boolean encrypted = ENCRYPTED_PORTS.contains(port);
            connections.add(new Connection(encrypted ? new Label("encrypted", "Encrypted") : new Label("unencrypted", "Unencrypted"),
                    place[1], place[0], new Label(app, app)));
        }
        return connections;
    }

    /** {organization, country} of an IPv4 address; anything else is unknown. */
    private Label[] lookup(String address) {
        long ip = ipv4(address);
        for (JsonElement element : ipTable) {
            JsonObject entry = element.getAsJsonObject();
            String[] cidr = entry.get("cidr").getAsString().split("/");
            int bits = Integer.parseInt(cidr[1]);
            long mask = bits == 0 ? 0 : (0xFFFFFFFFL << (32 - bits)) & 0xFFFFFFFFL;
            if (ip >= 0 && (ip & mask) == (ipv4(cidr[0]) & mask)) {
                return new Label[] {
                        new Label(entry.get("organizationId").getAsString(), entry.get("organization").getAsString()),
                        new Label(entry.get("countryId").getAsString(), entry.get("country").getAsString())};
            }
        }
        return new Label[] {new Label("unknown", "Unknown"), new Label("unknown", "Unknown")};
    }

    private static long ipv4(String address) {
        String[] parts = address.split("\\.");
        if (parts.length != 4) {
            return -1;
        }
        long ip = 0;
        try {
            for (String part : parts) {
                ip = ip << 8 | Integer.parseInt(part);
            }
        } catch (NumberFormatException e) {
            return -1;
        }
        return ip;
    }

    /* ---------------- artifacts ---------------- */

    /** The "data" object of the device's latest successful upload for that sensor, or null. */
    private static JsonObject data(StubServer.Device device, String sensor) {
        StubServer.Artifact artifact = device.artifacts.get(sensor);
        if (artifact == null || !"ok".equals(text(artifact.json(), "status")) || !artifact.json().has("data")
                || !artifact.json().get("data").isJsonObject()) {
            return null;
        }
        return artifact.json().getAsJsonObject("data");
    }

    private static JsonArray array(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : new JsonArray();
    }

    private static boolean flag(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isBoolean() && element.getAsBoolean();
    }

    private static String text(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }
}
