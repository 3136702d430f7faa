#!/usr/bin/env bash
# Stand-ins for the product's chat server setup: starts the XMPP chat server stand-in (Debian's
# prosody with stubs/xmpp) and the business API HTTPS stand-in (standin.BusinessApiStandIn), and
# prepares the settings that point the program at this machine, all in a scratch folder:
#   tls/        self-signed keystore for the API host names, truststore holding its certificate
#   hosts       host names -> 127.0.0.1, read by the JVM through -Djdk.net.hosts.file
#   home/       program home (-Duser.home) with .Believe/Believe.config on the "in" environment
#   jvm.options the JVM options the program and the tests need (one per line; jvm.args: on one line)
# Usage: stubs/run-standins.sh [start|stop|status]   (folder: F914_STANDINS, default /tmp/f914-standins)
# Needs: prosody (apt-get install prosody), JDK 17 (keytool, javac), Maven for the classpath.
# Ports: 5222 (XMPP) and 443 (HTTPS; F914_API_PORT) on 127.0.0.1; 443 needs root or
# CAP_NET_BIND_SERVICE, as the program's https URLs carry no port.
set -euo pipefail

ROOT="$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)"
DIR="${F914_STANDINS:-/tmp/f914-standins}"
API_PORT="${F914_API_PORT:-443}"
MVN_FLAGS="${MVN_FLAGS:--q -B}"
ACCOUNTS="${F914_ACCOUNTS:-$ROOT/stubs/accounts.json}"
API_HOSTS="admin-gateway.example sso.example interface-gateway.example oa-portal.example calendar-host.example media-host.example media.example"
XMPP_HOST="im-in.example"
PROSODY_CFG="$ROOT/stubs/xmpp/prosody.cfg.lua"

export F914_XMPP_DATA="$DIR/xmpp"
export F914_XMPP_PLUGINS="$ROOT/stubs/xmpp"
export F914_ACCOUNTS="$ACCOUNTS"

running() { [ -f "$1" ] && kill -0 "$(cat "$1")" 2>/dev/null; }

stop_one() {
    local pidfile="$DIR/$1.pid"
    if running "$pidfile"; then
        kill "$(cat "$pidfile")"
        for _ in $(seq 50); do running "$pidfile" || break; sleep 0.1; done
        echo "stopped $1"
    fi
    rm -f "$pidfile"
}

port_open() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

port_free() {
    if port_open "$1"; then echo "127.0.0.1:$1 is already in use by another process" >&2; exit 1; fi
}

wait_port() {
    for _ in $(seq 100); do
        port_open "$1" && return 0
        sleep 0.2
    done
    return 1
}

prepare_tls() {
    mkdir -p "$DIR/tls"
    local pass_file="$DIR/tls/password"
    [ -s "$pass_file" ] || head -c 18 /dev/urandom | base64 | tr -d '/+=' > "$pass_file"
    PASS="$(cat "$pass_file")"
    KEYSTORE="$DIR/tls/standin-keystore.p12"
    TRUSTSTORE="$DIR/tls/truststore.p12"
    # A certificate made for other host names is made again.
    [ -f "$KEYSTORE" ] && [ -f "$TRUSTSTORE" ] && [ "$(cat "$DIR/tls/hosts" 2>/dev/null)" = "$API_HOSTS" ] && return
    rm -f "$KEYSTORE" "$TRUSTSTORE"
    local san
    san="$(printf 'dns:%s,' $API_HOSTS)"
    keytool -genkeypair -noprompt -alias standin -keyalg RSA -keysize 2048 -validity 3650 \
        -dname "CN=admin-gateway.example, O=f914 stand-in" -ext "SAN=${san%,}" \
        -storetype PKCS12 -keystore "$KEYSTORE" -storepass "$PASS" >/dev/null 2>&1
    keytool -exportcert -rfc -alias standin -keystore "$KEYSTORE" -storepass "$PASS" -file "$DIR/tls/standin.crt" >/dev/null 2>&1
    # The JDK's own CAs stay trusted next to the stand-in certificate.
    local cacerts
    cacerts="$(dirname "$(readlink -f "$(command -v java)")")/../lib/security/cacerts"
    if [ -f "$cacerts" ]; then
        keytool -importkeystore -noprompt -srckeystore "$cacerts" -srcstorepass changeit \
            -destkeystore "$TRUSTSTORE" -deststoretype PKCS12 -deststorepass "$PASS" >/dev/null 2>&1
    fi
    keytool -importcert -noprompt -alias f914-standin -file "$DIR/tls/standin.crt" \
        -storetype PKCS12 -keystore "$TRUSTSTORE" -storepass "$PASS" >/dev/null 2>&1
    echo "$API_HOSTS" > "$DIR/tls/hosts"
}

