-- The base schema of the server's database, for Mckoi SQL Database (DATABASE = MCKOI_101), in the
-- state of database version 0.10.7.3 (api/ServerBootstrap.getDatabaseVersion): the tables and
-- columns that the code's SQL and its records (collectFieldNames / declareIdField, whose order is
-- the order of the positional INSERTs) use. Run by support/BaseSchema from
-- accounts/EmbeddedDatabase.connect when the database has no PROPERTIES table yet.
-- Statements end with ';' at the end of a line.

CREATE TABLE PROPERTIES (pkey VARCHAR(255) NOT NULL PRIMARY KEY, pvalue LONGVARCHAR);

CREATE TABLE USERDOMAIN (ID BIGINT NOT NULL PRIMARY KEY, name VARCHAR(255) NOT NULL,
  description LONGVARCHAR, lastStatusChangeDate TIMESTAMP, status INTEGER NOT NULL,
  diskQuota BIGINT NOT NULL, diskQuotaSoft BIGINT NOT NULL, creationDate TIMESTAMP);

CREATE TABLE COMMUNITY (ID BIGINT NOT NULL PRIMARY KEY, name VARCHAR(255) NOT NULL,
  description LONGVARCHAR, IDusermanager BIGINT NOT NULL, lastStatusChangeDate TIMESTAMP,
  status INTEGER NOT NULL, diskQuota BIGINT NOT NULL, diskQuotaSoft BIGINT NOT NULL,
  creationDate TIMESTAMP, IDdomain BIGINT, trialExpiration TIMESTAMP, trialDeletion TIMESTAMP,
  failureCount INTEGER);

CREATE TABLE USERS (ID BIGINT NOT NULL PRIMARY KEY, IDcommunity BIGINT NOT NULL,
  username VARCHAR(255) NOT NULL, passwordHash INTEGER NOT NULL, diskUsage BIGINT NOT NULL,
  diskQuota BIGINT NOT NULL, diskQuotaSoft BIGINT NOT NULL, lastLogin TIMESTAMP,
  creation TIMESTAMP, passwordChangeDate TIMESTAMP, lastStatusChangeDate TIMESTAMP,
  status INTEGER NOT NULL, IDdomain BIGINT, epwd LONGVARCHAR, userclass BIGINT, patchstate INTEGER, resource BOOLEAN,
  firstName LONGVARCHAR, middleName LONGVARCHAR, lastName LONGVARCHAR, trialExpiration TIMESTAMP,
  trialDeletion TIMESTAMP, trialCounter INTEGER, trialUser BOOLEAN);
CREATE INDEX IX_USERS_USERNAME ON USERS (username);

-- string maps of a user (store/PersistentStringMap: KeyedChildRecord)
CREATE TABLE USERS_ZPATHS (ID BIGINT NOT NULL PRIMARY KEY, IDowneruser BIGINT, IDparent BIGINT,
  pvalue LONGVARCHAR, pkey VARCHAR(255));
CREATE TABLE USERS_PRETTYNAMES (ID BIGINT NOT NULL PRIMARY KEY, IDowneruser BIGINT, IDparent BIGINT,
  pvalue LONGVARCHAR, pkey VARCHAR(255));
-- the root records of a user by key (accounts/UserAccount.getProperty/setProperty)
CREATE TABLE USERS_PROPERTIES (IDowneruser BIGINT NOT NULL, pkey VARCHAR(255) NOT NULL,
  IDdatum BIGINT NOT NULL);
CREATE INDEX IX_USERS_PROPERTIES ON USERS_PROPERTIES (IDowneruser);

-- every stored item: datum/Datum (PolymorphicRecord TYPE, UserOwnedRecord IDowneruser)
CREATE TABLE DATUM (ID BIGINT NOT NULL PRIMARY KEY, TYPE INTEGER NOT NULL, IDowneruser BIGINT,
  IDparent BIGINT, creationDate TIMESTAMP, name LONGVARCHAR, deletedate TIMESTAMP);
CREATE INDEX IX_DATUM_IDPARENT ON DATUM (IDparent);

-- the per-type tables of Datum (ID plus the fields of declareIdField)
CREATE TABLE MAILDATUM (ID BIGINT NOT NULL PRIMARY KEY, ffrom LONGVARCHAR, fto LONGVARCHAR,
  fcc LONGVARCHAR, fbcc LONGVARCHAR, fsubject LONGVARCHAR, fdate TIMESTAMP, fread BOOLEAN,
  nattachments INTEGER, fsize BIGINT, hashtml BOOLEAN, replyto LONGVARCHAR, pop3id LONGVARCHAR,
  nvattachments INTEGER, IDparent BIGINT);
