#!/usr/bin/env bash
# Starts the local MariaDB if it isn't running, then creates the database and user of
# src/main/resources/scanner/config/config.properties and loads the schema.
set -e
cd "$(dirname "$0")/.."
if ! mysqladmin ping >/dev/null 2>&1; then
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
  (mariadbd --user=mysql >/tmp/webradar-mariadb.log 2>&1 &)
  for i in $(seq 1 30); do mysqladmin ping >/dev/null 2>&1 && break; sleep 1; done
fi
mysql -uroot <<SQL
CREATE DATABASE IF NOT EXISTS webradar DEFAULT CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'webradar'@'localhost' IDENTIFIED BY 'webradar';
GRANT ALL PRIVILEGES ON webradar.* TO 'webradar'@'localhost';
SQL
mysql -uroot webradar < src/main/resources/scanner/sql/schema.sql
