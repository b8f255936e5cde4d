-- Tables that only the stand-ins under stubs/ read and write.
create table if not exists stations_hydrometrie (id integer primary key, code varchar, nom varchar);
create table if not exists stations_piezometrie (id integer primary key, code varchar not null, nom varchar);
create table if not exists stations_pluviometrie (id integer primary key, code varchar, nom varchar);
-- codestation: the id for a hydrometric station, the code for the others (as the callers pass it).
create table if not exists seuils (id bigint, codestation varchar, typestation varchar, nom varchar,
  valeur double precision, typeid varchar);
create table if not exists types_donnees (projet varchar, id integer, nom varchar, nbdecimales integer, primary key (projet, id));
create table if not exists codes_sandre (champ varchar, code integer, nom varchar not null);
create table if not exists parametres_sieau (parametre varchar primary key, valeur varchar);

create table if not exists iaeau_modeles (idmodele integer, idstation integer, typestation varchar, typeid integer,
  typemodele varchar, nom varchar, parametres varchar, horizon integer, modehorizon varchar, derniercalcul integer,
  datesimulation timestamp, loginmaj varchar);
create table if not exists iaeau_apprentissages (idstation integer, typestation varchar, typemodele varchar,
  idapprentissage varchar, dateapprentissage timestamp, datefin timestamp, login varchar, etat integer,
  commentaire varchar, idmodele integer);
create table if not exists iaeau_calcul_apprentissages (id varchar primary key, horizon integer, p integer, d integer,
  q integer, bp integer, bd integer, bq integer);
create table if not exists mesures_prevues (idstation integer, typestation varchar, idmodele integer, nommodele varchar,
  idcapteur integer, datecalcul timestamp, datemesure timestamp, valeur double precision, valeursup double precision,
  valeurinf double precision, ecart double precision, modele varchar, typeprevision varchar, auteur varchar,
  horizon integer, modehorizon varchar, horizondate integer);

create table if not exists mails_envoyes (id serial primary key, destinataire varchar, sujet varchar, message text, dateenvoi timestamp);
create table if not exists aqua6bo_alertes (type varchar, insee varchar, etat varchar);
create table if not exists meteonappes_modeles (idpiezometre integer primary key, modelid integer);
