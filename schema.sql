-- The tables denier reads and clears, with the columns its SQL uses.
CREATE TABLE t_users (sap integer PRIMARY KEY, name text, end_date timestamp, status integer);
CREATE TABLE device_users (user_id integer);
CREATE TABLE templates ("user" text);
