# COPY_DDL (master stanza), against the temporary instance:
# - tables.json: [{"<table>": ["<table>", "<partition>", ...]}] for the tables the condition matches, each name
#   "<schema>.<table><suffix>" (quoted as an identifier where needed); left blank when nothing matches;
# - with a suffix, those tables and partitions, their indexes and owned sequences take it in the temporary instance,
#   so that the DDL carries the new names;
# - ddl/<table>.sql: the schemas (created when missing) and the pg_dump DDL of the table and its partitions, in one
#   dump so that partitions are attached before the indexes are made;
# - <table>.sh: loads into the target database the rows the segment stanzas saved to
#   <root>/<prefix>*/<target database>/<table>.<segment id>.data.
# Arguments (%%N$s is the N-th): 1 port, 2 source database, 3 and 4 suffix, 5 condition on pg_namespace pgn and pg_class
# pgc, 6 tables.json; 7 port, 8 source database, 9 "true" when there is a suffix, 10 and 11 suffix, 12 as 9; 13 port,
# 14 source database, 15 and 16 ddl directory; 17 port, 18 source database, 19 db directory, 20 and 21 target database,
# 22 root directory, 23 stanza prefix, 24 timeline id, 25 target database; 26-29 ddl directory (12, 16, 26-29 unused).
set -eo pipefail
tables=$(psql -X -At -v ON_ERROR_STOP=1 -p %1$s -d '%2$s' <<'SQL'
select json_agg(json_build_object(
           format('%%I.%%I', pgn.nspname, pgc.relname || '%3$s'),
           (select json_agg(format('%%I.%%I', n.nspname, c.relname || '%4$s') order by p.level, c.relname)
            from (select pgc.oid as relid, 0 as level
                  union all
                  select t.relid, t.level from pg_partition_tree(pgc.oid) t where t.level > 0) p
            join pg_class c on c.oid = p.relid join pg_namespace n on n.oid = c.relnamespace))
       order by pgn.nspname, pgc.relname)
from pg_class pgc join pg_namespace pgn on pgn.oid = pgc.relnamespace
where pgc.relkind in ('r', 'p') and not pgc.relispartition and (%5$s)
SQL
)
printf '%%s\n' "$tables" > '%6$s'
[ -n "$tables" ] || exit 0

psql -X -q -v ON_ERROR_STOP=1 -p %7$s -d '%8$s' -v tables="$tables" <<'SQL'
\if %9$s
with listed as (
    select c.oid, n.nspname, c.relname
    from pg_class c join pg_namespace n on n.oid = c.relnamespace
    where format('%%I.%%I', n.nspname, c.relname || '%10$s') in
          (select json_array_elements_text(e.value) from json_array_elements(:'tables'::json) t, json_each(t.value) e)
)
select format('alter index %%I.%%I rename to %%I', n.nspname, i.relname, i.relname || '%11$s')
from listed l join pg_index x on x.indrelid = l.oid join pg_class i on i.oid = x.indexrelid
     join pg_namespace n on n.oid = i.relnamespace
union all
select format('alter sequence %%I.%%I rename to %%I', n.nspname, s.relname, s.relname || '%11$s')
from listed l join pg_depend d on d.refobjid = l.oid and d.classid = 'pg_class'::regclass and d.deptype in ('a', 'i')
     join pg_class s on s.oid = d.objid and s.relkind = 'S' join pg_namespace n on n.oid = s.relnamespace
union all
select format('alter table %%I.%%I rename to %%I', l.nspname, l.relname, l.relname || '%11$s')
from listed l
\gexec
\endif
SQL

psql -X -At -F $'\t' -v ON_ERROR_STOP=1 -p %13$s -d '%14$s' -v tables="$tables" <<'SQL' |
select e.key,
       string_agg(distinct format('create schema if not exists %%I;', n.nspname), ' '),
       string_agg(m.name, E'\t')
from json_array_elements(:'tables'::json) t
     cross join json_each(t.value) e
     cross join json_array_elements_text(e.value) m(name)
     join (pg_class c join pg_namespace n on n.oid = c.relnamespace) on format('%%I.%%I', n.nspname, c.relname) = m.name
group by e.key
SQL
while IFS=$'\t' read -r -a row; do
    args=()
    for name in "${row[@]:2}"; do args+=(-t "$name"); done
    { echo "${row[1]}"; pg_dump -p %13$s -d '%14$s' --schema-only "${args[@]}"; } > "%15$s/${row[0]}.sql"
done

psql -X -At -v ON_ERROR_STOP=1 -p %17$s -d '%18$s' -v tables="$tables" <<'SQL' |
select json_object_keys(t.value) from json_array_elements(:'tables'::json) t
SQL
while IFS= read -r name; do
    {
        printf '#!/bin/bash\n# Loads into the database %%s the rows of %%s that the segment stanzas saved from the timeline %%s backup.\n' \
            '%20$s' "$name" '%24$s'
        printf 'set -eo pipefail\ntable=%%q db=%%q\nfor f in %%q/%%q*/%%q/%%q.*.data; do\n' "$name" '%21$s' '%22$s' '%23$s' '%25$s' "$name"
        cat <<'LOAD'
    [ -e "$f" ] || continue
    psql -X -q -v ON_ERROR_STOP=1 -d "$db" -c "\copy $table from '$f'"
done
LOAD
    } > "%19$s/$name.sh"
done
