-- The journal database's tables, as the app's JS layer creates them through
-- FileVault.journalExecute, one statement at a time.
CREATE TABLE IF NOT EXISTS local_session (
  id TEXT PRIMARY KEY NOT NULL,
  owner_subject TEXT NOT NULL
);
CREATE TABLE IF NOT EXISTS local_asset (
  id TEXT PRIMARY KEY NOT NULL,
  session_id TEXT NOT NULL REFERENCES local_session (id)
);
CREATE TABLE IF NOT EXISTS upload_attempt (
  id TEXT PRIMARY KEY NOT NULL,
  asset_id TEXT NOT NULL REFERENCES local_asset (id)
);
CREATE TABLE IF NOT EXISTS upload_part (
  attempt_id TEXT NOT NULL,
  part_number INTEGER NOT NULL,
  native_task_id TEXT,
  state TEXT,
  http_status INTEGER,
  etag TEXT,
  updated_at_epoch_ms INTEGER,
  PRIMARY KEY (attempt_id, part_number)
);
CREATE TABLE IF NOT EXISTS native_event (
  event_id TEXT PRIMARY KEY NOT NULL,
  module TEXT NOT NULL,
  type TEXT NOT NULL,
  session_id TEXT NOT NULL,
  asset_id TEXT,
  occurred_monotonic_ns TEXT NOT NULL,
  payload_json TEXT NOT NULL,
  created_at_epoch_ms INTEGER NOT NULL,
  drained_at_epoch_ms INTEGER
);
