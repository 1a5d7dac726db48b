#!/bin/sh
# Makes the test CA, the broker's TLS key and certificate, and the app's client key store
# (src/main/assets/bar.control.bks + rootCA.crt). Run from anywhere; reuses ca.key if present.
set -e
cd "$(dirname "$0")"
ROOT=../..
PASS=mctbroker
BCPROV=${BCPROV:-$HOME/.m2/repository/org/bouncycastle/bcprov-jdk18on/1.86/bcprov-jdk18on-1.86.jar}
[ -f "$BCPROV" ] || (cd /tmp && mvn -q dependency:get -Dartifact=org.bouncycastle:bcprov-jdk18on:1.86)
TMP=$(mktemp -d)

if [ ! -f ca.key ]; then
    openssl req -x509 -newkey rsa:2048 -nodes -keyout ca.key -out ca.crt -days 36500 -subj "/CN=Test MQTT CA"
fi

openssl req -newkey rsa:2048 -nodes -keyout server.key -out "$TMP/server.csr" -subj "/CN=localhost"
printf 'subjectAltName=DNS:localhost,IP:127.0.0.1\n' > "$TMP/server.ext"
openssl x509 -req -in "$TMP/server.csr" -CA ca.crt -CAkey ca.key -CAcreateserial -out server.crt \
    -days 36500 -extfile "$TMP/server.ext"

openssl req -newkey rsa:2048 -nodes -keyout "$TMP/client.key" -out "$TMP/client.csr" -subj "/CN=bar.control"
openssl x509 -req -in "$TMP/client.csr" -CA ca.crt -CAkey ca.key -CAcreateserial -out "$TMP/client.crt" -days 36500
openssl pkcs12 -export -in "$TMP/client.crt" -inkey "$TMP/client.key" -certfile ca.crt -name bar.control \
    -passout pass:$PASS -out "$TMP/client.p12"

mkdir -p $ROOT/src/main/assets
rm -f $ROOT/src/main/assets/bar.control.bks
keytool -importkeystore -noprompt -srckeystore "$TMP/client.p12" -srcstoretype PKCS12 -srcstorepass $PASS \
    -destkeystore $ROOT/src/main/assets/bar.control.bks -deststoretype BKS -deststorepass $PASS -destkeypass $PASS \
    -providerclass org.bouncycastle.jce.provider.BouncyCastleProvider -providerpath "$BCPROV"
cp ca.crt $ROOT/src/main/assets/rootCA.crt
rm -rf "$TMP" ca.srl
