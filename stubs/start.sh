#!/usr/bin/env bash
# Starts the stand-ins in the background, unless they already answer:
#   S3Proxy on 127.0.0.1:9000 in place of Ceph's S3 gateway, storing objects under stubs/target/s3data;
#   TokenServer.java on 127.0.0.1:9001 in place of the token server, knowing app tokenApp with secure key tokenAppSecureKey.
# Then creates the buckets the service expects. Stop them with: kill $(cat stubs/target/*.pid)
set -eu
cd "$(dirname "$0")/.."
out=stubs/target
mkdir -p "$out/s3data"
prop() { sed -n "s/^$1=//p" src/main/resources/application.properties; }
answers() { curl -s -o /dev/null --max-time 2 "$1"; }
wait_for() {
  for _ in $(seq 120); do answers "$1" && return 0; sleep 0.5; done
  echo "start.sh: $1 does not answer, see $out/*.log" >&2; exit 1
}

if ! answers http://127.0.0.1:9000/; then
  [ -s "$out/s3proxy.classpath" ] || mvn -B -q -f stubs/pom.xml dependency:build-classpath -Dmdep.outputFile=target/s3proxy.classpath
  cat > "$out/s3proxy.properties" <<PROPS
s3proxy.endpoint=http://127.0.0.1:9000
s3proxy.authorization=none
jclouds.provider=filesystem
jclouds.filesystem.basedir=$PWD/$out/s3data
PROPS
  echo '<configuration><appender name="out" class="ch.qos.logback.core.ConsoleAppender"><encoder><pattern>%d %level %msg%n</pattern></encoder></appender><root level="INFO"><appender-ref ref="out"/></root></configuration>' > "$out/logback.xml"
  nohup java -Dlogback.configurationFile="$out/logback.xml" -cp "$(cat "$out/s3proxy.classpath")" org.gaul.s3proxy.Main --properties "$out/s3proxy.properties" \
    > "$out/s3proxy.log" 2>&1 &
  echo $! > "$out/s3proxy.pid"
fi

if ! answers http://127.0.0.1:9001/verifytoken.json; then
  mvn -B -q compile
  nohup java -cp target/classes stubs/TokenServer.java 9001 tokenApp=tokenAppSecureKey > "$out/tokenserver.log" 2>&1 &
  echo $! > "$out/tokenserver.pid"
fi

wait_for http://127.0.0.1:9000/
wait_for http://127.0.0.1:9001/verifytoken.json
for bucket in "$(prop custom.ceph.bucketName)" "$(prop custom.ceph.bucketPrefix)$(TZ=Asia/Shanghai date +%Y%m%d)"; do
  curl -s -o /dev/null -X PUT "http://127.0.0.1:9000/$bucket"
done
echo "stand-ins up: S3 on 127.0.0.1:9000 (objects in $out/s3data), token server on 127.0.0.1:9001; stop: kill \$(cat $out/*.pid)"
