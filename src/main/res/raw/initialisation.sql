DROP TABLE IF EXISTS calendars;
CREATE TABLE calendars (calendar_id INTEGER PRIMARY KEY AUTOINCREMENT, service_id INTEGER NOT NULL, monday INTEGER NOT NULL, tuesday INTEGER NOT NULL, wednesday INTEGER NOT NULL, thursday INTEGER NOT NULL, friday INTEGER NOT NULL, saturday INTEGER NOT NULL, sunday INTEGER NOT NULL, start_date TEXT, end_date TEXT);
DROP TABLE IF EXISTS routes;
CREATE TABLE routes (route_id TEXT PRIMARY KEY, short_name TEXT NOT NULL DEFAULT '', long_name TEXT NOT NULL DEFAULT '', type INTEGER, url TEXT, min_latitude REAL, max_latitude REAL, min_longitude REAL, max_longitude REAL);
DROP TABLE IF EXISTS shape_points;
CREATE TABLE shape_points (shape_point_id INTEGER PRIMARY KEY AUTOINCREMENT, shape_id INTEGER NOT NULL, latitude REAL NOT NULL, longitude REAL NOT NULL, sequence INTEGER NOT NULL);
DROP TABLE IF EXISTS stop_times;
CREATE TABLE stop_times (stop_time_id INTEGER PRIMARY KEY AUTOINCREMENT, trip_id INTEGER NOT NULL, arrival_time TEXT NOT NULL, departure_time TEXT NOT NULL, stop_id INTEGER NOT NULL, stop_sequence INTEGER NOT NULL, stop_headsign TEXT NOT NULL DEFAULT '');
DROP TABLE IF EXISTS stops;
CREATE TABLE stops (stop_id INTEGER PRIMARY KEY, code TEXT, name TEXT NOT NULL DEFAULT '', latitude REAL NOT NULL, longitude REAL NOT NULL, url TEXT);
DROP TABLE IF EXISTS trips;
CREATE TABLE trips (trip_id INTEGER PRIMARY KEY, route_id TEXT NOT NULL, service_id INTEGER NOT NULL, headsign TEXT NOT NULL DEFAULT '', direction INTEGER NOT NULL DEFAULT 0, shape_id INTEGER, perceived_direction TEXT NOT NULL DEFAULT '', min_latitude REAL, max_latitude REAL, min_longitude REAL, max_longitude REAL);
DROP TABLE IF EXISTS stop_groups;
CREATE TABLE stop_groups (stop_group_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL);
DROP TABLE IF EXISTS stop_group_stops;
CREATE TABLE stop_group_stops (stop_group_id INTEGER NOT NULL, stop_id INTEGER NOT NULL, PRIMARY KEY (stop_group_id, stop_id));
CREATE TABLE IF NOT EXISTS favourite_stops (stop_id INTEGER PRIMARY KEY);
CREATE TABLE IF NOT EXISTS favourite_trips (trip_id INTEGER PRIMARY KEY)
