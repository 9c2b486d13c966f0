/*
 * Implements SentinelDatabase on Room for the single flagged_notifications table. The open
 * helper's delegate creates, checks and drops that table. The invalidation tracker watches it, and
 * one DAO instance is handed out for the life of the database. Room calls createOpenHelper and
 * createInvalidationTracker while it initialises the database. When the file is opened, the
 * delegate's onOpen stores the handle and starts the tracker, after which DAO writes make
 * observing queries re-run. RoomOpenHelper runs createAllTables on a new file; on an existing file
 * it compares the stored identity hash and falls back to onValidateSchema or a migration when they
 * differ.
 */
package com.tortabex.app.data.db;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class SentinelDatabase_Impl extends SentinelDatabase {
    // Written once under the lock in flaggedNotificationDao and read without it, so volatile makes
    // a DAO published by one thread visible, fully built, to the others.
    private volatile FlaggedNotificationDao _flaggedNotificationDao;

    @Override
    @NonNull
    protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
        // The 1 is the schema version. A change to the table below needs a higher version and a
        // new identity hash, or opening a file made with the old layout fails the hash check or
        // the schema validation.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
                // Columns follow FlaggedNotification: all are NOT NULL except userFeedback,
                // reasonTags is stored as a single TEXT value, and id is the primary key, so two
                // rows can never share an id.
                db.execSQL("CREATE TABLE IF NOT EXISTS `flagged_notifications` (`id` TEXT NOT NULL, `sourcePackage` TEXT NOT NULL, `appLabel` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `originalTextHash` TEXT NOT NULL, `snippet` TEXT NOT NULL, `riskScore` REAL NOT NULL, `reasonTags` TEXT NOT NULL, `userFeedback` TEXT, PRIMARY KEY(`id`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Records the identity hash in the master table. INSERT OR REPLACE keeps that
                // table at a single row, and later opens compare it with the hash passed to
                // RoomOpenHelper.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '8440c72e5d2dc373b98a601b65732192')");
            }

            @Override
            public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
                // Runs on a destructive migration: the table and all its rows are lost, then each
                // builder callback is told.
                db.execSQL("DROP TABLE IF EXISTS `flagged_notifications`");
                // mCallbacks is null when no callback was added to the builder, hence the same
                // check in each hook.
                final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
                if (_callbacks != null) {
                    for (RoomDatabase.Callback _callback : _callbacks) {
                        _callback.onDestructiveMigration(db);
                    }
                }
            }

            @Override
            public void onCreate(@NonNull final SupportSQLiteDatabase db) {
                final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
                if (_callbacks != null) {
                    for (RoomDatabase.Callback _callback : _callbacks) {
                        _callback.onCreate(db);
                    }
                }
            }

            @Override
            public void onOpen(@NonNull final SupportSQLiteDatabase db) {
                mDatabase = db;
                // The tracker's triggers are installed on open, so the DAO's Flows see writes.
                internalInitInvalidationTracker(db);
                final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
                if (_callbacks != null) {
                    for (RoomDatabase.Callback _callback : _callbacks) {
                        _callback.onOpen(db);
                    }
                }
            }

            @Override
            public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override
            public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
            }

            @Override
            @NonNull
            public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase db) {
                // Builds the expected layout, with id at primary key position 1, every other
                // column at 0, and no foreign keys or indices. It then compares that layout with
                // what TableInfo.read finds in the file. Any difference, such as a column added to
                // the entity without a version change, returns a failed result whose message shows
                // Expected and Found, and the database is not opened.
                final HashMap<String, TableInfo.Column> _columnsFlaggedNotifications = new HashMap<String, TableInfo.Column>(9);
                _columnsFlaggedNotifications.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsFlaggedNotifications.put("sourcePackage", new TableInfo.Column("sourcePackage", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsFlaggedNotifications.put("appLabel", new TableInfo.Column("appLabel", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsFlaggedNotifications.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsFlaggedNotifications.put("originalTextHash", new TableInfo.Column("originalTextHash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsFlaggedNotifications.put("snippet", new TableInfo.Column("snippet", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsFlaggedNotifications.put("riskScore", new TableInfo.Column("riskScore", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsFlaggedNotifications.put("reasonTags", new TableInfo.Column("reasonTags", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsFlaggedNotifications.put("userFeedback", new TableInfo.Column("userFeedback", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysFlaggedNotifications = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesFlaggedNotifications = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoFlaggedNotifications = new TableInfo("flagged_notifications", _columnsFlaggedNotifications, _foreignKeysFlaggedNotifications, _indicesFlaggedNotifications);
                final TableInfo _existingFlaggedNotifications = TableInfo.read(db, "flagged_notifications");
                if (!_infoFlaggedNotifications.equals(_existingFlaggedNotifications)) {
                    return new RoomOpenHelper.ValidationResult(false, "flagged_notifications(com.tortabex.app.data.model.FlaggedNotification).\n"
                            + " Expected:\n" + _infoFlaggedNotifications + "\n"
                            + " Found:\n" + _existingFlaggedNotifications);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "8440c72e5d2dc373b98a601b65732192", "188e0f85310e9d31d3bb8b515087db91");
        // The file name comes from the Room configuration, and the callback above creates,
        // migrates and opens it. The factory in the configuration decides which SQLite helper
        // wraps it.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
        final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    @NonNull
    protected InvalidationTracker createInvalidationTracker() {
        // There are no FTS shadow tables or views, so both maps are empty and the tracker watches
        // only flagged_notifications.
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "flagged_notifications");
    }

    @Override
    public void clearAllTables() {
        // Throws when called on the main thread, because the delete, the checkpoint and the vacuum
        // all block.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // The DELETE commits only if setTransactionSuccessful is reached. An exception before
            // it leaves the table unchanged when endTransaction runs.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `flagged_notifications`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // After the transaction ends, the WAL checkpoint writes the change into the main file.
            // VACUUM cannot run inside a transaction, so it is skipped while a caller's outer
            // transaction is still open.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    @NonNull
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        // Lists the converters the DAO needs, so Room can check they were supplied to the builder.
        _typeConvertersMap.put(FlaggedNotificationDao.class, FlaggedNotificationDao_Impl.getRequiredConverters());
        return _typeConvertersMap;
    }

    @Override
    @NonNull
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        // No auto-migrations are declared, so both the spec set and the migration list below are
        // always empty.
        final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
        return _autoMigrationSpecsSet;
    }

    @Override
    @NonNull
    public List<Migration> getAutoMigrations(@NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        final List<Migration> _autoMigrations = new ArrayList<Migration>();
        return _autoMigrations;
    }

    @Override
    public FlaggedNotificationDao flaggedNotificationDao() {
        // Double-checked locking: the unlocked read serves the common case, and the re-check
        // inside the lock stops two threads that both saw null from each building a DAO.
        if (_flaggedNotificationDao != null) {
            return _flaggedNotificationDao;
        } else {
            synchronized (this) {
                if (_flaggedNotificationDao == null) {
                    _flaggedNotificationDao = new FlaggedNotificationDao_Impl(this);
                }
                return _flaggedNotificationDao;
            }
        }
    }
}
