-- Database of Config db_weather_world (= weatherworld). WeatherNewMgmt.saveLastGMap / getLastGMap
-- (also inherited by WeatherStationsMgmt) always use getWorldDB(), so gMap lives only here.
-- The weather data/grid tables in weathernew, weatherstations and weatherworld are loaded
-- elsewhere; only the databases are created (01_databases.sql).

CREATE DATABASE IF NOT EXISTS weatherworld CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci;
USE weatherworld;

-- single row: the code deletes all rows and inserts the last map position
CREATE TABLE IF NOT EXISTS gMap (
  last_latitude  DOUBLE NULL,
  last_longitude DOUBLE NULL,
  last_zoomlevel INT    NULL
) DEFAULT CHARSET=utf8mb4;