CREATE INDEX IX_MAILDATUMIDPARENT ON MAILDATUM (IDparent);
CREATE TABLE MAIL_DATUM_BODY (ID BIGINT NOT NULL PRIMARY KEY, body LONGVARCHAR,
  htmlbody LONGVARCHAR, headers LONGVARCHAR);
CREATE TABLE MESSAGEDATUM (ID BIGINT NOT NULL PRIMARY KEY, fromfield LONGVARCHAR, subject LONGVARCHAR,
  datefield TIMESTAMP, nattachments INTEGER, fsize BIGINT, hashtml BOOLEAN);
CREATE TABLE MESSAGE_DATUM_BODY (ID BIGINT NOT NULL PRIMARY KEY, body LONGVARCHAR,
  htmlbody LONGVARCHAR);
CREATE TABLE MESSAGEBOARDDATUM_READINFO (ID BIGINT NOT NULL PRIMARY KEY, IDowneruser BIGINT,
  IDparent BIGINT, pvalue BIGINT);
CREATE TABLE MAILFOLDERDATUM (ID BIGINT NOT NULL PRIMARY KEY, description LONGVARCHAR,
  isSystemFolder BOOLEAN);
CREATE TABLE MAILFILTERDATUM (ID BIGINT NOT NULL PRIMARY KEY, priority INTEGER, stop BOOLEAN);
CREATE TABLE MAILFILTERACTIONDATUM (ID BIGINT NOT NULL PRIMARY KEY, action INTEGER,
  dest LONGVARCHAR, param1 LONGVARCHAR, param2 LONGVARCHAR);
CREATE TABLE MAILFILTERMATCHDATUM (ID BIGINT NOT NULL PRIMARY KEY, type INTEGER, fmatch LONGVARCHAR);
CREATE TABLE CONTACTDATUM (ID BIGINT NOT NULL PRIMARY KEY, first LONGVARCHAR, middle LONGVARCHAR,
  last LONGVARCHAR, username LONGVARCHAR, email LONGVARCHAR, address1 LONGVARCHAR,
  address2 LONGVARCHAR, city LONGVARCHAR, state LONGVARCHAR, postcode LONGVARCHAR,
  country LONGVARCHAR, phone LONGVARCHAR, mobile LONGVARCHAR, fax LONGVARCHAR, company LONGVARCHAR,
  notes LONGVARCHAR, wphone LONGVARCHAR, email2 LONGVARCHAR, web LONGVARCHAR, hfax LONGVARCHAR,
  pager LONGVARCHAR, waddress1 LONGVARCHAR, waddress2 LONGVARCHAR, wcity LONGVARCHAR,
  wstate LONGVARCHAR, wpostcode LONGVARCHAR, wcountry LONGVARCHAR, jobtitle LONGVARCHAR,
  department LONGVARCHAR, custom1 LONGVARCHAR, custom2 LONGVARCHAR, custom3 LONGVARCHAR,
  custom4 LONGVARCHAR);
CREATE TABLE CALENDAREVENTDATUM (ID BIGINT NOT NULL PRIMARY KEY, start_date TIMESTAMP,
  end_date TIMESTAMP, location LONGVARCHAR, description LONGVARCHAR, etype INTEGER, has_due_date BOOLEAN, completed BOOLEAN, rectype INTEGER,
  recdayofweek0 BOOLEAN, recdayofweek1 BOOLEAN, recdayofweek2 BOOLEAN, recdayofweek3 BOOLEAN,
  recdayofweek4 BOOLEAN, recdayofweek5 BOOLEAN, recdayofweek6 BOOLEAN, recenddate TIMESTAMP,
  recinterval INTEGER, reminderdelta BIGINT);
CREATE TABLE CALENDARREMINDERDATUM (ID BIGINT NOT NULL PRIMARY KEY, rtime TIMESTAMP NOT NULL);
CREATE INDEX IX_CALENDARREMINDERTIME ON CALENDARREMINDERDATUM (rtime);
CREATE TABLE USER_PREFERENCES (ID BIGINT NOT NULL PRIMARY KEY, pvalue LONGVARCHAR NOT NULL);
CREATE TABLE WLISTADDRESS (ID BIGINT NOT NULL PRIMARY KEY, address VARCHAR(255) NOT NULL);
CREATE INDEX IX_WLISTADDRESS ON WLISTADDRESS (address);
CREATE TABLE WOMBATAPPDATUM (ID BIGINT NOT NULL PRIMARY KEY, url LONGVARCHAR, basevpath LONGVARCHAR,
  displayName LONGVARCHAR);
