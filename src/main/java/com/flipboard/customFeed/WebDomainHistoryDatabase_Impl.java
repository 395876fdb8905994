/*
 * Room database for the webdomain_history table. It builds the open helper that creates, validates
 * and drops the schema, tracks changes to that one table, and hands out a single lazily created
 * WebDomainHistoryDaoImpl. RoomOpenHelper calls the helper's delegate when the database file is
 * created, opened or migrated, and the delegate passes those events on to any registered
 * RoomDatabase callbacks. clearAllTables deletes every row inside a transaction and refuses to run
 * on the main thread.
 */
package com.flipboard.customFeed;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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

@SuppressWarnings({"unchecked", "deprecation"})
public final class WebDomainHistoryDatabase_Impl extends WebDomainHistoryDatabase {
    // Volatile so that a DAO set under the lock in getHistoryDao is seen fully built by threads
    // that read it without the lock.
    private volatile DomainHistoryDao webDomainHistoryDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The delegate's argument 1 is the schema version; the two strings after the delegate are
        // the identity hashes that RoomOpenHelper checks against room_master_table.
        RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                // domainSource is the NOT NULL primary key, so each domain has at most one row,
                // while hit_count may be null.
                db.execSQL("CREATE TABLE IF NOT EXISTS `webdomain_history` (`domainSource` TEXT NOT NULL, `hit_count` INTEGER, PRIMARY KEY(`domainSource`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Stores the same identity string that is passed to RoomOpenHelper below, so a
                // later open can tell whether the stored schema matches.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '46f27b5ff7b017bf388913f5b2ac15b6')");
            }

            // Drops only the data table and tells callbacks about the destructive migration;
            // room_master_table is left in place.
            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS `webdomain_history`");
                // mCallbacks can be null when no callbacks were registered, which is why it is
                // checked before each loop.
                if (WebDomainHistoryDatabase_Impl.this.mCallbacks != null) {
                    int size = WebDomainHistoryDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        ((RoomDatabase.Callback) WebDomainHistoryDatabase_Impl.this.mCallbacks.get(i)).onDestructiveMigration(db);
                    }
                }
            }

            @Override
            public void onCreate(SupportSQLiteDatabase db) {
                if (WebDomainHistoryDatabase_Impl.this.mCallbacks != null) {
                    int size = WebDomainHistoryDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        ((RoomDatabase.Callback) WebDomainHistoryDatabase_Impl.this.mCallbacks.get(i)).onCreate(db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // Keeps the opened handle and starts invalidation tracking before user callbacks
                // run, so a callback that queries the database finds it ready.
                WebDomainHistoryDatabase_Impl.this.mDatabase = db;
                WebDomainHistoryDatabase_Impl.this.internalInitInvalidationTracker(db);
                if (WebDomainHistoryDatabase_Impl.this.mCallbacks != null) {
                    int size = WebDomainHistoryDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        ((RoomDatabase.Callback) WebDomainHistoryDatabase_Impl.this.mCallbacks.get(i)).onOpen(db);
                    }
                }
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase db) {
            }

            // Removes FTS sync triggers before migrating; the schema here declares no FTS tables.
            @Override
            public void onPreMigrate(SupportSQLiteDatabase db) {
                DBUtil.dropFtsSyncTriggers(db);
            }

            // Compares the expected table layout with the one found on disk.
            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                // Expected columns are domainSource, TEXT, not null, primary key position 1, and
                // hit_count, INTEGER, nullable, not part of the key; no foreign keys or indices
                // are expected.
                HashMap hashMap = new HashMap(2);
                hashMap.put("domainSource", new TableInfo.Column("domainSource", "TEXT", true, 1, null, 1));
                hashMap.put("hit_count", new TableInfo.Column("hit_count", "INTEGER", false, 0, null, 1));
                TableInfo _infoExpected = new TableInfo("webdomain_history", hashMap, new HashSet(0), new HashSet(0));
                TableInfo _infoRead = TableInfo.read(db, "webdomain_history");
                // A mismatch returns a failure message that shows both layouts, and Room reports
                // it instead of opening the database.
                if (_infoExpected.equals(_infoRead)) {
                    return new RoomOpenHelper.ValidationResult(true, (String) null);
                }
                return new RoomOpenHelper.ValidationResult(false, "webdomain_history(com.flipboard.customFeed.WebdomainHistoryEntity).\n Expected:\n" + _infoExpected + "\n Found:\n" + _infoRead);
            }
        }, "46f27b5ff7b017bf388913f5b2ac15b6", "a01cb1c406900ac3ea33bba9f24c5f9d");
        // Takes the helper factory and the file name from the configuration, so the caller's
        // builder settings decide which SQLite implementation and which file are used.
        return configuration.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build());
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Only webdomain_history is tracked, with no shadow tables or views.
        return new InvalidationTracker(this, new HashMap(0), new HashMap(0), "webdomain_history");
    }

    @Override // com.flipboard.customFeed.WebDomainHistoryDatabase
    public DomainHistoryDao getHistoryDao() {
        DomainHistoryDao domainHistoryDao;
        // Fast path without locking once the DAO exists; the second check inside the lock stops
        // two threads from creating two instances.
        if (this.webDomainHistoryDao != null) {
            return this.webDomainHistoryDao;
        }
        synchronized (this) {
            if (this.webDomainHistoryDao == null) {
                this.webDomainHistoryDao = new WebDomainHistoryDaoImpl(this);
            }
            domainHistoryDao = this.webDomainHistoryDao;
        }
        return domainHistoryDao;
    }

    @Override
    public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> map) {
        // No auto-migrations are declared, so the list is empty.
        return Arrays.asList(new Migration[0]);
    }

    @Override
    public void clearAllTables() {
        // Rejects calls on the main thread, because deleting the rows runs synchronously on the
        // caller's thread.
        super.assertNotMainThread();
        SupportSQLiteDatabase db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            // Deletes the rows but keeps the table and schema, inside the transaction, so a
            // failure leaves the table unchanged.
            db.execSQL("DELETE FROM `webdomain_history`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
        }
    }

    @Override
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        return new HashSet<>();
    }

    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        // Maps the DAO class to its converter list, which is empty, so Room has no converters to
        // supply.
        HashMap<Class<?>, List<Class<?>>> map = new HashMap<>();
        map.put(DomainHistoryDao.class, WebDomainHistoryDaoImpl.getRequiredConverters());
        return map;
    }
}
