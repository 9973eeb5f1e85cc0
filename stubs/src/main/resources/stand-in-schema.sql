-- Stand-in for the ERP host platform's database: the tables that the project's SQL names, with just the
-- columns that SQL uses. Run anew (after "drop all objects") on every load of a data file.
-- A "--@ table = entity (column field, ...)" line makes the table the entity's table (id column first): it
-- holds the entity's stored rows, and what an update changes there is written back to them.

--@ t_bas_costcenter = bos_costcenter (fid id, fparentid parent, faccountorgid accountorg)
create table t_bas_costcenter (fid bigint primary key, fparentid bigint, faccountorgid bigint);

--@ t_cad_colreport = cad_colreport (fid id, fprogress progress, fduration duration)
create table t_cad_colreport (fid bigint primary key, fprogress int, fduration int);

create table t_cad_costconfigplan (forgid bigint, fpreset char(1));

create table t_org_org (fid bigint primary key, fnumber varchar(80), fname varchar(200));
