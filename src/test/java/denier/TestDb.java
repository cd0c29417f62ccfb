/*
 * Provides the tests' shared PostgreSQL fixture. It rebuilds denier_test from schema.sql on the
 * first connect in a JVM and then hands out fresh connections. It also builds config.ini text
 * aimed at that database and the certs/ files, and captures console output while an action runs.
 */
package denier;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The tests' own database, denier_test, made anew from schema.sql once a run, and the config.ini
 * lines that point denier at it and at the broker from tls-broker.sh.
 */
final class TestDb {

    /**
     * Comes from the "basedir" system property; if that property is unset, Paths.get throws and
     * class initialisation fails.
     */
    static final Path BASEDIR = Paths.get(System.getProperty("basedir"));
    /** DB_LOCATION of the tests' database, as config.ini gives it. */
    static final String DB_LOCATION = "//localhost:5432/denier_test";
    private static boolean created = false;

    /** A file that tls-broker.sh made in certs/. */
    static String cert(String name) {
        return BASEDIR.resolve("certs").resolve(name).toString();
    }

    /**
     * Every line ends with "\n", so tests can append further keys directly, as ConfigLoaderTest
     * does.
     */
    static String config(String mqttPort) {
        return "DB_LOCATION=" + DB_LOCATION + "\nDB_USER=postgres\nMQTT_CLIENT=denier\n"
                + "MQTT_CA_FILE=" + cert("ca.crt") + "\nMQTT_CCRT_FILE=" + cert("client.crt")
                + "\nMQTT_CKEY_FILE=" + cert("client.key") + "\nMQTT_SECURE_BROKER=localhost\n"
                + "MQTT_SECURE_PORT=" + mqttPort + "\nTLS=TLSv1.2\n";
    }

    /**
     * Synchronized, so only one thread checks and sets `created` and builds the database.
     */
    static synchronized Connection connect() throws Exception {
        if (!created) {
            try (Connection admin = DriverManager.getConnection("jdbc:postgresql://localhost:5432/postgres", "postgres", "");
                    Statement stmt = admin.createStatement()) {
                // FORCE ends sessions still attached to the database, so they cannot block the
                // drop.
                stmt.execute("DROP DATABASE IF EXISTS denier_test WITH (FORCE)");
                stmt.execute("CREATE DATABASE denier_test");
            }
            try (Connection con = open(); Statement stmt = con.createStatement()) {
                // The whole schema file is sent as one string, which the PostgreSQL driver runs
                // statement by statement.
                stmt.execute(Files.readString(BASEDIR.resolve("schema.sql")));
            }
            // Set only after the schema loads, so a failure makes the next call rebuild from
            // scratch.
            created = true;
        }
        return open();
    }

    interface Action {
        void run() throws Exception;
    }

    /** What the action prints on System.out and System.err. */
    static String printed(Action action) throws Exception {
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        // err is pointed at the same capture stream, so output from both streams lands in the
        // buffer in the order it was written.
        System.setErr(System.out);
        try {
            action.run();
        } finally {
            // Restored even when the action throws; the exception then propagates and the captured
            // text is lost.
            System.setOut(out);
            System.setErr(err);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }

    private static Connection open() throws SQLException {
        return DriverManager.getConnection("jdbc:postgresql:" + DB_LOCATION, "postgres", "");
    }
}
