#!/bin/sh
# Starts the secure MQTT broker that denier connects to: Mosquitto on 127.0.0.1:8883, TLS, and a
# client certificate required. Makes a CA, a server certificate and a client certificate and key
# into certs/ when they are missing. Does nothing when that broker already listens.
set -e
cd "$(dirname "$0")"
ss -ltn | grep -q '127.0.0.1:8883 ' && exit 0
command -v mosquitto >/dev/null || { apt-get update && apt-get install -y mosquitto; }
mkdir -p certs
cd certs
if [ ! -f client.key ]; then
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=denier-ca -keyout ca.key -out ca.crt
    openssl req -newkey rsa:2048 -nodes -subj /CN=localhost -keyout server.key -out server.csr
    printf 'subjectAltName=DNS:localhost,IP:127.0.0.1\n' > server.ext
    openssl x509 -req -in server.csr -CA ca.crt -CAkey ca.key -CAcreateserial -days 3650 -extfile server.ext -out server.crt
    openssl req -newkey rsa:2048 -nodes -subj /CN=denier -keyout client.key -out client.csr
    openssl x509 -req -in client.csr -CA ca.crt -CAkey ca.key -CAcreateserial -days 3650 -out client.crt
    # Mosquitto started as root drops to its own user, which must read the keys.
    chmod 644 server.key client.key
fi
cat > mosquitto.conf <<CONF
listener 8883 127.0.0.1
cafile $PWD/ca.crt
certfile $PWD/server.crt
keyfile $PWD/server.key
require_certificate true
use_identity_as_username true
CONF
mosquitto -d -c mosquitto.conf
for i in $(seq 50); do
    ss -ltn | grep -q '127.0.0.1:8883 ' && exit 0
    sleep 0.1
done
echo "tls-broker.sh: Mosquitto does not listen on 127.0.0.1:8883" >&2
exit 1
