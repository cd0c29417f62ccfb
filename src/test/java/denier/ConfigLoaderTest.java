/*
 * Checks that ConfigLoader copies known config.ini keys into Globals fields, skips blank lines and
 * unknown keys, and never prints either password. Each test first calls TestDb.connect so the test
 * database exists before ConfigLoader opens its connection.
 */
package denier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import org.junit.jupiter.api.Test;

/**
 * ConfigLoader reads config.ini from the working folder, which Surefire sets to target/test-run.
 */
class ConfigLoaderTest {

    private static final Path CONFIG = Paths.get("config.ini");

    @Test
    void valuesLandInGlobalsAndPasswordsAreNotEchoed() throws Exception {
        TestDb.connect().close();
        // `DB_PASS=db=secret` shows that only the first '=' splits key from value. `MAC=` with an
        // empty value must overwrite the preset MAC, and the blank line and UNKNOWN must leave no
        // trace.
        Files.writeString(CONFIG, TestDb.config("8883") + "COMPANY=acme\n\nUNKNOWN=skipped\nMQTT_USER=operator\n"
                + "DB_PASS=db=secret\nMQTT_PASS=mqttsecret\nSERVER_TIME=True\nMAC=\n");
        // Preset values, so the assertions prove that the file overwrote them.
        Globals.MAC = "00:11:22:33:44:55";
        Globals.SERVER_TIME = true;
        String printed = TestDb.printed(() -> assertTrue(new ConfigLoader().getConnection().isValid(2)));

        assertEquals("acme", Globals.COMPANY);
        assertEquals("operator", Globals.MQTT_USER);
        assertEquals("db=secret", Globals.DB_PASS);
        assertEquals("mqttsecret", Globals.MQTT_PASS);
        assertEquals("", Globals.MAC);
        assertEquals("8883", Globals.MQTT_SECURE_PORT);
        // "True" with a capital reads as false, while the second file's "true" sets it, so the
        // value check is case-sensitive.
        assertFalse(Globals.SERVER_TIME);
        // One to four digits come before the configured value "denier", for example "42denier".
        assertTrue(Globals.MQTT_CLIENT.matches("\\d{1,4}denier"), Globals.MQTT_CLIENT);
        assertTrue(printed.contains("COMPANY=acme") && printed.contains("MQTT_USER=operator"), printed);
        // "secret" covers both password values, since each contains that word.
        assertFalse(printed.contains("secret") || printed.contains("UNKNOWN"), printed);

        Files.writeString(CONFIG, TestDb.config("8883") + "SERVER_TIME=true\n");
        new ConfigLoader();
        assertTrue(Globals.SERVER_TIME);
    }

    @Test
    void missingFileIsReportedAndTheConnectionStillAttempted() throws Exception {
        TestDb.connect().close();
        Files.deleteIfExists(CONFIG);
        // With no file, these preset values are what let the connection still reach the test
        // database, and the IOException is printed instead of thrown.
        Globals.DB_LOCATION = TestDb.DB_LOCATION;
        Globals.DB_USER = "postgres";
        String printed = TestDb.printed(() -> assertTrue(new ConfigLoader().getConnection().isValid(2)));
        assertTrue(printed.contains("IOException"), printed);
    }
}
