#!/bin/bash
# Starts the XMPP server for runs and tests: Debian's prosody on 127.0.0.1:5222 (plain) and 5223
# (direct TLS), virtual host "localhost"; its data lives in $PROSODY_BASE (default /tmp/goim-prosody).
set -e
here=$(cd "$(dirname "$0")" && pwd)
export PROSODY_BASE=${PROSODY_BASE:-/tmp/goim-prosody}
mkdir -p "$PROSODY_BASE/data" "$PROSODY_BASE/certs"
if [ ! -f "$PROSODY_BASE/certs/localhost.crt" ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=localhost \
    -keyout "$PROSODY_BASE/certs/localhost.key" -out "$PROSODY_BASE/certs/localhost.crt" 2>/dev/null
fi
if [ -f "$PROSODY_BASE/prosody.pid" ] && kill -0 "$(cat "$PROSODY_BASE/prosody.pid")" 2>/dev/null; then
  echo "prosody already runs"; exit 0
fi
nohup prosody -F --config "$here/prosody.cfg.lua" > "$PROSODY_BASE/console.log" 2>&1 &
for i in $(seq 1 50); do
  (echo > /dev/tcp/127.0.0.1/5222) 2>/dev/null && { echo "prosody listens on 127.0.0.1:5222"; exit 0; }
  sleep 0.2
done
echo "prosody did not start:"; cat "$PROSODY_BASE/console.log"; exit 1
