-- Database of Config db_rfunction (= rfunction). Used by RFunctionDBMariaDB and
-- AbstractTeamOrgDB (tag tables function_tags / function_followtags, tag table tags).

CREATE DATABASE IF NOT EXISTS rfunction CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci;
USE rfunction;

CREATE TABLE IF NOT EXISTS function_group (
  group_uid  VARCHAR(100) NOT NULL,   -- 'trash' is special
  group_name VARCHAR(255) NULL,
  disp_order INT          NULL DEFAULT 0,
  PRIMARY KEY (group_uid)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS folder (
  id          INT NOT NULL AUTO_INCREMENT,
  folder_name VARCHAR(255) NULL,
  group_uid   VARCHAR(100) NULL,
  disp_order  INT          NULL DEFAULT 0,
  PRIMARY KEY (id),
  KEY idx_folder_name (folder_name),
  KEY idx_folder_group (group_uid, disp_order)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS r_function (
  id            INT NOT NULL AUTO_INCREMENT,
  folder_id     INT          NULL,
  function_name VARCHAR(255) NULL,
  script_file   VARCHAR(500) NULL,
  last_modified DATETIME     NULL,
  is_class      INT          NULL DEFAULT 0,
  is_wiki_done  INT          NULL DEFAULT 0,
  disp_order    INT          NULL DEFAULT 0,
  deletedon     DATETIME     NULL,
  owner_tag_id  INT          NULL,
  lockedby      VARCHAR(255) NULL,
  PRIMARY KEY (id),
  KEY idx_r_function_name (function_name),
  KEY idx_r_function_folder (folder_id, disp_order),
  KEY idx_r_function_script (script_file)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS tags (
  id      INT NOT NULL AUTO_INCREMENT,
  tagname VARCHAR(255) NULL,
  PRIMARY KEY (id),
  KEY idx_tags_tagname (tagname)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS function_tags (
  id          INT NOT NULL AUTO_INCREMENT,
  function_id INT NULL,
  tag_id      INT NULL,
  PRIMARY KEY (id),
  KEY idx_function_tags_function (function_id),
  KEY idx_function_tags_tag (tag_id)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS function_followtags (
  id          INT NOT NULL AUTO_INCREMENT,
  function_id INT NULL,
  tag_id      INT NULL,
  PRIMARY KEY (id),
  KEY idx_function_followtags_function (function_id),
  KEY idx_function_followtags_tag (tag_id)
) DEFAULT CHARSET=utf8mb4;

-- getTagIds4Folder / updateTagIds4Folder take the table name from the caller; folder_tags is the
-- one named in the SQL (getThemeTags4Folder, listOfFolders).
CREATE TABLE IF NOT EXISTS folder_tags (
  folder_id INT NULL,
  tag_id    INT NULL,
  KEY idx_folder_tags_folder (folder_id),
  KEY idx_folder_tags_tag (tag_id)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS folder_dependencies (
  folder_id         INT NULL,
  related_folder_id INT NULL,
  KEY idx_folder_dependencies_folder (folder_id)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS peer_packages (
  peername    VARCHAR(255) NULL,
  packagename VARCHAR(255) NULL,
  version     VARCHAR(100) NULL,
  lastchecked DATETIME     NULL,
  KEY idx_peer_packages_peer (peername),
  KEY idx_peer_packages_package (packagename, version)
) DEFAULT CHARSET=utf8mb4;
