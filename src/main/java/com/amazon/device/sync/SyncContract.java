/*
 * Holds the string constants that name the SQLite tables and columns of the sync store, plus the
 * JSON attribute keys used for cloud tokens, cloud map tokens and attachment pointers. Dataset and
 * record table names are built by adding a "snapshot_", "pending_" or "conflict_" prefix to a base
 * name; the nested holders do this in their static initializers. Every holder has a private
 * constructor, so callers only read constants. SyncDb builds its schema and upgrade SQL from these
 * names, so changing a value changes what is looked up in database files that already exist.
 */
package com.amazon.device.sync;

/**
 * Defines the database contract of the SDK Local DB. It is base on Sqlite.
 *
 */
public final class SyncContract {

    private SyncContract() {
    }

    /**
     * Prefixes joined to a base table name with an underscore by the three helpers below.
     */
    private static final String SNAPSHOT = "snapshot";
    private static final String PENDING = "pending";
    private static final String CONFLICT = "conflict";

    /**
     * For example, getSnapShotTableName("records") formats "%s_%s" into "snapshot_records".
     */
    static String getSnapShotTableName(String basename) {
        return String.format("%s_%s", SNAPSHOT, basename);
    }

    /**
     * For example, getPendingTableName("datasets") gives "pending_datasets".
     */
    static String getPendingTableName(String basename) {
        return String.format("%s_%s", PENDING, basename);
    }

    /**
     * Only Records uses this helper, which gives "conflict_records"; there is no conflict table
     * for datasets.
     */
    static String getConflictTableName(String basename) {
        return String.format("%s_%s", CONFLICT, basename);
    }


    /**
     * Attributes of a future that represent a continuing operation against a remote service.
     */
    public static final class CloudToken {

        private CloudToken(){}

        /**
         * Holds the same key, "l.f", as CloudMapToken.FUTURE_LINK.
         */
        public static final String FUTURE_LINK = "l.f";
    }

    /**
     * Attributes of a JSON token that represent an identifier in CMS for a cloud resource.
     *
     */
    public static final class CloudMapToken {

        private CloudMapToken(){}

        public static final String DATASET_NAME = "name";
        public static final String NAMESPACE = "ns";
        public static final String SELF_LINK = "l.self";
        public static final String FUTURE_LINK = "l.f";
        public static final String BLOBS_LINK = "l.blobs";
    }

    /**
     * Attributes of a JSON token that represent an attachment pointer.
     *
     */
    public static final class AttachmentToken {

        private AttachmentToken(){}

        public static final String ID = "id";
        public static final String URL = "url";
        public static final String CONTENT_TYPE = "ctype";
        public static final String CONTENT_LENGTH = "length";
    }

    static final class Accounts {

        private Accounts(){}

        /**
         * In SyncDb this table is referenced only by the version 2 and version 4 upgrade steps,
         * and the version 4 step renames it to the directory table; createTables never creates it.
         */
        public static final String TABLE_NAME = "accounts";

        public static final String ID = "_id";
        public static final String DIRECTED_CUSTOMER_ID = "customer_id";
        public static final String DATASETS_UPDATE_URI = "datasets_update_uri";
        /**
         * A column value, not a column name; the subscription flag columns are declared TEXT in
         * SyncDb.
         */
        public static final String DIRECTORY_SUBSCRIPTION_SUBSCRIBED = "SUBSCRIBED";
        public static final String IS_SUBSCRIBED_TO_DIRECTORY = "is_subscribed_to_directory";
    }

    static final class Directory {

        private Directory(){}

        /**
         * After the version 4 upgrade, this table holds at most one row, and that row has _id 1.
         */
        public static final String TABLE_NAME = "directory";

        public static final String ID = "_id";
        public static final String DATASETS_UPDATE_URI = "datasets_update_uri";
        public static final String DIRECTORY_SUBSCRIPTION_SUBSCRIBED = "SUBSCRIBED";
        public static final String IS_SUBSCRIBED_TO_DIRECTORY = "is_subscribed_to_directory";
        public static final String DIRECTORY_SUBSCRIPTION_URI = "directory_subscription_uri";
    }

    static final class Namespaces {

