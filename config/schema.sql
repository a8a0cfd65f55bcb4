-- Sample database and table that DataBackupService (last_updated) and DataFeedService (id, version)
-- work on. Load it with: mariadb -u root < config/schema.sql
CREATE DATABASE IF NOT EXISTS glib_development;
USE glib_development;

CREATE TABLE IF NOT EXISTS baby_development (
  id            BIGINT       NOT NULL PRIMARY KEY,
  date_created  DATETIME     NOT NULL,
  last_updated  DATETIME     NOT NULL,
  code          VARCHAR(64)  NOT NULL,
  description   VARCHAR(255),
  display_order INT          NOT NULL DEFAULT 0,
  version       BIGINT       NOT NULL DEFAULT 0
);

INSERT IGNORE INTO baby_development VALUES
  (1, NOW(), NOW(), 'male', 'Developing Male', 0, 0),
  (2, NOW(), NOW(), 'female', 'Developing Female', 1, 0);
