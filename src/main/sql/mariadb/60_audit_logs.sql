-- Hard-coded database "audit_logs" (SchedulerDBMariaDB.getDBLogSummary / getDataLogHistory).
-- The code only reads gen_logs; rows are written by whatever audits the data databases.
-- cdate and trans_date are text: the code parses them with
-- STR_TO_DATE(cdate,'%d-%m-%Y') and STR_TO_DATE(trans_date,'%d-%m-%Y %H:%i:%s').

CREATE DATABASE IF NOT EXISTS audit_logs CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci;
USE audit_logs;

CREATE TABLE IF NOT EXISTS gen_logs (
  connection_id VARCHAR(50)  NULL,   -- matches bbsync.scheduler_auditlog.connection_id
  action        VARCHAR(2)   NULL,   -- 'I', 'D', 'N', 'NU', 'O'
  dbase         VARCHAR(64)  NULL,
  tablename     VARCHAR(128) NULL,
  cdate         VARCHAR(30)  NULL,   -- 'dd-mm-yyyy'
  trans_date    VARCHAR(30)  NULL,   -- 'dd-mm-yyyy HH:MM:SS'
  contract      VARCHAR(50)  NULL,
  val           VARCHAR(100) NULL,
  sval          VARCHAR(50)  NULL,
  KEY idx_gen_logs_connection (connection_id, action)
) DEFAULT CHARSET=utf8mb4;
