-- Tables that ProcessItemSaver reads and writes. Event start, end and registration deadline are
-- Unix seconds; the three dates of tblObjectFiles are plain dates.
CREATE TABLE IF NOT EXISTS tblObjectFiles (
  ID INT NOT NULL PRIMARY KEY,
  ParentID INT,
  Filename VARCHAR(255),
  ContentType VARCHAR(32),
  Creation_Date DATE,
  Mod_Date DATE,
  Publish_Date DATE,
  Path VARCHAR(1024),
  Url VARCHAR(1024),
  TriggerID INT,
  CreatorID INT,
  ModifierID INT,
  RestrictOwners INT,
  Owners VARCHAR(255),
  OwnersReadOnly VARCHAR(255),
  Workspaces VARCHAR(255),
  TableID INT,
  Category VARCHAR(255),
  IsSearchable INT,
  Language VARCHAR(16),
  WebUserID INT,
  ClassName VARCHAR(64),
  Charset VARCHAR(32)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS tblObject_3 (
  OF_ID INT NOT NULL PRIMARY KEY,
  OF_DocumentTable VARCHAR(64),
  text_Titel TEXT,
  date_Veranstaltungsbeginn BIGINT,
  date_Veranstaltungsende BIGINT,
  int_PLZ_Veranstaltungsort INT,
  input_Stadt_Veranstaltungsort VARCHAR(255),
  input_Strasse_Gebaeude_Raum_Veranstaltungsort VARCHAR(1024),
  text_Kurzbeschreibung TEXT,
  text_Beschreibung MEDIUMTEXT,
  text_Anmeldung_Kontakt TEXT,
  date_Anmeldung_moeglich_bis BIGINT,
  input_Anmeldung_mit_Mailformular VARCHAR(255),
  checkbox_Online_Veranstaltung TINYINT(1),
  select_Zuordnung_Handwerkskammer VARCHAR(255),
  text_anmeldenUrl VARCHAR(1024),
  text_sourceUrl VARCHAR(1024),
  checkbox_Hybride_Veranstaltung TINYINT(1)
) DEFAULT CHARSET=utf8mb4;
