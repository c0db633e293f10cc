#!/usr/bin/env bash
# Runs the program end to end on this machine: starts MariaDB (if it isn't running) with the
# schema, serves the sample site stubs/site on localhost:18080, starts GreenMail as the SMTP
# server of mail.properties (IMAP on localhost:3143), runs Application.main, shows the stored
# rows and the status mail, and stops what it started.
set -e
cd "$(dirname "$0")/.."
GREENMAIL_VERSION=1.6.15
mysqladmin ping >/dev/null 2>&1 && DB_RUNNING=1 || DB_RUNNING=
bash stubs/db.sh
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt \
  dependency:copy -Dartifact=com.icegreen:greenmail-standalone:$GREENMAIL_VERSION -DoutputDirectory=target/stubs
python3 -m http.server 18080 --bind localhost --directory stubs/site >target/stubs/site.log 2>&1 &
SITE=$!
java -Dgreenmail.setup.test.smtp -Dgreenmail.setup.test.imap -Dgreenmail.hostname=localhost \
  -Dgreenmail.users=status:status@localhost -jar target/stubs/greenmail-standalone-$GREENMAIL_VERSION.jar \
  >target/stubs/greenmail.log 2>&1 &
MAIL=$!
stop() {
  kill $SITE $MAIL 2>/dev/null || true
  [ -n "$DB_RUNNING" ] || mysqladmin -uroot shutdown
}
trap stop EXIT
for i in $(seq 1 30); do
  (exec 3<>/dev/tcp/localhost/3025 && exec 3<>/dev/tcp/localhost/18080) 2>/dev/null && break
  sleep 1
done
java -cp "target/classes:$(cat target/classpath.txt)" de.dalvidex.webradar.Application
echo "== stored events =="
mysql -uroot webradar -e "SELECT o.OF_ID, o.text_Titel, f.ParentID, o.checkbox_Online_Veranstaltung AS online,
  o.checkbox_Hybride_Veranstaltung AS hybrid, o.int_PLZ_Veranstaltungsort AS plz, o.input_Stadt_Veranstaltungsort AS stadt,
  FROM_UNIXTIME(o.date_Veranstaltungsbeginn) AS beginn, FROM_UNIXTIME(o.date_Veranstaltungsende) AS ende
  FROM tblObject_3 o JOIN tblObjectFiles f ON f.ID = o.OF_ID ORDER BY o.OF_ID"
echo "== status mail =="
curl -s --user status:status "imap://localhost:3143/INBOX;UID=1"
