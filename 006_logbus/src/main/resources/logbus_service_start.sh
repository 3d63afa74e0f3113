#!/bin/bash
# Starts the logbus daemon (LogBusApplication start_service) detached, so the caller's read of this script's output ends.
cd "$(dirname "$0")/.." || exit 1
TA_WORK_DIR=$(pwd)
nohup setsid java $JAVA_OPTS --add-opens java.base/jdk.internal.loader=ALL-UNNAMED -Dta.work.dir="$TA_WORK_DIR" \
    -Dta.log.conf="$TA_WORK_DIR/conf/logBus.conf" -cp "$TA_WORK_DIR/lib/tga-logBus-lib/*" \
    cn.thinkingdata.ta.logbus.main.LogBusApplication "${1:-start_service}" >/dev/null 2>&1 </dev/null &
