#!/usr/bin/env bash
# Runs the server and client as README says and checks what the client prints.
cd "$(dirname "$0")/../.."
passed=0
failed=0

# Keeps the lines the checks read, with the varying parts masked.
client() {
    mvn -q exec:java -Dexec.args="$1" 2>&1 | grep -oE '(row-|found|serTest:|failover[12]:).*|[A-Za-z/]+ error:' \
        | sed -E 's/[0-9]+ bytes/N bytes/; s/ on [0-9]+@.*/ on PID@host/'
}

expect() {
    if [ "$2" = "$3" ]; then
        passed=$((passed + 1))
    else
        failed=$((failed + 1))
        printf 'FAIL: %s, got:\n%s\n' "$1" "$2"
    fi
}

log=$(mktemp)
mvn -q compile exec:java -Dexec.mainClass=org.apache.openejb.server.Main -Dexec.args="--conf openejb.xml" > "$log" 2>&1 &
server=$!
for i in $(seq 120); do
    grep -q 'Ready!' "$log" && break
    sleep 1
done

expect "create and list" "$(client)" "row-0 1 sqljdemo1 200.0
row-1 2 sqljdemo2 400.0
row-2 3 sqljdemo3 600.0
row-3 4 sqljdemo4 800.0
found 4 SqljDemos"

expect "serTest twice on the last bean" "$(client 'SerTest bogus sertest' | grep serTest)" \
"serTest: handle of sqljdemo4 serialized to N bytes, restored with primary key 8
serTest: handle of sqljdemo4 serialized to N bytes, restored with primary key 8"

expect "failover waits at each pause" "$({ echo x; sleep 20; kill $server; sleep 5; } | client 'failover failover' | grep failover)" \
"failover1: read sqljdemo4 800.0 on PID@host
failover2: read sqljdemo4 800.0 on PID@host
failover1: read sqljdemo4 800.0 on PID@host"

wait $server
rm "$log"
expect "no server" "$(client)" "Communication error:"

echo "$passed passed, $failed failed"
[ "$failed" = 0 ]
