/*
 * Opens a TLS connection to an MQTT broker. Each connect attempt builds a fresh SSLContext from a
 * CA certificate file, a client certificate and a PEM private key. connectBroker creates the Paho
 * client on its first call and registers a callback whose only effect is to clear the shared
 * `connected` flag when the connection is lost. It then connects using options that carry the TLS
 * socket factory. getClient returns null until connectBroker has been called once.
 */
package denier;

import java.io.FileInputStream;
import java.io.FileReader;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Client of the secure MQTT broker: TLS that trusts the CA file, with the client certificate and
 * key as the client's identity.
 */
public class MQTTConnection {

    /**
     * Volatile because Paho's callback thread writes it while other threads poll it, as the wait
     * loop in DenierTest does.
     */
    public volatile boolean connected = false;

    private final String broker;
    private final String port;
    private final String caFile;
    private final String crtFile;
    private final String keyFile;
    private final String clientId;
    /**
     * Created lazily in connectBroker and kept for retries, so every attempt uses the same client
     * id and in-memory persistence.
     */
    private MqttClient client;

    public MQTTConnection(String broker, String port, String caFile, String crtFile, String keyFile, String clientId) {
        this.broker = broker;
        this.port = port;
        this.caFile = caFile;
        this.crtFile = crtFile;
        this.keyFile = keyFile;
        this.clientId = clientId;
    }

    /**
     * Connects to ssl://broker:port. A failure is logged and leaves connected false; a later call
     * tries again with the same client. connected turns false again when the broker drops the
     * connection.
     */
    public void connectBroker() {
        try {
            // Only the first call builds the client and registers the callback; later calls reuse
            // it.
            if (client == null) {
                client = new MqttClient("ssl://" + broker + ":" + port, clientId, new MemoryPersistence());
                client.setCallback(new MqttCallback() {
                    @Override
                    public void connectionLost(Throwable cause) {
                        connected = false;
                    }

                    // Incoming messages are ignored here, so callers such as DenierTest pass their
                    // own listener to subscribe.
                    @Override
                    public void messageArrived(String topic, MqttMessage message) {
                    }

                    @Override
                    public void deliveryComplete(IMqttDeliveryToken token) {
                    }
                });
            }
            MqttConnectOptions options = new MqttConnectOptions();
            // The certificate and key files are reread on every attempt. A missing file or a parse
            // error throws into the catch below and leaves `connected` unchanged.
            options.setSocketFactory(sslContext().getSocketFactory());
            client.connect(options);
            // Reached only after connect returns without throwing.
            connected = true;
        } catch (Exception ex) {
            // Logged with no message text, so callers must read `connected` to learn the outcome.
            Logger.getLogger(MQTTConnection.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public MqttClient getClient() {
        return client;
    }

    /**
     * Both keystores start empty in memory, with the default keystore type. One holds the trusted
     * CA and the other holds this client's key and certificate chain.
     */
    private SSLContext sslContext() throws Exception {
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        // The same array seals the key entry and later unlocks it in keys.init, so the two uses
        // must match or init fails.
        char[] password = "denier".toCharArray();

        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        // load(null, null) initialises an empty keystore; setting an entry before this throws.
        trusted.load(null, null);
        try (FileInputStream in = new FileInputStream(caFile)) {
            // generateCertificate reads one certificate, so only the first one in the CA file is
            // trusted.
            trusted.setCertificateEntry("ca", factory.generateCertificate(in));
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);

        KeyStore own = KeyStore.getInstance(KeyStore.getDefaultType());
        own.load(null, null);
        try (FileInputStream in = new FileInputStream(crtFile); PEMParser pem = new PEMParser(new FileReader(keyFile))) {
            // PKCS#1 ("BEGIN RSA PRIVATE KEY") reads as a key pair, PKCS#8 ("BEGIN PRIVATE KEY") as key info.
            Object key = pem.readObject();
            JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
            // Any other PEM object, such as an encrypted key, fails the cast with a
            // ClassCastException, which connectBroker logs.
            PrivateKey privateKey = key instanceof PEMKeyPair
                    ? converter.getKeyPair((PEMKeyPair) key).getPrivate()
                    : converter.getPrivateKey((PrivateKeyInfo) key);
            // The chain holds only the first certificate from crtFile, stored under the alias
            // "client".
            own.setKeyEntry("client", privateKey, password, new Certificate[]{factory.generateCertificate(in)});
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(own, password);

        // Globals.TLS names the protocol, for example "TLSv1.2" as TestDb.config writes it.
        SSLContext context = SSLContext.getInstance(Globals.TLS);
        // A null SecureRandom lets the provider use its default source.
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        return context;
    }
}
