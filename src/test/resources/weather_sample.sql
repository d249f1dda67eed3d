-- A small sample of the weather tables the GEO weather beans read (WeatherNewMgmt: <name>_forecast
-- in weathernew, WeatherStationsMgmt: <name>_station in weatherstations). Re-runnable.
CREATE TABLE IF NOT EXISTS weathernew.london_forecast (
  id INT NOT NULL PRIMARY KEY, report_date DATE, forecast_date DATE, temp_max DOUBLE, temp_min DOUBLE, precip_mm DOUBLE
);
INSERT IGNORE INTO weathernew.london_forecast VALUES
  (1, '2026-03-01', '2026-03-02', 11.5, 4.0, 0.0),
  (2, '2026-03-02', '2026-03-03', 12.0, 5.5, 2.5),
  (3, '2026-03-03', '2026-03-04', 9.5, 3.0, 6.0);
CREATE TABLE IF NOT EXISTS weathernew.houston_forecast (
  id INT NOT NULL PRIMARY KEY, report_date DATE, forecast_date DATE, temp_max DOUBLE, temp_min DOUBLE, precip_mm DOUBLE
);
INSERT IGNORE INTO weathernew.houston_forecast VALUES
  (1, '2026-03-01', '2026-03-02', 24.0, 15.5, 0.0),
  (2, '2026-03-02', '2026-03-03', 25.5, 16.0, 12.0);
CREATE TABLE IF NOT EXISTS weatherstations.heathrow_station (
  id INT NOT NULL PRIMARY KEY, report_date DATE, temp DOUBLE, wind_kmh DOUBLE
);
INSERT IGNORE INTO weatherstations.heathrow_station VALUES
  (1, '2026-03-01', 8.5, 22.0),
  (2, '2026-03-02', 10.0, 15.0);
