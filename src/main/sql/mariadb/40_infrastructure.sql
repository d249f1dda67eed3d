-- Database of Config db_infrastructure_name (= infrastructure). Used by InfrastructureDBMariaDB.

CREATE DATABASE IF NOT EXISTS infrastructure CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci;
USE infrastructure;

-- One row per theme, plus ONE COLUMN PER USER (column name = the user's login / e-mail, values
-- 'X', 'B', 'C' or team names). The user columns are added when users are set up, e.g.
--   ALTER TABLE tblTeamOrganization ADD COLUMN `someone@example.com` VARCHAR(50) NULL;
-- getTeamOrg / getThemes4Users read every column of the table.
CREATE TABLE IF NOT EXISTS tblTeamOrganization (
  theme VARCHAR(255) NOT NULL,
  PRIMARY KEY (theme)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ApplicationUserAccess (
  application VARCHAR(100) NULL,   -- e.g. 'iExec'
  username    VARCHAR(255) NULL,
  access      VARCHAR(100) NULL,
  KEY idx_applicationuseraccess (application, username)
) DEFAULT CHARSET=utf8mb4;

-- updateBloomberDailyCounter uses INSERT ... ON DUPLICATE KEY UPDATE, so date is the primary key.
CREATE TABLE IF NOT EXISTS tblInfrastructureInfo (
  date            DATE NOT NULL,
  BBGDailyCounter INT  NOT NULL DEFAULT 0,
  PRIMARY KEY (date)
) DEFAULT CHARSET=utf8mb4;
