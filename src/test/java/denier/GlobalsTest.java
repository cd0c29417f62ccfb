/*
 * Checks that constructing Globals loads config.ini and opens a working database connection. It
 * also checks that a reload which fails to connect prints its error line and keeps the previous
 * connection, and that log prints one line.
 */
package denier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import org.junit.jupiter.api.Test;

class GlobalsTest {

    @Test
    void initReloadsTheConnectionAndKeepsItWhenTheDatabaseFails() throws Exception {
        TestDb.connect().close();
        Files.writeString(Paths.get("config.ini"), TestDb.config("8883"));
        // Cleared so the assertions show that the constructor opened a new connection.
        Globals.connection = null;
        new Globals();
        Connection working = Globals.connection;
        assertNotNull(working);
        assertTrue(working.isValid(2));

        // Only the database name changes, so the reload fails at connecting rather than at reading
        // the file.
        Files.writeString(Paths.get("config.ini"), TestDb.config("8883").replace("denier_test", "no_such_database"));
        String printed = TestDb.printed(Globals::init);
        assertTrue(printed.contains("Няма връзка с базата данни!"), printed);
        assertSame(working, Globals.connection);
    }

    @Test
    void logPrintsItsLine() throws Exception {
        // log ends its output with the platform line separator.
        assertEquals("debug line" + System.lineSeparator(), TestDb.printed(() -> Globals.log("debug line")));
    }
}
