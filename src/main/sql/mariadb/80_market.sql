-- Database of Config db_mkt_name (= market). Saved charts listed and deleted by ChartMgmt
-- (UtilDBMySql.listSavedChart / deleteSavedChart); the same table UtilDBMySql.savedChart creates.

CREATE DATABASE IF NOT EXISTS market CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci;
USE market;

CREATE TABLE IF NOT EXISTS saved_charts (
  id         INT AUTO_INCREMENT PRIMARY KEY,
  chartname  VARCHAR(250),
  datestring VARCHAR(250),
  source1    VARCHAR(50),
  security1  TEXT,
  field1     VARCHAR(250),
  source2    VARCHAR(50),
  security2  TEXT,
  field2     VARCHAR(250),
  commodity1 VARCHAR(250),
  commodity2 VARCHAR(250)
) DEFAULT CHARSET=utf8mb4;
