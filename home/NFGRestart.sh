#!/bin/bash
# Restarts the collector: run by it from its working directory, waits until that collector has
# exited and its itomagent.lck is gone, then starts it again with the same command line.
pid=$PPID
until [ "$pid" -le 1 ] || tr '\0' ' ' < "/proc/$pid/cmdline" | grep -q RemoteCollectorStarter; do
    read -r _ pid _ < <(sed 's/.*) //' "/proc/$pid/stat")
done
[ "$pid" -gt 1 ] || { echo "NFGRestart: no running collector found"; exit 1; }
mapfile -d '' cmd < "/proc/$pid/cmdline"
while kill -0 "$pid" 2>/dev/null; do sleep 1; done
for _ in $(seq 30); do [ -e itomagent.lck ] || break; sleep 1; done
echo "NFGRestart: starting ${cmd[*]}"
exec "${cmd[@]}"
