#!/bin/bash
# Restarts the collector: run by it from its working directory, waits until that collector has
# exited and its itomagent.lck is gone, then starts it again with the same command line,
# in a FIPS-mode JVM (BCFKS stores, bc-fips provider) once the collector is in FIPS mode.
pid=$PPID
until [ "$pid" -le 1 ] || tr '\0' ' ' < "/proc/$pid/cmdline" | grep -q RemoteCollectorStarter; do
    read -r _ pid _ < <(sed 's/.*) //' "/proc/$pid/stat")
done
[ "$pid" -gt 1 ] || { echo "NFGRestart: no running collector found"; exit 1; }
mapfile -d '' cmd < "/proc/$pid/cmdline"
while kill -0 "$pid" 2>/dev/null; do sleep 1; done
for _ in $(seq 30); do [ -e itomagent.lck ] || break; sleep 1; done
if grep -q '^FIPS_MODE=true' conf/sensor/Conf.properties && [[ "${cmd[*]}" != *-Djava.security.properties* ]]; then
    cmd=("${cmd[0]}" "-Djava.security.properties=$PWD/tools/fips/conf/fips.security" -Djavax.net.ssl.trustStoreType=BCFKS -Djavax.net.ssl.keyStoreType=BCFKS "${cmd[@]:1}")
fi
echo "NFGRestart: starting ${cmd[*]}"
exec "${cmd[@]}"
