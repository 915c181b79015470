-- The sample database that database.xml watches: run as the database administrator, e.g.
-- su postgres -c psql < src/main/config/changedetector/database.sql
CREATE USER watcher PASSWORD 'watcher';
CREATE DATABASE watched OWNER watcher;
\connect watched
CREATE TABLE settings (name varchar(64) PRIMARY KEY, value varchar(256));
INSERT INTO settings VALUES ('mode', 'fast'), ('limit', '10');
GRANT SELECT, INSERT, UPDATE, DELETE ON settings TO watcher;
