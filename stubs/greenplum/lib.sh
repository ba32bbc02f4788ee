# Sourced by the stand-in wrappers in bin/: the real PostgreSQL binaries, and the Greenplum-only
# "-c gp_session_role=..." / "-c gp_role=..." options dropped from PGOPTIONS and the arguments (also inside -o "...").
PGBIN=/usr/lib/postgresql/15/bin
shopt -s extglob
strip_gp() { printf %s "${1//@(-c|--)?( )gp_?(session_)role=+([! ])/}"; }
[ -n "$PGOPTIONS" ] && export PGOPTIONS=$(strip_gp "$PGOPTIONS")
gp_args() {
    ARGS=()
    while [ $# -gt 0 ]; do
        if [ "$1" = -c ] && [[ $2 == gp_?(session_)role=* ]]; then shift 2; continue; fi
        [[ $1 == @(-c|--)gp_?(session_)role=* ]] || ARGS+=("$(strip_gp "$1")")
        shift
    done
}
gp_args "$@"
