#!/usr/bin/env bash
# Runs stubs/pc/PcStub.java (a stand-in for the user's desktop media server "the PC", the PIN lookup
# service and the crash-report sink) in its own network namespace "emitpc" at 10.77.0.2; the root
# namespace reaches it through the veth end emit-phone (10.77.0.1).
# Needs root and iproute2 (`ip`), plus a JDK 17 (java, keytool).
# Usage: bash stubs/pc.sh start [FOLDER] | stop | run CMD...
# State, logs and TLS files go to <repo>/target/pc (requests.log, crash-reports.log, wol.log,
# discovery.log, pc.out, pc.pid, pc-keystore.p12, truststore.jks, hosts).
set -u
REPO="$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)"
STATE="$REPO/target/pc"
NS=emitpc

stop_pc() {
    if [ -f "$STATE/pc.pid" ]; then
        pid="$(cat "$STATE/pc.pid")"
        if [ -n "$pid" ] && kill -0 "$pid" 2>/dev/null; then
            kill "$pid" 2>/dev/null
            for _ in $(seq 1 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
            kill -9 "$pid" 2>/dev/null
        fi
        rm -f "$STATE/pc.pid"
    fi
    ip netns del "$NS" 2>/dev/null
    ip link del emit-phone 2>/dev/null
    return 0
}

answers() {  # true once the stub reported all listeners up and 10.77.0.2:1554 accepts TCP (no request is sent, so nothing is logged)
    grep -q '^PcStub ' "$STATE/pc.out" 2>/dev/null || return 1
    { exec 3<>/dev/tcp/10.77.0.2/1554; } 2>/dev/null || return 1
    exec 3<&- 3>&-
}

start_pc() {
    mkdir -p "$STATE" || return 1
    local folder="${1:-$STATE/root}"
    mkdir -p "$folder" && folder="$(cd "$folder" && pwd)" || return 1
    stop_pc
    ip netns add "$NS" &&
    ip link add emit-phone type veth peer name emit-pc &&
    ip link set emit-pc netns "$NS" &&
    ip addr add 10.77.0.1/24 dev emit-phone &&
    ip link set emit-phone up &&
    ip netns exec "$NS" ip addr add 10.77.0.2/24 dev emit-pc &&
    ip netns exec "$NS" ip link set emit-pc up &&
    ip netns exec "$NS" ip link set lo up || { echo "network namespace setup failed (needs root and iproute2)" >&2; stop_pc; return 1; }
    if [ ! -f "$STATE/pc-keystore.p12" ]; then
        rm -f "$STATE/truststore.jks" "$STATE/pc.crt"
        keytool -genkeypair -alias pc -keyalg RSA -keysize 2048 -validity 3650 \
            -dname "CN=www.streaming-service.example" \
            -ext "SAN=dns:www.streaming-service.example,dns:reports.example" \
            -storetype PKCS12 -keystore "$STATE/pc-keystore.p12" -storepass changeit >/dev/null 2>&1 ||
            { echo "keytool -genkeypair failed" >&2; rm -f "$STATE/pc-keystore.p12"; stop_pc; return 1; }
    fi
    if [ ! -f "$STATE/truststore.jks" ]; then
        keytool -exportcert -alias pc -keystore "$STATE/pc-keystore.p12" -storepass changeit \
            -file "$STATE/pc.crt" >/dev/null 2>&1 &&
        keytool -importcert -noprompt -alias pc -file "$STATE/pc.crt" -storetype JKS \
            -keystore "$STATE/truststore.jks" -storepass changeit >/dev/null 2>&1 ||
            { echo "truststore creation failed" >&2; rm -f "$STATE/truststore.jks"; stop_pc; return 1; }
    fi
    printf '127.0.0.1 localhost\n10.77.0.2 www.streaming-service.example reports.example\n' > "$STATE/hosts"
    for f in requests crash-reports wol discovery; do : > "$STATE/$f.log"; done
    ip netns exec "$NS" java "$REPO/stubs/pc/PcStub.java" --root "$folder" --state "$STATE" \
        --ip 10.77.0.2 --name StubPC --port 1554 --locked-port 1555:secret \
        --pin 123456789 --pin 987654321:pinpass \
        --tls-keystore "$STATE/pc-keystore.p12" --tls-password changeit \
        --discovery --wol-port 9 > "$STATE/pc.out" 2>&1 < /dev/null &
    echo $! > "$STATE/pc.pid"
    for _ in $(seq 1 60); do
        if answers; then
            echo "PC stub runs in netns $NS at http://10.77.0.2:1554 (locked 1555, https 443), serving $folder; state in $STATE"
            return 0
        fi
        kill -0 "$(cat "$STATE/pc.pid")" 2>/dev/null || break
        sleep 0.5
    done
    echo "PC stub did not come up; see $STATE/pc.out" >&2
    stop_pc
    return 1
}

case "${1:-}" in
    start) shift; start_pc "$@" ;;
    stop) stop_pc ;;
    run)
        shift
        [ $# -gt 0 ] || { echo "usage: $0 run CMD..." >&2; exit 2; }
        trap 'stop_pc' EXIT
        trap 'exit 130' INT TERM
        start_pc || exit 1
        "$@"
        exit $?
        ;;
    *) echo "usage: $0 start [FOLDER] | stop | run CMD..." >&2; exit 2 ;;
esac
