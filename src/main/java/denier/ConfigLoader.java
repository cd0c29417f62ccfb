/*
 * Reads key=value lines from config.ini in the working directory into the static Globals settings,
 * then loads the PostgreSQL driver and opens a database connection from the loaded DB_LOCATION,
 * DB_USER and DB_PASS. All of this happens in the constructor, so the settings are read before the
 * connection is built, and getConnection hands that connection to callers. Recognised lines are
 * echoed to standard output, except the DB_PASS, MQTT_PASS and SERVER_TIME lines, which are stored
 * without being printed.
 */
package denier;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Random;

public class ConfigLoader {

    /**
     * Set once by the constructor and returned unchanged by getConnection.
     */
    Connection con;

    public ConfigLoader() throws ClassNotFoundException, SQLException {

        Path file = Paths.get("config.ini");
        Charset charset = Charset.forName("UTF-8");
        Random rand = new Random();
        // Drawn once per loader, in the range 0 to 9999, and prepended to MQTT_CLIENT, so a
        // configured id "denier" with a draw of 42 becomes "42denier".
        int randomNum = rand.nextInt(10000);
        try (BufferedReader reader = Files.newBufferedReader(file, charset)) {
            String line = null;
            String[] parser = null;

            // Lines are applied in file order, so when a key appears twice the later value
            // overwrites the earlier one in Globals.
            while ((line = reader.readLine()) != null) {

                // Splits at the first "=", so a value may be empty or contain "=". Keys are case
                // sensitive, and blank lines or unknown keys match no case and are skipped.
                parser = line.split("=", 2);

                switch (parser[0]) {

                    case "COMPANY":
                        Globals.COMPANY = parser[1];
                        System.out.println(line);
                        break;
                    case "DB_LOCATION":
                        Globals.DB_LOCATION = parser[1];
                        System.out.println(line);
                        break;
                    case "DB_USER":
                        Globals.DB_USER = parser[1];
                        System.out.println(line);
                        break;
                    case "DB_PASS":
                        Globals.DB_PASS = parser[1];
                        break;
                    case "MQTT_BROKER":
                        Globals.MQTT_BROKER = parser[1];
                        System.out.println(line);
                        break;
                    case "MQTT_PORT":
                        Globals.MQTT_PORT = parser[1];
                        System.out.println(line);
                        break;
                    case "MQTT_PASS":
                        Globals.MQTT_PASS = parser[1];
                        break;
                    case "MQTT_USER":
                        Globals.MQTT_USER = parser[1];
                        System.out.println(line);
                        break;
                    case "MQTT_CLIENT":
                        Globals.MQTT_CLIENT = randomNum + parser[1];
                        System.out.println(line);
                        break;
                    case "MQTT_CA_FILE":
                        Globals.MQTT_CA_FILE = parser[1];
                        System.out.println(line);
                        break;
                    case "MQTT_CCRT_FILE":
                        Globals.MQTT_CCRT_FILE = parser[1];
                        System.out.println(line);
                        break;
                    case "MQTT_CKEY_FILE":
                        Globals.MQTT_CKEY_FILE = parser[1];
                        System.out.println(line);
                        break;
                    case "MQTT_SECURE_BROKER":
                        Globals.MQTT_SECURE_BROKER = parser[1];
                        System.out.println(line);
                        break;
                    case "MQTT_SECURE_PORT":
                        Globals.MQTT_SECURE_PORT = parser[1];
                        System.out.println(line);
                        break;
                    case "MAC":
                        Globals.MAC = parser[1];
                        System.out.println(line);
                        break;
                    case "SERVER_TIME":
                        // Only the exact lowercase text "true" enables it; "True", "yes" or "1"
                        // all leave it false.
                        Globals.SERVER_TIME = parser[1].equals("true");
                        break;
                    case "TLS":
                        Globals.TLS = parser[1];
                        System.out.println(line);
                        break;
                }
            }
        } catch (IOException x) {
            // A missing or unreadable file is only reported here; the connection below is still
            // attempted with whatever values Globals already holds.
            System.err.format("IOException: %s%n", x);
        }
        // Loads the driver class and throws ClassNotFoundException to the caller when it is not on
        // the classpath.
        Class.forName("org.postgresql.Driver");
        con = DriverManager.getConnection("jdbc:postgresql:" + Globals.DB_LOCATION, Globals.DB_USER, Globals.DB_PASS);
    }

    public Connection getConnection() {
        return this.con;
    }

}
