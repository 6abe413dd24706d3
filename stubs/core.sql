-- Schema and data of the stand-in configuration database (data/core.db under the server home),
-- read by the ConfigDBClient stand-in and by the servlets' own SQL (tbl_configuration).
CREATE TABLE tbl_configuration (name TEXT NOT NULL, value TEXT, hidden INTEGER DEFAULT 0);
CREATE TABLE tbl_component_type (id_component_type INTEGER PRIMARY KEY, name TEXT NOT NULL UNIQUE);
CREATE TABLE tbl_component (id_component INTEGER PRIMARY KEY, id_component_type INTEGER NOT NULL REFERENCES tbl_component_type,
  name TEXT NOT NULL, UNIQUE (id_component_type, name));
CREATE TABLE tbl_config_entry (id_config_entry INTEGER PRIMARY KEY, id_component INTEGER NOT NULL REFERENCES tbl_component,
  name TEXT NOT NULL, value TEXT, flags INTEGER NOT NULL DEFAULT 0, description TEXT, UNIQUE (id_component, name));
CREATE TABLE tbl_language_text (key TEXT NOT NULL, language TEXT NOT NULL, text TEXT);

INSERT INTO tbl_configuration (name, value, hidden) VALUES ('password', 'cbadmin', 1);

INSERT INTO tbl_component_type (id_component_type, name) VALUES
  (1, 'ca4000'), (2, 'ca4000_temp'), (3, 'CICA'), (4, 'trusted_hosts'), (5, 'log4j.properties');

INSERT INTO tbl_component (id_component, id_component_type, name) VALUES
  (1, 2, 'default'), (2, 2, 'profile_cloudlink'), (3, 3, 'CICA'), (4, 5, 'cbadmin'), (5, 5, 'cbstarter'), (6, 5, 'jss');

-- the adapter profiles: AddNewCAServlet copies every entry into a new adapter
INSERT INTO tbl_config_entry (id_component, name, value) SELECT p.id, e.name, e.value FROM
  (SELECT 1 AS id UNION ALL SELECT 2) p,
  (SELECT 'GW_LINK_ID' AS name, '100' AS value UNION ALL SELECT 'GW_SUBAPPL_ID', '50'
   UNION ALL SELECT 'ACL_SERVER_IP_ADDR', '127.0.0.1' UNION ALL SELECT 'GW_TRACE_CONTROL', '0'
   UNION ALL SELECT 'GW_TRACE_TIME_END', '0' UNION ALL SELECT 'MAX_LOG_SIZE', '10' UNION ALL SELECT 'MAX_TRACE_SIZE', '30'
   UNION ALL SELECT 'PROFILE_CHANGED', '0' UNION ALL SELECT 'E164_NUMBER_FORMAT', '0'
   UNION ALL SELECT 'OFFERED_TO_BOTH_SIDE', '0' UNION ALL SELECT 'DIVERTED_TO_BOTH_SIDE', '0'
   UNION ALL SELECT 'ONS_MONITORING', '0' UNION ALL SELECT 'MAP_REMOTE_FEATURE', '0') e;
INSERT INTO tbl_config_entry (id_component, name, value) VALUES
  (1, 'PROFILE_NAME', 'Default'), (1, 'OFFERED_MODE_NEEDED', '0'),
  (2, 'PROFILE_NAME', 'CloudLink'), (2, 'OFFERED_MODE_NEEDED', '1');
UPDATE tbl_config_entry SET value = '1' WHERE id_component = 2 AND name IN ('E164_NUMBER_FORMAT', 'ONS_MONITORING');

INSERT INTO tbl_config_entry (id_component, name, value, description) VALUES
  (3, 'CA_PORT', '2205', 'cica.ca_port'), (3, 'CICA_ADMIN_PORT', '8610', 'cica.admin_port'), (3, 'AUTOSTART', '0', 'cica.autostart'),
  (3, 'LOG_DEFAULT_MAX_FILES', '10', NULL), (3, 'LOG_DEFAULT_MAX_FILE_SIZE', '5242880', NULL),
  (3, 'LOG_MSG_MAX_FILES', '10', NULL), (3, 'LOG_MSG_MAX_FILE_SIZE', '5242880', NULL), (3, 'LOG_LEVEL', '0', NULL);
INSERT INTO tbl_language_text (key, language, text) VALUES
  ('cica.ca_port', 'en', 'Port of the connectivity adapter CICA connects to'),
  ('cica.admin_port', 'en', 'Admin port of CICA'),
  ('cica.autostart', 'en', 'Start CICA with the server');

INSERT INTO tbl_config_entry (id_component, name, value) VALUES
  (4, 'log4j.rootLogger', 'INFO, R'), (4, 'log4j.appender.R.MaxFileSize', '5MB'), (4, 'log4j.appender.R.MaxBackupIndex', '5'),
  (5, 'log4j.rootLogger', 'INFO, R'), (5, 'log4j.appender.R.MaxFileSize', '5MB'), (5, 'log4j.appender.R.MaxBackupIndex', '5'),
  (6, 'log4j.rootLogger', 'WARN, R'), (6, 'log4j.appender.R.MaxFileSize', '100KB'), (6, 'log4j.appender.R.MaxBackupIndex', '3');
