#!/bin/bash
# STAND-IN for the signer's USB crypto token: SoftHSM2, a software PKCS#11 token from Debian.
# Run as root. It (re)creates one token, labelled "websigner", with user PIN 1234, holding an RSA
# key and a self-signed certificate (key usage digitalSignature, nonRepudiation), and links
# SoftHSM's library at the first token library path that LinuxStore and MACStore try. It also
# writes the same key and certificate to stubs/token/windows-my.p12 (password "changeit") for
# the Windows store stand-in.
set -euo pipefail
PIN=1234
LABEL=websigner
DIR="$(cd "$(dirname "$0")" && pwd)/token"
LINK=/usr/lib/WatchData/eMudhra_3.4.3/lib/libwdpkcs_eMudhra_343.so

if [ ! -e /usr/lib/softhsm/libsofthsm2.so ]; then
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq softhsm2 openssl >/dev/null
fi
mkdir -p "$(dirname "$LINK")" "$DIR"
ln -sf /usr/lib/softhsm/libsofthsm2.so "$LINK"

softhsm2-util --delete-token --token "$LABEL" >/dev/null 2>&1 || true
softhsm2-util --init-token --free --label "$LABEL" --pin "$PIN" --so-pin 12345678 >/dev/null

openssl req -x509 -newkey rsa:2048 -nodes -days 365 -subj "/CN=Websigner Test/O=Websigner" \
    -addext "keyUsage=critical,digitalSignature,nonRepudiation" \
    -keyout "$DIR/key.pem" -out "$DIR/cert.pem" 2>/dev/null
rm -f "$DIR/windows-my.p12"
openssl pkcs12 -export -name websigner -inkey "$DIR/key.pem" -in "$DIR/cert.pem" \
    -passout pass:changeit -out "$DIR/windows-my.p12"

printf 'name = SoftHSM\nlibrary = %s\n' "$LINK" > "$DIR/pkcs11.cfg"
keytool -importkeystore -noprompt -srckeystore "$DIR/windows-my.p12" -srcstoretype PKCS12 \
    -srcstorepass changeit -destkeystore NONE -deststoretype PKCS11 -addprovider SunPKCS11 \
    -providerArg "$DIR/pkcs11.cfg" -deststorepass "$PIN" >/dev/null
softhsm2-util --show-slots | grep -E "^Slot|Label"
