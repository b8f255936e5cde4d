-- The tables that the project's own SQL (src/main/scala/Alerting/dao) reads and writes.
create table if not exists chroniques_hydro (codestation integer, typeid integer, datemesure timestamp, valeurmesure double precision);
create table if not exists chroniques_brutes (codepiezometre integer, typeid integer, datemesure timestamp,
  valeurmesure double precision, valeurngf double precision);
create table if not exists chroniques_pluvio (codepluviometre integer, typeid integer, datemesure timestamp, valeurmesure double precision);

create table if not exists evenements_hydro (codestation integer, numero double precision, dateevenement timestamp,
  heureevenement timestamp, type varchar(1), probleme varchar, datemaj timestamp, loginmaj varchar, datecloture timestamp);
create table if not exists evenements (codepiezometre integer, numero integer, dateevenement timestamp,
  heureevenement timestamp, type varchar(1), probleme varchar, datemaj timestamp, loginmaj varchar, datecloture timestamp);
create table if not exists evenements_pluvio (codepluviometre integer, numero integer, dateevenement timestamp,
  heureevenement timestamp, type varchar(1), probleme varchar, datemaj timestamp, loginmaj varchar, datecloture timestamp);
-- id is written as coalesce(max(id),0)+1: no unique key.
create table if not exists evenements_city (id integer, insee varchar, niveau integer, type varchar, startdate timestamp,
  enddate timestamp, jobexecutionid bigint);

create table if not exists contacts (codecontact integer primary key, nom varchar, email varchar, telportable varchar,
  telbureau varchar, telephone varchar);
create table if not exists contacts_groupes_liens (codegroupe integer, codecontact integer);

create table if not exists intervenants (codeintervenant integer primary key, nom varchar);
create table if not exists lien_pluvio_intervenants (codepluviometre integer, codeintervenant integer, referenceinterne varchar);
create table if not exists lien_piezo_intervenants (codepiezometre integer, codeintervenant integer, referenceinterne varchar);
create table if not exists lien_hydro_intervenants (codestation double precision, codeintervenant integer, referenceinterne varchar);

create table if not exists communes (codecommune varchar primary key, nom varchar);
create table if not exists analyses_parametres (code varchar primary key, nom varchar);
create table if not exists analyses_parametres_activites (codeparametre varchar, codeactivite varchar, note integer);
create table if not exists inst_activites (codeactivite varchar primary key, libelle varchar);
create table if not exists aep_installations (codeinstallation integer primary key, nom varchar, identifiant varchar,
  codecommune varchar, x double precision, y double precision, typeprojection integer, datecreation timestamp, datefin timestamp);
create table if not exists inst_sites_indus (codeinstallation integer, codeactivite varchar, codeactivite2 varchar,
  codeactivite3 varchar, codeactivite4 varchar, siret varchar, categorieactivite integer, icpe boolean,
  conventiondeversement boolean, statutactivite integer);
create table if not exists inst_step_bassins_etablissements (codestep integer, codeinstallation integer);

create table if not exists situation_maps (id integer primary key, nom varchar not null, typestation varchar not null, typeid integer not null);
create table if not exists situation_maps_stations (idmap integer references situation_maps(id), idstation integer);
create table if not exists situation_maps_resultats (idmap integer, idstation integer, datemesure timestamp,
  valeur double precision, min double precision, max double precision, datecalcul timestamp);
