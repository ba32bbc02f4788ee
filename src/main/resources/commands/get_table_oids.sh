# GET_TABLE_OIDS: writes the table filter of a table restore for the source database of a temporary instance:
# [{"dbName", "dbOid", "tables": [{"name", "oid", "relfilenode"}]}], the tables the condition matches with their
# partitions, TOAST tables, indexes and owned sequences; prints psql's exit code (0 on success).
# Arguments (%%N$s is the N-th): 1 port, 2 source database, 3 output file, 4 condition on pg_namespace pgn and pg_class pgc.
psql -X -q -At -v ON_ERROR_STOP=1 -p %1$s -d '%2$s' -o '%3$s' <<'SQL'
with recursive tabs(oid) as (
    select pgc.oid
    from pg_class pgc join pg_namespace pgn on pgn.oid = pgc.relnamespace
    where pgc.relkind in ('r', 'p') and (%4$s)
    union
    select i.inhrelid from pg_inherits i join tabs t on t.oid = i.inhparent
), heaps(oid) as (
    select oid from tabs
    union
    select c.reltoastrelid from pg_class c join tabs t on t.oid = c.oid where c.reltoastrelid <> 0
), rels(oid) as (
    select oid from heaps
    union
    select x.indexrelid from pg_index x join heaps h on h.oid = x.indrelid
    union
    select d.objid from pg_depend d join tabs t on t.oid = d.refobjid
    where d.classid = 'pg_class'::regclass and d.deptype in ('a', 'i')
)
select json_build_array(json_build_object(
           'dbName', d.datname,
           'dbOid', d.oid::bigint,
           'tables', (select coalesce(json_agg(json_build_object(
                                 'name', format('%%I.%%I', n.nspname, c.relname),
                                 'oid', c.oid::bigint,
                                 'relfilenode', c.relfilenode::bigint) order by c.oid), '[]')
                      from rels r join pg_class c on c.oid = r.oid join pg_namespace n on n.oid = c.relnamespace)))
from pg_database d
where d.datname = current_database()
SQL
echo $?
