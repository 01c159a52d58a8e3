#!/usr/bin/env bash
# Starts and stops the real Apache Cassandra 3.11.3 server, with the Stratio Lucene index plugin
# 3.11.3.0 (both from Maven Central), that the tests and the example talk to: one node on
# 127.0.0.1:9142 in a JVM of its own, its data under server/target/data, stopped by its PID.
#   server/cassandra.sh start     start the server alone and wait for it
#   server/cassandra.sh stop      stop it
#   server/cassandra.sh test      build, start, run the tests, stop; non-zero when a test fails
#   server/cassandra.sh example   build, start, run the README example, stop
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
run="$here/target"
java="${JAVA_HOME:+$JAVA_HOME/bin/}java"

start() {
  mkdir -p "$run"
  mvn -B -q -f "$here/pom.xml" org.apache.maven.plugins:maven-dependency-plugin:3.6.1:build-classpath \
      -Dmdep.outputFile="$run/classpath.txt"
  local jamm
  jamm=$(tr ':' '\n' < "$run/classpath.txt" | grep '/jamm-')
  rm -rf "$run/data"
  local flags=(-Xmx512m -javaagent:"$jamm"
    -Dcassandra.config="file://$here/cassandra.yaml" -Dcassandra.storagedir="$run/data"
    -Dcassandra-foreground=yes -Dcassandra.skip_wait_for_gossip_to_settle=0
    -Dcassandra.custom_query_handler_class=com.stratio.cassandra.lucene.IndexQueryHandler)
  local p
  for p in java.base/jdk.internal.misc java.base/jdk.internal.ref java.base/sun.nio.ch; do
    flags+=(--add-exports "$p=ALL-UNNAMED")
  done
  for p in java.lang java.lang.reflect java.lang.module java.io java.nio java.util java.util.concurrent \
      java.util.concurrent.atomic java.math java.net sun.nio.ch jdk.internal.loader jdk.internal.ref \
      jdk.internal.reflect jdk.internal.math jdk.internal.module jdk.internal.util.jar jdk.internal.misc; do
    flags+=(--add-opens "java.base/$p=ALL-UNNAMED")
  done
  "$java" "${flags[@]}" -cp "$(cat "$run/classpath.txt")" org.apache.cassandra.service.CassandraDaemon \
      > "$run/cassandra.log" 2>&1 &
  echo $! > "$run/cassandra.pid"
  local i
  for i in $(seq 1 180); do
    if grep -q "Starting listening for CQL clients" "$run/cassandra.log"; then
      echo "Cassandra is listening on 127.0.0.1:9142 (log: $run/cassandra.log)"
      return 0
    fi
    kill -0 "$(cat "$run/cassandra.pid")" 2>/dev/null || break
    sleep 1
  done
  tail -n 40 "$run/cassandra.log"
  stop
  echo "Cassandra did not start" >&2
  return 1
}

stop() {
  [ -f "$run/cassandra.pid" ] || return 0
  local pid i
  pid=$(cat "$run/cassandra.pid")
  kill "$pid" 2>/dev/null || true
  for i in $(seq 1 60); do
    kill -0 "$pid" 2>/dev/null || break
    sleep 1
  done
  kill -9 "$pid" 2>/dev/null || true
  rm -f "$run/cassandra.pid"
}

case "${1:-}" in
  start) start ;;
  stop) stop ;;
  test) start; trap stop EXIT; mvn -B -f "$here/../pom.xml" verify ;;
  example) start; trap stop EXIT
    mvn -B -q -f "$here/../pom.xml" test-compile org.codehaus.mojo:exec-maven-plugin:3.5.0:java \
        -Dexec.classpathScope=test -Dexec.mainClass=ru.dordania.database.lib.cassandra.example.Example ;;
  *) echo "usage: $0 start|stop|test|example" >&2; exit 2 ;;
esac
