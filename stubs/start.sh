#!/bin/bash
# The start command: installs the stand-in host where needed, starts the stand-in CBStarter in the
# background and serves cbadmin with jetty on http://localhost:8080/cbadmin/.
set -eu
cd "$(dirname "$0")/.."
bash stubs/install.sh
mvn -q -B -DskipTests package
pkill -f standin.CBStarter || true
java -cp "$PWD/target/classes:$PWD/target/cbadmin-1.0.0/WEB-INF/lib/*" standin.CBStarter &
trap 'kill $!' EXIT
mvn -B -DskipTests jetty:run-war