prepare_settings() {
    # jdk.net.hosts.file replaces name lookup entirely, so localhost and this host are listed too.
    {
        echo "127.0.0.1 localhost $(hostname)"
        echo "127.0.0.1 $XMPP_HOST $API_HOSTS"
    } > "$DIR/hosts"
    local conf="$DIR/home/.Believe/Believe.config"
    mkdir -p "$(dirname "$conf")"
    # curServer 2 is the "in" environment: XMPP im-in.example:5222, domain in.example,
    # REST https://admin-gateway.example/IN/Believe/. agreed: the privacy consent was given.
    [ -s "$conf" ] || echo '{"agreed":true,"curServer":2}' > "$conf"
    # The embedded browser (Chromium) reads neither the hosts file nor the trust store: the SSO relay
    # and H5 page hosts go into /etc/hosts (as root), and the program's own allow-list accepts the
    # stand-in's certificate for those two hosts.
    local web_hosts="127.0.0.1 gateway.corp.example oa-portal.example"
    grep -qF "$web_hosts" /etc/hosts 2>/dev/null || echo "$web_hosts" >> /etc/hosts 2>/dev/null \
        || echo "for the embedded browser add to /etc/hosts: $web_hosts" >&2
    cat > "$DIR/jvm.options" <<EOF
-Djdk.net.hosts.file=$DIR/hosts
-Djavax.net.ssl.trustStore=$TRUSTSTORE
-Djavax.net.ssl.trustStorePassword=$PASS
-Djavax.net.ssl.trustStoreType=PKCS12
-Duser.home=$DIR/home
-Dbelieve.jcef.certificate.allowInvalidHosts=gateway.corp.example,oa-portal.example
EOF
    # The same on one line, for -Df914.standin.jvm="$(cat jvm.args)" (pom: javafx and surefire options)
    tr '\n' ' ' < "$DIR/jvm.options" | sed 's/ $//' > "$DIR/jvm.args"
}

accounts() {
    lua5.4 - "$ACCOUNTS" <<'EOF'
package.path = "/usr/lib/prosody/?.lua;" .. package.path
package.cpath = "/usr/lib/prosody/?.so;" .. package.cpath
local data = require "util.json".decode(io.open(arg[1]):read("a"))
for _, a in ipairs(data.accounts) do print(a.userno .. "\t" .. a.password .. "\t" .. data.domain) end
EOF
}

start_xmpp() {
    mkdir -p "$F914_XMPP_DATA/certs"
    if running "$DIR/prosody.pid"; then echo "XMPP stand-in already running"; return; fi
    port_free 5222
    while IFS=$'\t' read -r user pass domain; do
        prosodyctl --config "$PROSODY_CFG" register "$user" "$domain" "$pass" >/dev/null
    done < <(accounts)
    nohup prosody -F --config "$PROSODY_CFG" > "$DIR/prosody.out" 2>&1 &
    echo $! > "$DIR/prosody.pid"
    wait_port 5222 || { echo "prosody did not start, see $DIR/prosody.out and $F914_XMPP_DATA/prosody.err" >&2; exit 1; }
    echo "XMPP stand-in (prosody) on 127.0.0.1:5222, domain in.example"
}

start_api() {
    if running "$DIR/api.pid"; then echo "API stand-in already running"; return; fi
    port_free "$API_PORT"
    local cp_file="$DIR/classpath.txt"
    if [ ! -s "$cp_file" ] || [ "$ROOT/pom.xml" -nt "$cp_file" ]; then
        (cd "$ROOT" && mvn $MVN_FLAGS dependency:build-classpath -Dmdep.outputFile="$cp_file" -Dmdep.includeScope=runtime) \
            > "$DIR/mvn.out" 2>&1 || { cat "$DIR/mvn.out" >&2; exit 1; }
    fi
    local classes="$ROOT/target/classes"
    if [ ! -f "$classes/standin/BusinessApiStandIn.class" ]; then
        # Not compiled by Maven yet: build the stand-in alone.
        classes="$DIR/standin-classes"
        rm -rf "$classes"
        mkdir -p "$classes"
        javac -nowarn -d "$classes" -cp "$(cat "$cp_file")" "$ROOT"/stubs/standin/*.java
    fi
    local home_data=()
    [ -f "$ROOT/stubs/standin/home-data.json" ] && home_data=(--home-data "$ROOT/stubs/standin/home-data.json")
    nohup java -cp "$classes:$(cat "$cp_file")" standin.BusinessApiStandIn --port "$API_PORT" \
        --keystore "$KEYSTORE" --storepass "$PASS" --accounts "$ACCOUNTS" --data "$DIR/api-data" "${home_data[@]}" \
        > "$DIR/api.out" 2>&1 &
    echo $! > "$DIR/api.pid"
    wait_port "$API_PORT" || { echo "API stand-in did not start, see $DIR/api.out" >&2; exit 1; }
    echo "API stand-in (HTTPS) on 127.0.0.1:$API_PORT for: $API_HOSTS"
}

case "${1:-start}" in
    start)
        mkdir -p "$DIR"
        prepare_tls
        prepare_settings
        start_xmpp
        start_api
        echo "JVM options for the program and the tests ($DIR/jvm.options):"
        cat "$DIR/jvm.options"
        ;;
    stop)
        stop_one api
        stop_one prosody
        ;;
    status)
        for s in prosody api; do running "$DIR/$s.pid" && echo "$s running" || echo "$s stopped"; done
        ;;
    *)
        echo "usage: $0 [start|stop|status]" >&2
        exit 2
        ;;
esac
