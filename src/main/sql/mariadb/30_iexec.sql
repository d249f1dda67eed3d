-- Database of Config db_iexec (= iexec). Used by IExecDBMariaDB.
--
-- Not created here: <localDBName>.tblContractAllocation (contract, commodity, date DATE, year,
-- month) and <refDBName>.commodityRef (commodity, orderNo INT), read by getContractTree /
-- getCommodityTree. Both database names are parameters and no code in this repository calls
-- those methods, so the database that should hold them cannot be determined.

CREATE DATABASE IF NOT EXISTS iexec CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci;
USE iexec;

CREATE TABLE IF NOT EXISTS ie_group (
  group_uid  VARCHAR(100) NOT NULL,
  disp_order INT          NULL DEFAULT 0,
  PRIMARY KEY (group_uid)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ie_folder (
  id          INT NOT NULL AUTO_INCREMENT,
  folder_name VARCHAR(255) NULL,
  group_uid   VARCHAR(100) NULL,
  PRIMARY KEY (id),
  KEY idx_ie_folder_name (folder_name),
  KEY idx_ie_folder_group (group_uid)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ie_strategy (
  id              INT NOT NULL AUTO_INCREMENT,
  folder_id       INT          NULL,   -- not set for child strategies
  strategy_name   VARCHAR(255) NULL,
  file_name       VARCHAR(500) NULL,
  parent_strategy VARCHAR(255) NULL,
  PRIMARY KEY (id),
  KEY idx_ie_strategy_name (strategy_name),
  KEY idx_ie_strategy_parent (parent_strategy),
  KEY idx_ie_strategy_folder (folder_id)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ie_parameter (
  strategy_name VARCHAR(255) NULL,
  contract      VARCHAR(100) NULL,
  placeholder   VARCHAR(255) NULL,
  value         TEXT         NULL,
  KEY idx_ie_parameter (strategy_name, contract)
) DEFAULT CHARSET=utf8mb4;
