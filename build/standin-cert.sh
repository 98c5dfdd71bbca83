#!/usr/bin/env bash
# Makes the stand-in server's key and self-signed certificate for the hosts it answers
# (target/standin.p12, password "standin"); the tests trust it as their trust store.
set -euo pipefail
store=$1/standin.p12
[ -f "$store" ] || keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=reversi.example -storetype PKCS12 -keystore "$store" -storepass standin -keypass standin \
  -ext SAN=dns:reversi.example,dns:reports.example,dns:www.googleapis.com,dns:oauth2.googleapis.com
