#!/usr/bin/env bash
# Makes, with the JDK's keytool, the key and certificate that the IP lookup stand-in serves for
# www.whatismyip.com.tw (target/ip-stand-in.p12) and a trust store holding that certificate
# (target/ip-stand-in-trust.p12), which the tests' JVM trusts. Run by Maven; never committed.
set -euo pipefail
mkdir -p "$(dirname "$0")/../target" && cd "$(dirname "$0")/../target"
[ -e ip-stand-in-trust.p12 ] && exit 0
rm -f ip-stand-in.p12 ip-stand-in.crt
keytool -genkeypair -alias whatismyip -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=www.whatismyip.com.tw -ext SAN=dns:www.whatismyip.com.tw \
    -storetype PKCS12 -keystore ip-stand-in.p12 -storepass changeit -keypass changeit
keytool -exportcert -alias whatismyip -keystore ip-stand-in.p12 -storepass changeit -file ip-stand-in.crt
keytool -importcert -noprompt -alias whatismyip -file ip-stand-in.crt \
    -storetype PKCS12 -keystore ip-stand-in-trust.p12 -storepass changeit
