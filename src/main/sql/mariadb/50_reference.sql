-- Hard-coded database "reference" (BBSyncDBMariaDB.updateContractLogs / updateSecuritiesLogs).
-- NB: the code stores "<FIELD> <marketsector>" in contract_name / security_name and the contract /
-- security in contract_field / security_field (names swapped relative to the content).

CREATE DATABASE IF NOT EXISTS reference CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci;
USE reference;

CREATE TABLE IF NOT EXISTS contractSync (
  last_sync      DATETIME     NULL,
  contract_name  VARCHAR(255) NOT NULL,
  contract_field VARCHAR(255) NOT NULL,
  KEY idx_contractsync (contract_name, contract_field)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS SecuritySync (
  last_sync      DATETIME     NULL,
  security_name  VARCHAR(255) NOT NULL,
  security_field VARCHAR(255) NOT NULL,
  KEY idx_securitysync (security_name, security_field)
) DEFAULT CHARSET=utf8mb4;
