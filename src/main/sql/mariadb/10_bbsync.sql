-- Database of Config db_bbsync_name (= bbsync; "bbsync" is also hard-coded for scheduler_auditlog).
-- Used by BBSyncDBMariaDB, ReferenceDBMariaDB, FlexiFieldDBMariaDB, SchedulerDBMariaDB,
-- DBManagerDBMariaDB, ConstructQueryDBMariaDB and AbstractTeamOrgDB (scheduler side).
-- Ids that the code reads into maps and casts to Integer are signed INT.
-- Columns written with setTimestamp are DATETIME (no implicit TIMESTAMP auto-update).

CREATE DATABASE IF NOT EXISTS bbsync CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci;
USE bbsync;

-- ---------------------------------------------------------------------------
-- Bloomberg download schedules (BBSyncDBMariaDB)
-- ---------------------------------------------------------------------------

CREATE TABLE IF NOT EXISTS bbsync (
  id                INT NOT NULL AUTO_INCREMENT,
  name              VARCHAR(255) NULL,
  is_mkt_securitydb VARCHAR(10)  NULL,   -- "true" / "false"
  date_option       VARCHAR(255) NULL,
  date_recentnumber INT          NULL,
  date_from         DATE         NULL,
  date_to           DATE         NULL,
  tickers           TEXT         NULL,   -- always written ""; the list lives in bbsync_contracts
  trigger_type      INT          NULL,
  fields            TEXT         NULL,   -- always written ""; the list lives in bbsync_fields
  trigger_time      VARCHAR(20)  NULL,   -- "HH:mm"
  trigger_days      VARCHAR(255) NULL,
  trigger_day       INT          NULL,
  marketsector      VARCHAR(255) NULL,
  trigger_week      INT          NULL,
  trigger_dailyhour INT          NULL,
  timezone          VARCHAR(255) NULL,
  trigger_startedat DATETIME     NULL,
  trigger_endedat   DATETIME     NULL,
  last_executed     DATETIME     NULL,
  PRIMARY KEY (id),
  KEY idx_bbsync_name (name)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS bbsync_fields (
  bbsync_id INT NOT NULL,
  field_id  INT NOT NULL,
  KEY idx_bbsync_fields_bbsync (bbsync_id)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS bbsync_contracts (
  bbsync_id INT NOT NULL,
  contract  VARCHAR(255) NULL,
  KEY idx_bbsync_contracts_bbsync (bbsync_id, contract)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS bbsync_logs (
  id               INT NOT NULL AUTO_INCREMENT,
  bbsync_id        INT          NULL,
  start_time       DATETIME     NULL,
  end_time         DATETIME     NULL,
  message          LONGTEXT     NULL,
  status           VARCHAR(50)  NULL,
  manual_scheduler VARCHAR(50)  NULL,
  PRIMARY KEY (id),
  KEY idx_bbsync_logs_bbsync (bbsync_id, start_time)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS field_mapping (
  id       INT NOT NULL AUTO_INCREMENT,
  db_field VARCHAR(255) NULL,
  bb_field VARCHAR(255) NULL,
  PRIMARY KEY (id)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS peer_sessions (
  peername     VARCHAR(255) NOT NULL,
  sessionid    BIGINT       NOT NULL,
  started_time DATETIME     NULL,
  stopped_time DATETIME     NULL,
  KEY idx_peer_sessions (peername, sessionid)
) DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------------------
-- Reference data (BBSyncDBMariaDB, ReferenceDBMariaDB)
-- ---------------------------------------------------------------------------

CREATE TABLE IF NOT EXISTS contract_info (
  id                INT NOT NULL AUTO_INCREMENT,
  name              VARCHAR(255) NULL,
  ref_synchronized  INT          NULL,   -- 1 = synced; NULL / <= 0 = not yet
  first_notice_date DATE         NULL,
  last_trade_date   DATE         NULL,
  commodity_specify VARCHAR(50)  NULL,   -- overrides left(name,2) as commodity code
  PRIMARY KEY (id),
  KEY idx_contract_info_name (name)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS contract_info_fields (
  contract_id  INT NOT NULL,
  bb_fieldname VARCHAR(255) NULL,
  value        TEXT         NULL,
  KEY idx_contract_info_fields_contract (contract_id),
  KEY idx_contract_info_fields_field (bb_fieldname)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS security_info (
  id               INT NOT NULL AUTO_INCREMENT,
  name             VARCHAR(255) NULL,
  marketsector     VARCHAR(50)  NULL,
  ref_synchronized INT          NULL,
  PRIMARY KEY (id),
  KEY idx_security_info_name (name)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS security_info_fields (
  security_id  INT NOT NULL,
  bb_fieldname VARCHAR(255) NULL,
  value        TEXT         NULL,
  KEY idx_security_info_fields_security (security_id),
  KEY idx_security_info_fields_field (bb_fieldname)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS static_field_mapping (
  id            INT NOT NULL AUTO_INCREMENT,
  friendly_name VARCHAR(255) NULL,
  bb_fieldname  VARCHAR(255) NULL,
  PRIMARY KEY (id),
  KEY idx_static_field_mapping_bb (bb_fieldname)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS security_static_fieldmapping (
  id            INT NOT NULL AUTO_INCREMENT,   -- addSecFieldMapping inserts without id
  friendly_name VARCHAR(255) NULL,
  bb_fieldname  VARCHAR(255) NULL,
  PRIMARY KEY (id),
  KEY idx_security_static_fieldmapping_bb (bb_fieldname)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS commodity_info (
  id               INT NOT NULL AUTO_INCREMENT,
  commodity        VARCHAR(50)  NOT NULL,
  bbticker         VARCHAR(255) NULL,
  fepricesample    VARCHAR(255) NULL,
  fetradeunit      VARCHAR(255) NULL,
  glsample         VARCHAR(255) NULL,
  glticker         VARCHAR(255) NULL,
  multiplefactorbn VARCHAR(255) NULL,
  name             VARCHAR(255) NULL,
  nepricesample    VARCHAR(255) NULL,
  netradeunit      VARCHAR(255) NULL,
  nename           VARCHAR(255) NULL,
  sector           VARCHAR(255) NULL,
  units            VARCHAR(255) NULL,
  multiplefactor   VARCHAR(255) NULL,
  PRIMARY KEY (id),
  KEY idx_commodity_info_commodity (commodity)
) DEFAULT CHARSET=utf8mb4;

-- User defined ("flexi") fields. The per-kind data tables (security_flexi_data,
-- commodity_flexi_data, fundamental_flexi_data) have the shape
-- (flexi_field_id BIGINT, <key column> VARCHAR, val TEXT); the key column is named by the caller
-- (ReferenceMgmt keyname parameter, whose value is the ticker), so it is "ticker" in each.
CREATE TABLE IF NOT EXISTS flexi_field (
  id           BIGINT NOT NULL AUTO_INCREMENT,
  fieldlabel   VARCHAR(255) NULL,
  fieldtype    VARCHAR(50)  NULL,
  fieldoptions TEXT         NULL,
  tablename    VARCHAR(100) NULL,
  displayorder INT          NULL DEFAULT 0,
  PRIMARY KEY (id),
  KEY idx_flexi_field_table (tablename, displayorder)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS security_flexi_data (
  flexi_field_id BIGINT       NOT NULL,
  ticker         VARCHAR(255) NOT NULL,
  val            TEXT         NULL,
  KEY idx_security_flexi_data (ticker)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS commodity_flexi_data (
  flexi_field_id BIGINT       NOT NULL,
  ticker         VARCHAR(255) NOT NULL,
  val            TEXT         NULL,
  KEY idx_commodity_flexi_data (ticker)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS fundamental_flexi_data (
  flexi_field_id BIGINT       NOT NULL,
  ticker         VARCHAR(255) NOT NULL,
  val            TEXT         NULL,
  KEY idx_fundamental_flexi_data (ticker)
) DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------------------
-- DB manager (DBManagerDBMariaDB; columns read by DBManagerMgmt)
-- ---------------------------------------------------------------------------

CREATE TABLE IF NOT EXISTS dbman_group (
  database_name VARCHAR(64)  NOT NULL,
  group_name    VARCHAR(255) NULL,
  color_code    VARCHAR(50)  NULL,
  disp_order    INT          NULL DEFAULT 0,
  PRIMARY KEY (database_name)
) DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------------------
-- Users / tags (AbstractTeamOrgDB)
-- ---------------------------------------------------------------------------

CREATE TABLE IF NOT EXISTS users (
  id           INT NOT NULL AUTO_INCREMENT,
  svn_username VARCHAR(255) NULL,
  svn_password VARCHAR(255) NULL,
  PRIMARY KEY (id),
  KEY idx_users_svn_username (svn_username)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS tags (
  id      INT NOT NULL AUTO_INCREMENT,
  tagname VARCHAR(255) NULL,
  PRIMARY KEY (id),
  KEY idx_tags_tagname (tagname)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS user_preference (
  login VARCHAR(255) NOT NULL,
  ky    VARCHAR(255) NOT NULL,
  val   TEXT         NOT NULL,   -- read with getString().toString()
  PRIMARY KEY (login, ky)
) DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------------------
-- Scheduler (SchedulerDBMariaDB; tag tables scheduler_tags / scheduler_followtags)
-- ---------------------------------------------------------------------------

CREATE TABLE IF NOT EXISTS scheduler (
  id                     INT NOT NULL AUTO_INCREMENT,
  name                   VARCHAR(255) NULL,
  exp_second             VARCHAR(255) NULL,
  exp_minute             VARCHAR(255) NULL,
  exp_hour               VARCHAR(255) NULL,
  exp_day                VARCHAR(255) NULL,
  exp_week               VARCHAR(255) NULL,
  exp_month              VARCHAR(255) NULL,
  timezone               VARCHAR(100) NULL,
  taskuid                VARCHAR(100) NULL,
  folder_id              INT          NULL,             -- set to NULL when the folder is deleted
  calling_another_script INT          NULL DEFAULT 0,
  owner_tag_id           INT          NULL DEFAULT 0,
  alert_type             VARCHAR(50)  NULL,             -- 'email' on insert
  deleted                INT          NULL,             -- 1 = in trash, NULL = live
  deletedon              DATETIME     NULL,
  active                 INT          NULL DEFAULT 0,   -- -1 = off, 0 = on
  is_wiki_done           INT          NULL DEFAULT 0,
  PRIMARY KEY (id),
  KEY idx_scheduler_name (name),
  KEY idx_scheduler_taskuid (taskuid, folder_id),
  KEY idx_scheduler_folder (folder_id)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS scheduler_folder (
  id          INT NOT NULL AUTO_INCREMENT,
  taskuid     VARCHAR(100) NULL,
  folder_name VARCHAR(500) NULL,   -- full path, '/' separated
  PRIMARY KEY (id),
  KEY idx_scheduler_folder_name (taskuid, folder_name)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS scheduler_taskdata (
  scheduler_id    INT NOT NULL,
  field_shortname VARCHAR(100) NULL,   -- 'folder_id', 'dependentids', 'rscript', 'on...'
  val             LONGTEXT     NULL,
  KEY idx_scheduler_taskdata (scheduler_id, field_shortname),
  KEY idx_scheduler_taskdata_field (field_shortname)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS scheduler_tags (
  id           INT NOT NULL AUTO_INCREMENT,
  scheduler_id INT NULL,
  tag_id       INT NULL,
  PRIMARY KEY (id),
  KEY idx_scheduler_tags_scheduler (scheduler_id),
  KEY idx_scheduler_tags_tag (tag_id)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS scheduler_followtags (
  id           INT NOT NULL AUTO_INCREMENT,
  scheduler_id INT NULL,
  tag_id       INT NULL,
  PRIMARY KEY (id),
  KEY idx_scheduler_followtags_scheduler (scheduler_id),
  KEY idx_scheduler_followtags_tag (tag_id)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS scheduler_logs (
  id           INT NOT NULL AUTO_INCREMENT,
  scheduler_id INT          NULL,
  start_time   DATETIME     NULL,
  end_time     DATETIME     NULL,
  timezone     VARCHAR(100) NULL,
  status       VARCHAR(50)  NULL,
  messages     LONGTEXT     NULL,
  PRIMARY KEY (id),
  KEY idx_scheduler_logs_scheduler (scheduler_id)
) DEFAULT CHARSET=utf8mb4;

-- trigger_time is epoch milliseconds (setLong). trigger_datetime is only ever read (max(),
-- ">= DATE_ADD(NOW(), ...)", join on equality) and never written by the code, so it is filled
-- from trigger_time on INSERT by a column default (server time zone, like NOW()).
CREATE TABLE IF NOT EXISTS scheduler_queuelogs (
  id                INT NOT NULL AUTO_INCREMENT,
  scheduler_id      INT          NULL,
  trigger_time      BIGINT       NULL,
  trigger_datetime  DATETIME(3)  NULL DEFAULT (FROM_UNIXTIME(trigger_time / 1000)),
  host              VARCHAR(255) NULL,
  status            VARCHAR(50)  NULL,   -- success, fail, warning, overlapped, re-executed, NULL
  db_insert         INT          NULL,
  db_update         INT          NULL,
  db_delete         INT          NULL,
  is_triggered      INT          NULL DEFAULT 0,
  start_time        DATETIME     NULL,
  end_time          DATETIME     NULL,
  db_connection_ids TEXT         NULL,
  response_code     INT          NULL,
  log_id            INT          NULL,
  log_insertedby    VARCHAR(255) NULL,
  inject_code       LONGTEXT     NULL,
  executed_code     LONGTEXT     NULL,
  timebyserver      INT          NULL,
  PRIMARY KEY (id),
  KEY idx_scheduler_queuelogs_sched_time (scheduler_id, trigger_time),
  KEY idx_scheduler_queuelogs_time (trigger_time),
  KEY idx_scheduler_queuelogs_datetime (trigger_datetime),
  KEY idx_scheduler_queuelogs_status (status)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS scheduler_queuelogs_cmessage (
  scheduler_id    INT      NOT NULL,
  trigger_time    BIGINT   NOT NULL,
  console_message LONGTEXT NULL,
  KEY idx_scheduler_queuelogs_cmessage (scheduler_id, trigger_time)
) DEFAULT CHARSET=utf8mb4;

-- also read as bbsync.scheduler_auditlog (hard-coded database name)
CREATE TABLE IF NOT EXISTS scheduler_auditlog (
  scheduler_id  INT         NOT NULL,
  trigger_time  BIGINT      NOT NULL,
  connection_id VARCHAR(50) NULL,
  KEY idx_scheduler_auditlog (scheduler_id, trigger_time)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS scheduler_exeplanlogs (
  id             INT NOT NULL AUTO_INCREMENT,
  scheduler_id   INT          NULL,
  trigger_time   BIGINT       NULL,
  trans_datetime DATETIME     NULL,
  machine        VARCHAR(255) NULL,
  message        TEXT         NULL,
  repcode        INT          NULL,
  PRIMARY KEY (id),
  KEY idx_scheduler_exeplanlogs (scheduler_id, trigger_time),
  KEY idx_scheduler_exeplanlogs_datetime (trans_datetime)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS scheduler_trigger (
  id           INT NOT NULL AUTO_INCREMENT,   -- setTriggerData inserts without id
  scheduler_id INT          NULL,
  exp_second   VARCHAR(255) NULL,
  exp_minute   VARCHAR(255) NULL,
  exp_hour     VARCHAR(255) NULL,
  exp_week     VARCHAR(255) NULL,
  exp_day      VARCHAR(255) NULL,
  exp_month    VARCHAR(255) NULL,
  inject_code  LONGTEXT     NULL,
  PRIMARY KEY (id),
  KEY idx_scheduler_trigger_scheduler (scheduler_id)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS scheduler_group (
  taskuid    VARCHAR(100) NOT NULL,
  name       VARCHAR(255) NULL,
  disp_order INT          NULL DEFAULT 0,
  active     INT          NULL DEFAULT 0,   -- -1 = off; >= 0 listed
  enginetype VARCHAR(100) NULL,
  icon       VARCHAR(255) NULL,
  PRIMARY KEY (taskuid)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS scheduler_taskpeers (
  taskuid  VARCHAR(100) NULL,
  peername VARCHAR(255) NULL,
  KEY idx_scheduler_taskpeers_taskuid (taskuid, peername),
  KEY idx_scheduler_taskpeers_peer (peername)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS scheduler_peers_actionhistory (
  taskuid         VARCHAR(100) NULL,   -- NULL for peer on/off toggles
  peername        VARCHAR(255) NULL,
  action          INT          NULL,   -- 1 = added, 0 = removed
  action_datetime DATETIME     NULL,
  username        VARCHAR(255) NULL,
  KEY idx_scheduler_peers_actionhistory_peer (peername, action_datetime),
  KEY idx_scheduler_peers_actionhistory_task (taskuid, action_datetime)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS scheduler_editlogs (
  id              INT NOT NULL AUTO_INCREMENT,
  scheduler_id    INT          NULL,
  username        VARCHAR(255) NULL,
  message         TEXT         NULL,
  edited_datetime DATETIME     NULL,
  PRIMARY KEY (id),
  KEY idx_scheduler_editlogs_scheduler (scheduler_id, edited_datetime)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS scheduler_timeout_settings (
  ky  VARCHAR(255) NOT NULL,
  val TEXT         NULL,
  PRIMARY KEY (ky)
) DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------------------
-- Peers (SchedulerDBMariaDB)
-- ---------------------------------------------------------------------------

CREATE TABLE IF NOT EXISTS peerslist (
  peername     VARCHAR(255) NOT NULL,
  friendlyname VARCHAR(255) NULL,
  notes        TEXT         NULL,
  contact_mail VARCHAR(255) NULL,
  active       INT          NULL DEFAULT 0,   -- -1 = off
  last_online  BIGINT       NULL,             -- epoch milliseconds
  PRIMARY KEY (peername)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS peer_queuethreads (
  peername        VARCHAR(255) NULL,
  queuename       VARCHAR(255) NULL,
  taskuid         VARCHAR(100) NULL,
  allowed_threads INT          NULL,
  scheduler_id    INT          NULL,
  KEY idx_peer_queuethreads_peer (peername, scheduler_id),
  KEY idx_peer_queuethreads_queue (queuename),
  KEY idx_peer_queuethreads_taskuid (taskuid)
) DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------------------
-- Ad-hoc R scripts run on peers (SchedulerDBMariaDB)
-- ---------------------------------------------------------------------------

CREATE TABLE IF NOT EXISTS r_script (
  id      INT NOT NULL AUTO_INCREMENT,
  name    VARCHAR(255) NULL,
  script  LONGTEXT     NULL,
  restart INT          NULL,
  PRIMARY KEY (id)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS r_script_logs (
  script_id  INT          NULL,
  peer       VARCHAR(255) NULL,
  status     VARCHAR(50)  NULL,
  start_time DATETIME     NULL,
  end_time   DATETIME     NULL,
  message    LONGTEXT     NULL,
  KEY idx_r_script_logs_script (script_id)
) DEFAULT CHARSET=utf8mb4;
