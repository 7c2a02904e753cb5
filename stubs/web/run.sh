#!/usr/bin/env bash
# Starts (or restarts) the web stand-in in the background, or stops it: run.sh start|stop
# Settings: STUB_THROTTLE_SECONDS (a coordinate forecast asked again within it gets HTTP 429,
# default 5) and STUB_IDLE_SECONDS (the stand-in stops itself after that long without a request,
# default 600). Its TLS key and the truststore the app's JVM uses are made here with keytool.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
out=$here/../../target/stub-web
mkdir -p "$out"
pidfile=$out/pid
if [ -f "$pidfile" ]; then
  kill "$(cat "$pidfile")" 2>/dev/null || true
  rm -f "$pidfile"
fi
[ "${1:-start}" = stop ] && exit 0

if [ ! -f "$out/truststore.jks" ]; then
  keytool -genkeypair -alias stand-in -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stand-in \
    -ext SAN=dns:www.yr.no,dns:m.yr.no,dns:api.met.no,dns:fil.nrk.no,dns:api.geonames.org \
    -keystore "$out/server.p12" -storetype PKCS12 -storepass changeit -noprompt >/dev/null 2>&1
  keytool -exportcert -alias stand-in -keystore "$out/server.p12" -storepass changeit -file "$out/server.cer" >/dev/null 2>&1
  keytool -importcert -alias stand-in -file "$out/server.cer" -keystore "$out/truststore.jks" \
    -storetype JKS -storepass changeit -noprompt >/dev/null 2>&1
fi
nohup java -Dfile.encoding=UTF-8 "$here/WebStandIn.java" "$here/places.tsv" "$out/server.p12" changeit \
  "${STUB_THROTTLE_SECONDS:-5}" "${STUB_IDLE_SECONDS:-600}" > "$out/log" 2>&1 &
echo $! > "$pidfile"
for _ in $(seq 1 100); do
  if (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && (exec 3<>/dev/tcp/127.0.0.1/80) 2>/dev/null; then
    exit 0
  fi
  kill -0 "$(cat "$pidfile")" 2>/dev/null || break
  sleep 0.2
done
echo "web stand-in did not start:" >&2
cat "$out/log" >&2
exit 1
