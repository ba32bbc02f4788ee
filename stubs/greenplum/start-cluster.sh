#!/bin/bash
# Makes and starts the stand-in Greenplum cluster over the local PostgreSQL 15, as the current (non-root) user:
# master (content -1, archiving through pgBackRest), primary segment 0 and its synchronous streaming mirror;
# ports BASE_PORT, +1, +2. Writes BASE_DIR/env.sh for the agent and the tests. Re-running only starts them.
# Usage: start-cluster.sh [BASE_DIR [BASE_PORT]]    (defaults $HOME/adbm-gp 6000)
#        start-cluster.sh stop [BASE_DIR]
set -e
here=$(cd "${BASH_SOURCE%/*}" && pwd)
if [ "$1" = stop ]; then
    for d in master/gpseg-1 primary/gpseg0 mirror/gpseg0; do
        d=${2:-$HOME/adbm-gp}/$d
        if [ -f "$d/postmaster.pid" ]; then "$here/bin/pg_ctl" -D "$d" stop -m fast -w; fi
    done
    exit 0
fi
mkdir -p "${1:-$HOME/adbm-gp}"
base=$(cd "${1:-$HOME/adbm-gp}" && pwd) port=${2:-6000}
mdir=$base/master/gpseg-1 pdir=$base/primary/gpseg0 mirdir=$base/mirror/gpseg0
cat > "$base/env.sh" <<EOF
export PATH="$here/bin:/usr/lib/postgresql/15/bin:\$PATH"
export MASTER_DATA_DIRECTORY="$mdir" PGDATA="$mdir"
export PGPORT=$port PGDATABASE=postgres PGHOST=localhost
EOF
. "$base/env.sh"
init() { # datadir port content [extra setting]
    [ -f "$1/PG_VERSION" ] && return
    initdb -D "$1" -A trust -E UTF8 --locale=C --no-sync >/dev/null
    cat >> "$1/postgresql.conf" <<EOF
port = $2
listen_addresses = '*'
unix_socket_directories = '/tmp'
shared_buffers = 16MB
max_connections = 40
logging_collector = on
archive_mode = on
archive_command = 'pgbackrest --config=${ADBM_BASE_DIR:-$HOME/adbm}/pgbackrest/pgbackrest.conf --stanza=seg%c archive-push %p'
$4
EOF
    printf 'host all all samehost trust\nhost replication all samehost trust\n' >> "$1/pg_hba.conf"
    echo "gp_contentid = $3" > "$1/internal.auto.conf"
}
init "$mdir" "$port" -1
# the mirror streams without a slot: wal_keep_size keeps the WAL it still needs after it was stopped before its primary
init "$pdir" $((port + 1)) 0 "synchronous_standby_names = '*'
wal_keep_size = 256MB"
for d in "$mdir" "$pdir"; do
    pg_ctl -D "$d" status >/dev/null || { mkdir -p "$d/log"; pg_ctl -D "$d" -l "$d/log/startup.log" start -w >/dev/null; }
done
for db in template1 postgres; do
    psql -X -q -d $db -v ON_ERROR_STOP=1 -v host="$(hostname)" -v mport="$port" -v mdir="$mdir" -v pport=$((port + 1)) \
        -v pdir="$pdir" -v mirport=$((port + 2)) -v mirdir="$mirdir" -f "$here/catalog.sql"
done
gprecoverseg -a
echo "cluster up; source $base/env.sh"
