package denier;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Process-wide settings. ConfigLoader overwrites fields from config.ini, and keys absent from the
 * file keep the defaults here.
 */
public class Globals {

    public static String VERSION = "2.0.0"; // version of app

    static String COMPANY; // name of company
    static String DB_LOCATION;//the location of the postgres database
    static String DB_USER;//username for database connection
    static String DB_PASS;//password for database connection
    static String FILE_LOCATION; //the directory of the template files
    static String MQTT_BROKER; //the mqtt broker ip to connect
    static String MQTT_PORT; //the mqtt broker port on broker
    static String MQTT_PASS = ""; // the mqtt broker password for connection
    static String MQTT_USER = "";//the mqtt broker username for connection
    static String MQTT_CLIENT; //the mqtt client id -> must be unique for every app connected to the broker

    static String MQTT_CA_FILE = "";
    static String MQTT_CCRT_FILE = "";
    static String MQTT_CKEY_FILE = "";
    static String MQTT_SECURE_BROKER = "";
    static String MQTT_SECURE_PORT = "";
    static String MAC = ""; //the mac address of the server where the app runs

    public static String TLS = "TLSv1.2"; //for change to tls 1.3 -> TLSv1.3
    static boolean DEBUG = true;    // true to print debug info
    static boolean SERVER_TIME = false; //true - use server time, false - use device time

    public static Connection connection = null;          //  Database connection
    /**
     * Indexed by QoS level 0 to 2.
     */
    public static String[] qos_list = {"QoS 0", "QoS 1", "QoS 2"};

    // Device roles
    static String ENROLMENT_DEVICE = "enrollment";
    static String ACCESS_DEVICE = "access";
    static String ENROLMENT_ACCESS_DEVICE = "enroll_access";

    static int MAX_FINGERS = 200; //Maximum fingerprints on the device
    public static String ADMIN_LOCATION;
    public static String ADMIN_DEPARTMENT;

    ConfigLoader config;

    /**
     * Every instance re-runs init, opening a further connection.
     */
    public Globals() {
        init();
    }

    /**
     * Each call builds a new ConfigLoader, which rereads config.ini, draws a new MQTT_CLIENT
     * prefix and opens a new connection into connection.
     */
    public static void init() {
        try {
            ConfigLoader config = new ConfigLoader();
            connection = config.getConnection();
        } catch (ClassNotFoundException | SQLException ex) {
            // On failure connection keeps its previous value and only a message is printed.
            System.out.println("Няма връзка с базата данни!");
        }
    }

    public static void log(String str) {
        // DEBUG defaults to true and is not read from config.ini.
        if (Globals.DEBUG) {
            System.out.println(str);
        }
    }

}
