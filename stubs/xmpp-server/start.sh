#!/usr/bin/env bash
# Starts the stand-in for the app maker's XMPP server (prosody with mod_company) on 127.0.0.1:5221,
# with the presence-status page on 127.0.0.1:9099. Its data, log and pid go to target/xmpp-server.
# Usage: stubs/xmpp-server/start.sh [stop]
set -eu
export XMPP_SERVER_DIR=$(cd "$(dirname "$0")" && pwd)
export XMPP_RUN_DIR=$XMPP_SERVER_DIR/../../target/xmpp-server
mkdir -p "$XMPP_RUN_DIR/data"
if [ -f "$XMPP_RUN_DIR/pid" ]; then
  kill "$(cat "$XMPP_RUN_DIR/pid")" 2>/dev/null || true
  rm -f "$XMPP_RUN_DIR/pid"
  sleep 1
fi
[ "${1:-}" = stop ] && exit 0
rm -rf "$XMPP_RUN_DIR/data"
# The server's TLS certificate, and for the tests (see pom.xml) a java.home: this JDK's, linked,
# with a cacerts that also trusts that certificate, since Smack 3 reads its trust store from there.
jre=$XMPP_RUN_DIR/jre
if [ ! -f "$jre/lib/security/cacerts" ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 365 -subj /CN=localhost \
    -keyout "$XMPP_RUN_DIR/localhost.key" -out "$XMPP_RUN_DIR/localhost.crt" 2>/dev/null
  jdk=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")}
  mkdir -p "$jre/lib/security"
  for f in "$jdk"/* "$jdk"/lib/* "$jdk"/lib/security/*; do
    case $f in "$jdk"/lib|"$jdk"/lib/security|*/cacerts) ;; *) ln -s "$f" "$jre${f#"$jdk"}" ;; esac
  done
  cp -L "$jdk/lib/security/cacerts" "$jre/lib/security/cacerts" && chmod u+w "$jre/lib/security/cacerts"
  keytool -importcert -noprompt -alias xmpp-server-stand-in -file "$XMPP_RUN_DIR/localhost.crt" \
    -keystore "$jre/lib/security/cacerts" -storepass changeit >/dev/null 2>&1
fi
prosody --config "$XMPP_SERVER_DIR/prosody.cfg.lua" > "$XMPP_RUN_DIR/console.log" 2>&1 &
echo $! > "$XMPP_RUN_DIR/pid"
for _ in $(seq 50); do
  if (exec 3<>/dev/tcp/127.0.0.1/5221) 2>/dev/null && (exec 3<>/dev/tcp/127.0.0.1/9099) 2>/dev/null; then
    echo "xmpp server stand-in on 127.0.0.1:5221 (domain localhost), status page on :9099"
    exit 0
  fi
  sleep 0.2
done
echo "xmpp server stand-in did not start:" >&2
tail -20 "$XMPP_RUN_DIR/console.log" "$XMPP_RUN_DIR/prosody.log" >&2
exit 1
