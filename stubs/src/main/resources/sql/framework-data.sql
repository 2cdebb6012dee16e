-- Stand-in for the host framework's rows of a fresh installation: the two products and the default administrator.
INSERT INTO ADSProducts VALUES (1, 'DC', 'DC', 'Management', 'dc_icon', 'DC', true),
  (2, 'OpManager', 'OpManager', 'Monitoring', 'opm_icon', 'OpManager', false);
INSERT INTO ADSProductDetails VALUES (1, 'DC', 'http', 'localhost', 18020, true, 1, true),
  (2, 'OpManager', 'http', 'localhost', 18060, true, 2, true);
INSERT INTO ADSProductParams VALUES (1, 'HOME_URI_FOR_LEFT_PANE', '/home'), (2, 'HOME_URI_FOR_LEFT_PANE', '/home');

INSERT INTO AaaUser (USER_ID, FIRST_NAME, DISPLAY_NAME, CREATEDTIME) VALUES (1, 'admin', 'admin', 0);
INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME, DOMAINNAME) VALUES (1, 1, 'admin', '-');
INSERT INTO AaaAccount (ACCOUNT_ID, LOGIN_ID, SERVICE_ID, CREATEDTIME) VALUES (1, 1, 1, 0);
INSERT INTO AaaPassword (ACCOUNT_ID, PASSWORD, CREATEDTIME) VALUES (1, '8c6976e5b5410415bde908bd4dee15dfb167a9c873fc4bb8a81f6f2ab448a918', 0);
INSERT INTO AaaContactInfo (USER_ID, EMAILID) VALUES (1, NULL);
INSERT INTO AaaUserProfile (USER_ID, TIMEZONE, LANGUAGE_CODE, COUNTRY_CODE) VALUES (1, 'UTC', 'en', 'US');
INSERT INTO AaaUserStatus (USER_ID, STATUS, UPDATEDTIME) VALUES (1, 'ACTIVE', 0);
INSERT INTO AaaAccountStatusExtn (ACCOUNT_ID, STATUS) VALUES (1, 0);
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (1, 'Common_Write'), (2, 'Common_Read'), (3, 'CA_Write'), (4, 'CA_Read'),
  (5, 'Settings_Write'), (6, 'Settings_Read');
INSERT INTO UMRole (UM_ROLE_ID, UM_ROLE_NAME) VALUES (1, 'Administrator'), (2, 'Technician'), (3, 'Read only Technician');
INSERT INTO UMRoleModuleRelation VALUES (1, 1), (1, 2), (1, 3), (1, 4), (1, 5), (1, 6), (2, 1), (2, 3), (3, 2), (3, 4);
INSERT INTO UsersRoleMapping VALUES (1, 1);
INSERT INTO UVHValues VALUES ('AaaLogin:login_id:0', 1);
SELECT setval(pg_get_serial_sequence('aaauser', 'user_id'), 1), setval(pg_get_serial_sequence('aaalogin', 'login_id'), 1),
  setval(pg_get_serial_sequence('aaaaccount', 'account_id'), 1), setval(pg_get_serial_sequence('aaarole', 'role_id'), 6),
  setval(pg_get_serial_sequence('umrole', 'um_role_id'), 3);

INSERT INTO MsgContent (MSG_NAME, MSG_TITLE, MSG_CONTENT) VALUES ('CUSTOMER_NOT_ADDED_WRITE', 'No customer added', 'Add a customer to start.');
INSERT INTO DBCredentialsAudit (USERNAME, PASSWORD) VALUES ('postgres', '');
