-- All databases used by the MariaDB/MySQL code (names as in src/main/resources/config.properties).
-- Re-runnable. Market/asset databases only need to exist: the code creates their tables
-- (asset_master, <commodity>_<field> data tables, asset_sync, saved_charts, tblTrading).
-- The MediaWiki database (db_wiki=wiki) is not created here; the wiki installer owns it.

-- application databases (Config keys in parentheses)
CREATE DATABASE IF NOT EXISTS bbsync          CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci; -- db_bbsync_name (also hard-coded: bbsync.scheduler_auditlog)
CREATE DATABASE IF NOT EXISTS rfunction       CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci; -- db_rfunction
CREATE DATABASE IF NOT EXISTS iexec           CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci; -- db_iexec
CREATE DATABASE IF NOT EXISTS infrastructure  CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci; -- db_infrastructure_name
CREATE DATABASE IF NOT EXISTS trading         CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci; -- db_trading_name (tblTrading created by the code)

-- market / asset databases (tables created by the code)
CREATE DATABASE IF NOT EXISTS market          CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci; -- db_mkt_name
CREATE DATABASE IF NOT EXISTS fundamental     CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci; -- db_fundamental_name
CREATE DATABASE IF NOT EXISTS model           CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci; -- db_model_name
CREATE DATABASE IF NOT EXISTS securities      CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci; -- db_sec_name
CREATE DATABASE IF NOT EXISTS strategy        CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci; -- db_strategy_name
CREATE DATABASE IF NOT EXISTS strgycontract   CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci; -- db_strgycontract
CREATE DATABASE IF NOT EXISTS strgyallocation CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci; -- db_strgyallocation
CREATE DATABASE IF NOT EXISTS strgyindicator  CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci; -- db_strgyindicator
CREATE DATABASE IF NOT EXISTS tanker          CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci; -- db_tanker_name
CREATE DATABASE IF NOT EXISTS weather         CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci; -- db_weather_name
CREATE DATABASE IF NOT EXISTS weathernew      CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci; -- db_weather_new
CREATE DATABASE IF NOT EXISTS weatherstations CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci; -- db_weather_stations
CREATE DATABASE IF NOT EXISTS weatherworld    CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci; -- db_weather_world (holds gMap)

-- hard-coded database names
CREATE DATABASE IF NOT EXISTS reference       CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci; -- reference.contractSync / reference.SecuritySync
CREATE DATABASE IF NOT EXISTS audit_logs      CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci; -- audit_logs.gen_logs