        private Namespaces(){}

        public static final String TABLE_NAME = "namespaces";

        public static final String ID = "_id";
        public static final String NAMESPACE = "namespace";

        //Legacy column that is no longer in use
        @Deprecated
        public static final String ACCOUNT_ID = "account_id";
    }

    static final class Datasets {

        private Datasets(){}

        public static final String BASE_TABLE_NAME = "datasets";
        /**
         * Resolved when Datasets is first initialized, giving "snapshot_datasets"; the next line
         * gives "pending_datasets".
         */
        public static final String SNAPSHOT_TABLE_NAME = getSnapShotTableName(BASE_TABLE_NAME);
        public static final String PENDING_TABLE_NAME = getPendingTableName(BASE_TABLE_NAME);

        /**
         * Equals the default of operation_id in the pending datasets and pending records tables.
         */
        public static final int NOT_IN_PROGRESS = -1;

        public static final String ID = "_id";
        public static final String NAMESPACE_ID ="namespace_id";
        public static final String NAME = "dataset_name";
        public static final String RECORDS_URI = "records_uri";
        public static final String SUBSCRIPTION_URI = "subscription_uri";
        public static final String SELF_URI = "self_uri";
        public static final String ATTEMPT_COUNT = "attempt_count";
        /**
         * Stored as a 0/1 integer in snapshot_datasets; rows added by the version 5 upgrade get 1.
         */
        public static final String NEEDS_DOWNLOAD = "needs_download";
        public static final String IS_SUBSCRIBED_TO_DATASET = "is_subscribed_to_dataset";

        public static final String OPERATION_ID = "operation_id";

        /**
         * Holds PendingAction.value() strings, and SyncDb limits the column to those three values.
         */
        public static final String PENDING_ACTION = "pending_action";

        /**
         * Enum for representing actions on Datasets that are pending for syncing with the cloud
         */
        public enum PendingAction {

            CREATION("creation"),
            DELETION("deletion"),
            NONE("none");

            /**
             * Returns the lowercase string stored in pending_action, such as "creation"; name()
             * would return "CREATION", which the column does not accept.
             */
            public String value() {
                return mValue;
            }

            private PendingAction(String value) {
                mValue = value;
            }

            private final String mValue;

        }

        public static final String DATASET_SUBSCRIPTION_SUBSCRIBED = "SUBSCRIBED";

    }

    static final class Records {

        private Records(){}

        public static final String BASE_TABLE_NAME = "records";
        public static final String SNAPSHOT_TABLE_NAME = getSnapShotTableName(BASE_TABLE_NAME);
        public static final String PENDING_TABLE_NAME = getPendingTableName(BASE_TABLE_NAME);
        /**
         * Resolves to "conflict_records", which holds at most one conflicting client value per
         * snapshot record.
         */
        public static final String CONFLICT_TABLE_NAME = getConflictTableName(BASE_TABLE_NAME);

        public static final int NOT_IN_PROGRESS = -1;

        public static final String ID = "_id";
        public static final String KEY = "record_key";
        public static final String VALUE = "record_value";
        /**
         * The client-side value kept in the conflict table next to the snapshot record it collides
         * with.
         */
        public static final String CONFLICTED_CLIENT_VALUE = "record_conflicted_client_value";
        public static final String LAST_UPDATED_UTC_TIME = "last_updated_utc_time";
        public static final String SERVER_SYNC_COUNT = "server_sync_count";
        public static final String DELETED = "is_deleted";
        /**
         * Foreign key from the snapshot and conflict record tables to snapshot_datasets._id.
         */
        public static final String SNAPSHOT_DATASET_ID = "snapshot_dataset_id";
        /**
         * Foreign key from the conflict table to snapshot_records._id; it is unique, so each
         * snapshot record has at most one conflict row.
         */
        public static final String SNAPSHOT_RECORD_ID = "snapshot_record_id";
        /**
         * Foreign key from pending_records to pending_datasets._id.
         */
        public static final String PENDING_DATASET_ID = "pending_dataset_id";

        /**
         * Defaults to NOT_IN_PROGRESS (-1) in pending_records.
         */
        public static final String OPERATION_ID = "operation_id";

    }
}
