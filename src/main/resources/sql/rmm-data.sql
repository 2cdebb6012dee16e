-- The product's rows of a fresh installation.
INSERT INTO RmmParams (PARAM_NAME, PARAM_VALUE, ACTIVE) VALUES ('RMM_FRESH_START', 'true', 'Y'), ('IS_DEFAULT_ADMIN_CREDENTIAL', 'true', 'Y');
INSERT INTO RmmRole (RMM_ROLE_ID, RMM_ROLE_NAME, UM_ROLE_ID, IS_EDITABLE, IS_DEFAULT_ADMINISTRATOR, STATUS) VALUES
  (1, 'Administrator', 1, false, true, 1), (2, 'Technician', 2, false, false, 1), (3, 'Read only Technician', 3, false, false, 1);
SELECT setval(pg_get_serial_sequence('rmmrole', 'rmm_role_id'), 3);
INSERT INTO RmmAdminTab (TAB_NAME, TAB_DISPLAY_NAME, URL, FRAME_URL, PRODUCT_ID, IS_INTEGRATED_PRODUCT, IS_VISIBLE, DISPLAY_ORDER) VALUES
  ('dcAdmin', 'rmm.admin.tab.endpoint_settings', '/admin', '/admin/settings', 1, true, true, 1),
  ('opmAdmin', 'rmm.admin.tab.monitoring_settings', '/admin', '/admin/settings', 2, true, true, 2);
