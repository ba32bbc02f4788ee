-- Stand-in for the Greenplum catalog objects the agent reads, over one master database. Run per database with
-- psql -v host=.. -v mport=.. -v mdir=.. -v pport=.. -v pdir=.. -v mirport=.. -v mirdir=.. (master, segment 0, mirror).
set client_min_messages = warning;
create extension if not exists dblink;
create table if not exists gp_segment_configuration (dbid smallint primary key, content smallint not null,
    role "char" not null, preferred_role "char" not null, mode "char" not null, status "char" not null,
    port int not null, hostname text, address text, datadir text);
delete from gp_segment_configuration;
insert into gp_segment_configuration values
    (1, -1, 'p', 'p', 'n', 'u', :mport, :'host', :'host', :'mdir'),
    (2, 0, 'p', 'p', 's', 'u', :pport, :'host', :'host', :'pdir'),
    (3, 0, 'm', 'm', 's', 'u', :mirport, :'host', :'host', :'mirdir');
create schema if not exists gp_toolkit;
-- The setting on the master and on each primary segment, as Greenplum's gp_toolkit view gives it.
create or replace function gp_toolkit.gp_param_setting(text)
returns table (paramsegment int, paramname text, paramvalue text) language sql as $$
    select s.content, $1, case when s.content = -1 then current_setting($1)
        else (select v from dblink(format('host=localhost port=%s dbname=postgres', s.port),
                                   format('select current_setting(%L)', $1)) as t(v text)) end
    from gp_segment_configuration s where s.role = 'p' order by s.content
$$;
create or replace function gp_request_fts_probe_scan() returns boolean language sql as 'select true';