CREATE TABLE WOMBATAPPDATUM_ASSOCIATIONS (ID BIGINT NOT NULL PRIMARY KEY, IDowneruser BIGINT,
  wombatID BIGINT, extension LONGVARCHAR, description LONGVARCHAR, cancreate BOOLEAN NOT NULL);

-- attachments: datum/BaseAttachment
CREATE TABLE ATTACHMENT (ID BIGINT NOT NULL PRIMARY KEY, TYPE INTEGER NOT NULL, IDowneruser BIGINT,
  IDparentdatum BIGINT, name LONGVARCHAR, internalfilepath LONGVARCHAR, size BIGINT,
  cid LONGVARCHAR, fcharset VARCHAR(50));
CREATE INDEX IX_ATTACHMENT_IDPARENTDATUM ON ATTACHMENT (IDparentdatum);

-- shares: datum/SharedDatum, its FileShareData table, its authorized users (ChildRecord)
CREATE TABLE BASESHAREDATA (ID BIGINT NOT NULL PRIMARY KEY, TYPE INTEGER NOT NULL,
  IDowneruser BIGINT, IDshareddatum BIGINT, sharegroup LONGVARCHAR, sharename LONGVARCHAR,
  authorizationtype INTEGER, password LONGVARCHAR, accesstype INTEGER);
CREATE TABLE FILESHAREDATA (ID BIGINT NOT NULL PRIMARY KEY, vpath LONGVARCHAR, url LONGVARCHAR);
CREATE TABLE BASESHAREDATA_AUTHORIZEDUSERS (ID BIGINT NOT NULL PRIMARY KEY, IDowneruser BIGINT,
  IDparent BIGINT, pvalue LONGVARCHAR);
CREATE TABLE LINKDATA (ID BIGINT NOT NULL PRIMARY KEY, IDowneruser BIGINT, IDlinkDatum BIGINT,
  shareownername LONGVARCHAR, sharegroup LONGVARCHAR, sharename LONGVARCHAR, linkpassword LONGVARCHAR);

-- external POP3 accounts: account/Pop3Account, and the ids of the messages fetched (ChildRecord)
CREATE TABLE POP3ACCOUNTS (ID BIGINT NOT NULL PRIMARY KEY, IDowneruser BIGINT, username LONGVARCHAR,
  password LONGVARCHAR, host LONGVARCHAR, port INTEGER, vdelete BOOLEAN, downloadnew BOOLEAN,
  destfolder LONGVARCHAR, daemon BOOLEAN);
CREATE TABLE POP3IDS (ID BIGINT NOT NULL PRIMARY KEY, IDowneruser BIGINT, IDparent BIGINT,
  pvalue LONGVARCHAR);

-- names that mail/TrialUserCleaner never removes
CREATE TABLE TRIAL_PROTECTED_NAMES (name VARCHAR(255) NOT NULL PRIMARY KEY);

-- each domain with its number of users (accounts/DomainUsageQuery)
CREATE VIEW DOMAIN_NUMUSERS AS SELECT C.ID, C.name, C.description, C.lastStatusChangeDate, C.status,
  C.diskQuota, C.diskQuotaSoft, C.creationDate, COUNT(U.ID) AS numusers
  FROM USERDOMAIN AS C LEFT OUTER JOIN USERS AS U ON U.IDdomain = C.ID
  GROUP BY C.ID, C.name, C.description, C.lastStatusChangeDate, C.status, C.diskQuota,
  C.diskQuotaSoft, C.creationDate;

-- each community with its number of users (accounts/CommunityNumUsersPagedQuery)
CREATE VIEW COMMUNITY_NUMUSERS AS SELECT C.ID, C.name, C.description, C.IDusermanager,
  C.lastStatusChangeDate, C.status, C.diskQuota, C.diskQuotaSoft, C.creationDate, C.IDdomain,
  C.trialExpiration, C.trialDeletion, C.failureCount, COUNT(U.ID) AS numusers
  FROM COMMUNITY AS C LEFT OUTER JOIN USERS AS U ON U.IDcommunity = C.ID
  GROUP BY C.ID, C.name, C.description, C.IDusermanager, C.lastStatusChangeDate, C.status,
  C.diskQuota, C.diskQuotaSoft, C.creationDate, C.IDdomain, C.trialExpiration, C.trialDeletion,
  C.failureCount;

