#!/usr/bin/env bash
# Installs PostgreSQL and RabbitMQ from Debian's packages when missing, starts both,
# creates the database and its user, and loads the project's and the stand-ins' schemas.
set -eu
cd "$(dirname "$0")/.."
DB_NAME=${DB_NAME:-alerting}; DB_USER=${DB_USER:-alerting}; DB_PASSWORD=${DB_PASSWORD:-alerting}
need=()
[ -x /usr/lib/postgresql/*/bin/postgres ] 2>/dev/null || need+=(postgresql)
command -v rabbitmq-server >/dev/null || need+=(rabbitmq-server)
if [ ${#need[@]} -gt 0 ]; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q "${need[@]}"
fi
service postgresql start
service rabbitmq-server start
for i in $(seq 1 60); do rabbitmqctl -q status >/dev/null 2>&1 && break; sleep 1; done
as_pg() { su postgres -c "psql -v ON_ERROR_STOP=1 -q $*"; }
as_pg "-tc \"select 1 from pg_roles where rolname='$DB_USER'\"" | grep -q 1 \
  || as_pg "-c \"create user $DB_USER password '$DB_PASSWORD'\""
as_pg "-tc \"select 1 from pg_database where datname='$DB_NAME'\"" | grep -q 1 \
  || as_pg "-c \"create database $DB_NAME owner $DB_USER\""
export PGPASSWORD=$DB_PASSWORD PGOPTIONS="-c client_min_messages=warning"
for f in src/main/resources/schema.sql stubs/stubs-schema.sql; do
  psql -v ON_ERROR_STOP=1 -q -h localhost -U "$DB_USER" -d "$DB_NAME" -f "$f"
done
