#!/bin/bash
# Installs the stand-in host (run as root, safe to run again): the Debian packages the code calls,
# the server home /opt/siemens/CSTA (host scripts, driver stand-in, keystore, configuration
# database from core.sql, logs) and the BLF home /opt/blf. Existing configuration is kept; with
# --fresh (the test command) both homes are first removed, so all is laid anew from the shipped data.
set -eu
stubs=$(cd "$(dirname "$0")" && pwd)
home=/opt/siemens/CSTA
[ "${1:-}" != --fresh ] || rm -rf $home /opt/blf
missing=""
for tool in sudo:sudo pgrep:procps rpm:rpm sqlite3:sqlite3 hostname:hostname; do
  command -v "${tool%%:*}" > /dev/null || missing="$missing ${tool#*:}"
done
if [ -n "$missing" ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $missing
fi
mkdir -p $home/bin $home/config $home/data $home/Logs/Connections $home/distribution/exe /opt/blf/Log
install -m 755 "$stubs"/host/bin/* $home/bin/
install -m 755 "$stubs"/host/cbdriver4000 $home/distribution/exe/
ln -sfn "$(readlink -f "$(command -v java)")" $home/distribution/exe/cica
[ -f $home/config/keystore.jks ] || keytool -genkeypair -noprompt -storetype JKS -keystore $home/config/keystore.jks \
  -storepass changeit -keypass changeit -alias cbadmin -dname CN=localhost -keyalg RSA -validity 3650 2> /dev/null
[ -f $home/data/core.db ] || sqlite3 $home/data/core.db < "$stubs/core.sql"
install -m 755 "$stubs"/host/api2hipath /opt/blf/
[ -f /opt/blf/blf_config ] || cp "$stubs"/host/blf_config /opt/blf/
echo "Version=stand-in 1.0" > /opt/blf/version
[ -n "$(ls /opt/blf/Log)" ] || echo "$(date '+%F %T') BLF stand-in installed" > /opt/blf/Log/blf_log.txt
