#!/bin/bash
# Builds the agent and the stand-in manager, starts the stand-in Greenplum cluster, the stand-in
# manager (registry on 8761, gRPC on 9091; output in stubs/manager/manager.log) and then the agent
# (gRPC on 9090) in the foreground. Run it as the cluster's non-root OS user.
# Usage: stubs/start.sh [CLUSTER_DIR]    (default $HOME/adbm-gp)
set -e
root=$(cd "${BASH_SOURCE%/*}/.." && pwd)
cd "$root"
mvn -q -B -DskipTests package
mvn -q -B -f stubs/manager/pom.xml package
stubs/greenplum/start-cluster.sh "${1:-$HOME/adbm-gp}"
. "${1:-$HOME/adbm-gp}/env.sh"
java -jar stubs/manager/target/manager.jar > stubs/manager/manager.log 2>&1 &
trap 'kill $!' EXIT
until curl -sf http://localhost:8761/eureka/apps > /dev/null; do sleep 1; done
java -jar target/adbm-agent-1.0.0.jar --eureka.instance.hostname="$(hostname)"
