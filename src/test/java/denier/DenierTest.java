/*
 * Runs denier.Denier, or a variant main class, in a child JVM against the seeded test database and
 * the local TLS broker. Each run must remove only the expired users from device_users and
 * templates, clear their end dates and set their status to 1. runDenier seeds the tables, writes
 * config.ini into a temporary folder and waits for the child to exit. assertAnnounced subscribes
 * to topic "all" before the run so no publish is missed, and assertCleared reads the tables back.
 * With port 1, no broker answers, yet the database must still be cleared.
 */
package denier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The whole pass, run as the program runs: denier.Denier in a child JVM whose working folder holds
 * config.ini.
 */
class DenierTest {

    // 1001 and 1002 have expired, 1003 ends tomorrow and 1004 has no end date.
    private static final String SEED = "TRUNCATE t_users, device_users, templates;"
            + "INSERT INTO t_users VALUES (1001, 'a', now() - interval '1 day', 0),"
            + " (1002, 'b', now() - interval '1 hour', 2), (1003, 'c', now() + interval '1 day', 0),"
            + " (1004, 'd', null, 0);"
            + "INSERT INTO device_users VALUES (1001), (1001), (1002), (1003), (1004);"
            + "INSERT INTO templates VALUES ('1001'), ('1002'), ('1002'), ('1003'), ('1004');";

    @Test
    void expiredUsersAreClearedAndAnnounced(@TempDir Path dir) throws Exception {
        assertAnnounced(dir, Denier.class);
    }

    @Test
    void aClientThatLostItsConnectionReconnectsAndAnnouncesEveryUser(@TempDir Path dir) throws Exception {
        assertAnnounced(dir, DroppedClient.class);
    }

    /** Runs the pass with a client that the broker dropped, as when its connection is lost. */
    static class DroppedClient {
        /**
         * Replaces Denier.client after init, so start runs with a client whose connection the
         * broker has already closed.
         */
        public static void main(String[] args) throws Exception {
            Denier.init();
            Denier.client = sameId();
            Denier.client.connectBroker();
            // The broker drops a client when another connects with the same id.
            sameId().connectBroker();
            // Waits at most 50 × 100 ms = 5 s for connectionLost to clear the flag, and stops
            // early once it does.
            for (int i = 0; i < 50 && Denier.client.connected; i++) {
                Thread.sleep(100);
            }
            Denier.start();
        }

        private static MQTTConnection sameId() {
            return new MQTTConnection(Globals.MQTT_SECURE_BROKER, Globals.MQTT_SECURE_PORT, Globals.MQTT_CA_FILE,
                    Globals.MQTT_CCRT_FILE, Globals.MQTT_CKEY_FILE, "denier-test-dropped");
        }
    }

    private static void assertAnnounced(Path dir, Class<?> main) throws Exception {
        // A copy-on-write list, because Paho's listener thread adds to it while the test thread
        // reads its size.
        List<String> received = new CopyOnWriteArrayList<>();
        MQTTConnection subscriber = new MQTTConnection("localhost", "8883", TestDb.cert("ca.crt"),
                TestDb.cert("client.crt"), TestDb.cert("client.key"), "denier-test-subscriber");
        subscriber.connectBroker();
        assertTrue(subscriber.connected);
        subscriber.getClient().subscribe("all", (topic, message) -> received.add(new String(message.getPayload())));

        // Every run is expected to end with exit code 1.
        assertEquals(1, runDenier(dir, "8883", main));
        // Waits up to 5 s for the two expected messages.
        for (int i = 0; i < 50 && received.size() < 2; i++) {
            Thread.sleep(100);
        }
        // Leaves 300 ms more for any extra publish, so that the size check below can catch it.
        Thread.sleep(300);
        subscriber.getClient().disconnect();
        // The set comparison ignores order. The size check that follows rejects duplicates, such
        // as 1001 being announced once for each of its two device_users rows.
        assertEquals(Set.of("remove_user/1001", "remove_user/1002"), Set.copyOf(received));
        assertEquals(2, received.size());
        assertCleared();
    }

    @Test
    void databaseIsClearedWhenTheBrokerIsUnreachable(@TempDir Path dir) throws Exception {
        assertEquals(1, runDenier(dir, "1", Denier.class));
        assertCleared();
    }

    private static int runDenier(Path dir, String mqttPort, Class<?> main) throws Exception {
        try (Connection con = TestDb.connect(); Statement stmt = con.createStatement()) {
            stmt.execute(SEED);
        }
        Files.writeString(dir.resolve("config.ini"), TestDb.config(mqttPort));
        // Starts the test's own java binary with the same classpath. The working folder is the
        // temporary folder, so the child reads that config.ini, and its combined output goes to
        // out.txt.
        Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), main.getName())
                .directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile()).start();
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), "denier did not end");
        return process.exitValue();
    }

    private static void assertCleared() throws Exception {
        // end_date is reduced to 'null' or 'future' so that timestamps computed with now() need
        // not match. 1001 and 1002 lose their end dates and end with status 1, replacing 1002's
        // status 2.
        assertEquals("1001 null 1|1002 null 1|1003 future 0|1004 null 0|", rows(
                "SELECT sap, CASE WHEN end_date IS NULL THEN 'null' ELSE 'future' END, status FROM t_users ORDER BY sap"));
        assertEquals("1003|1004|", rows("SELECT user_id FROM device_users ORDER BY user_id"));
        assertEquals("1003|1004|", rows("SELECT \"user\" FROM templates ORDER BY \"user\""));
    }

    private static String rows(String query) throws Exception {
        StringBuilder out = new StringBuilder();
        try (Connection con = TestDb.connect(); Statement stmt = con.createStatement(); ResultSet rs = stmt.executeQuery(query)) {
            int columns = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                for (int i = 1; i <= columns; i++) {
                    // Columns are separated by a space and each row ends with '|'. A SQL NULL
                    // appends as "null".
                    out.append(rs.getString(i)).append(i < columns ? " " : "|");
                }
            }
        }
        return out.toString();
    }
}
