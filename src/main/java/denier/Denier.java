/*
 * Runs once as a batch job that revokes users whose end date has passed. It loads configuration
 * and a database connection, then connects to the secure MQTT broker. For each expired user it
 * removes their device assignments and templates, resets their t_users row, and publishes a
 * removal message. The static dbConnection and client fields carry state between these steps, so
 * init must run before startBroker and both must run before start, which ends the process.
 */
package denier;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class Denier {

    public static Connection dbConnection;
    public static boolean connected = false;
    /**
     * Created by startBroker; start dereferences it, so it must be set first.
     */
    public static MQTTConnection client = null;

    public static void main(String[] args) {
        System.out.println("Version:" + Globals.VERSION);
        init();
        startBroker();
        start();

    }

    public static void init() {
        ConfigLoader conf = null;
        try {
            conf = new ConfigLoader();
            // When the connection fails, the SQLException is printed and the job ends.
            dbConnection = conf.getConnection();
        } catch (ClassNotFoundException ex) {
            Logger.getLogger(Denier.class.getName()).log(Level.SEVERE, null, ex);
        } catch (SQLException ex) {
            System.out.println(ex.getLocalizedMessage());
            System.exit(1);
        }
    }

    public static void start() {
        List<String> list = readUsers4delete();
        list.forEach((u) -> {
            // Recovers the sap from the "remove_user/<sap>" entry, e.g. "remove_user/1234" gives
            // "1234".
            String sap = u.split("/")[1];
            // Each of the three database calls catches its own SQLException, so a failure in one
            // still lets the next run for the same user.
            deleteFromDeviceDB(sap);
            deleteEndDateAndStatus(sap);
            deleteUserTemplates(sap);
        });
        // Publishing runs as a second pass, after the database changes for every user have been
        // made.
        list.forEach((u) -> {
            System.out.println("u: " + u);

            try {
                // A dropped connection is retried once per user; if the retry fails, the message
                // for that user is not sent.
                if (!client.connected) {
                    client.connectBroker();
                }
                if (client.connected) {
                    client.getClient().publish("all", new MqttMessage(u.getBytes()));
                }
            } catch (MqttException ex) {
                Logger.getLogger(Denier.class.getName()).log(Level.SEVERE, null, ex);
            }
        });

        try {
            client.getClient().disconnect();
        } catch (MqttException ex) {
            Logger.getLogger(Denier.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Exits with status 1 even when every step succeeded, including when no users had expired.
        System.exit(1);
    }

    private static List<String> readUsers4delete() {
        List<String> list = new ArrayList<>();

        try {

            // Rows with a null end_date never satisfy the comparison, which is why
            // deleteEndDateAndStatus clearing it stops a user from being picked up again. On an
            // SQL error the list built so far is returned.
            String query = "SELECT sap,name FROM t_users WHERE end_date < now();";
            try (Statement stmt = dbConnection.createStatement()) {
                ResultSet rs = stmt.executeQuery(query);
                while (rs.next()) {
                    list.add("remove_user/" + rs.getString("sap"));
                }
            }

        } catch (SQLException ex) {
            Logger.getLogger(Denier.class.getName()).log(Level.SEVERE, null, ex);
        }
        return list;
    }

    private static void startBroker() {
        Random rand = new Random();
        int randomNum = rand.nextInt(10000);
        // The id is MQTT_CLIENT plus a second random draw, so "42denier" with a draw of 7 becomes
        // "42denier7".
        client = new MQTTConnection(
                Globals.MQTT_SECURE_BROKER,
                Globals.MQTT_SECURE_PORT,
                Globals.MQTT_CA_FILE,
                Globals.MQTT_CCRT_FILE,
                Globals.MQTT_CKEY_FILE,
                Globals.MQTT_CLIENT + randomNum);
        client.connectBroker();
    }

    private static void deleteFromDeviceDB(String u) {

        String query = "DELETE FROM device_users WHERE user_id = ?";

        try (PreparedStatement stmt = dbConnection.prepareStatement(query)) {
            // Types.OTHER sends the string without a fixed SQL type, letting PostgreSQL convert it
            // to the user_id column's type; deleteUserTemplates instead binds it as text with
            // setString.
            stmt.setObject(1, u, Types.OTHER);
            stmt.executeUpdate();
        } catch (SQLException ex) {
            Logger.getLogger(Denier.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    private static void deleteEndDateAndStatus(String u) {
        String query = "UPDATE t_users SET end_date = null, status = 1 WHERE sap = ?";
        try (PreparedStatement stmt = dbConnection.prepareStatement(query)) {
            stmt.setObject(1, u, Types.OTHER);
            stmt.executeUpdate();
        } catch (SQLException ex) {
            Logger.getLogger(Denier.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private static void deleteUserTemplates(String u) {
        String query = "DELETE FROM templates WHERE templates.user = ?";
        try (PreparedStatement stmt = dbConnection.prepareStatement(query)) {
            stmt.setString(1, u);
            stmt.executeUpdate();
        } catch (SQLException ex) {
            Logger.getLogger(Denier.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private static void delay(int delay) {
        try {
            Thread.sleep(delay);
        } catch (InterruptedException ex) {
            Logger.getLogger(Denier.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
