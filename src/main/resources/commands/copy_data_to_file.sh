# COPY_DATA_TO_FILE (segment stanzas): saves the rows of every table the condition matches (a partitioned table with its
# partitions' rows) from the temporary instance to <db directory>/<schema>.<table><suffix>.<segment id>.data in COPY
# text format; the <table>.sh scripts that COPY_DDL writes load them.
# Arguments (%%N$s is the N-th): 1 port, 2 source database, 3 and 4 suffix, 5 condition on pg_namespace pgn and pg_class
# pgc, 6 "true" when there is a suffix, 7 db directory, 8 segment id, 9-12 the last two again (4, 6 and 9-12 unused).
set -eo pipefail
export PGPORT=%1$s PGDATABASE='%2$s'
psql -X -At -v ON_ERROR_STOP=1 <<'SQL' | psql -X -q -v ON_ERROR_STOP=1
select format('\copy (select * from %%I.%%I) to %%L', pgn.nspname, pgc.relname,
              '%7$s/' || format('%%I.%%I', pgn.nspname, pgc.relname || '%3$s') || '.%8$s.data')
from pg_class pgc join pg_namespace pgn on pgn.oid = pgc.relnamespace
where pgc.relkind in ('r', 'p') and not pgc.relispartition and (%5$s)
SQL
