package com.flipboard.customFeed;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import migration.SchemaMigration;
import room.BaseDatabase;
import room.DatabaseConfig;
import room.OpenHelper;
import room.TableInvalidationTracker;
import roomutil.DbUtil;
import roomutil.TableSchema;
import sqlite.SqlDatabase;
import sqlite.SqlOpenHelper;

@SuppressWarnings({"unchecked", "deprecation"})
public final class WebDomainHistoryDatabase_Impl extends WebDomainHistoryDatabase {
    private volatile DomainHistoryDao webDomainHistoryDao;

    @Override
    protected SqlOpenHelper createOpenHelper(DatabaseConfig configuration) {
        // Schema version is 1. The first hash passed after the delegate must equal the one
        // createAllTables writes into room_master_table, so change both together.
        OpenHelper _openCallback = new OpenHelper(configuration, new OpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SqlDatabase db) {
                // domainSource is the primary key, so each domain has at most one row. hit_count
                // may be NULL.
                db.execSQL("CREATE TABLE IF NOT EXISTS `webdomain_history` (`domainSource` TEXT NOT NULL, `hit_count` INTEGER, PRIMARY KEY(`domainSource`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Always writes the same id, so re-running this keeps a single row.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '46f27b5ff7b017bf388913f5b2ac15b6')");
            }

            @Override
            public void dropAllTables(SqlDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS `webdomain_history`");
                if (WebDomainHistoryDatabase_Impl.this.callbacks != null) {
                    int size = WebDomainHistoryDatabase_Impl.this.callbacks.size();
                    for (int i = 0; i < size; i++) {
                        ((BaseDatabase.Callback) WebDomainHistoryDatabase_Impl.this.callbacks.get(i)).onDestructiveMigration(db);
                    }
                }
            }

            @Override
            public void onCreate(SqlDatabase db) {
                if (WebDomainHistoryDatabase_Impl.this.callbacks != null) {
                    int size = WebDomainHistoryDatabase_Impl.this.callbacks.size();
                    for (int i = 0; i < size; i++) {
                        ((BaseDatabase.Callback) WebDomainHistoryDatabase_Impl.this.callbacks.get(i)).onCreate(db);
                    }
                }
            }

            @Override
            public void onOpen(SqlDatabase db) {
                // The database field and the invalidation tracker are set before the callbacks
                // run, so callbacks see both ready.
                WebDomainHistoryDatabase_Impl.this.database = db;
                WebDomainHistoryDatabase_Impl.this.initInvalidationTracker(db);
                if (WebDomainHistoryDatabase_Impl.this.callbacks != null) {
                    int size = WebDomainHistoryDatabase_Impl.this.callbacks.size();
                    for (int i = 0; i < size; i++) {
                        ((BaseDatabase.Callback) WebDomainHistoryDatabase_Impl.this.callbacks.get(i)).onOpen(db);
                    }
                }
            }

            @Override
            public void onPostMigrate(SqlDatabase db) {
            }

            @Override
            public void onPreMigrate(SqlDatabase db) {
                DbUtil.dropFtsSyncTriggers(db);
            }

            // Compares the expected table layout with the one found on disk.
            @Override
            public OpenHelper.ValidationResult onValidateSchema(SqlDatabase db) {
                // hit_count is expected nullable. No foreign keys or indices are expected. Any
                // difference fails with both layouts in the message.
                HashMap hashMap = new HashMap(2);
                hashMap.put("domainSource", new TableSchema.Column("domainSource", "TEXT", true, 1, null, 1));
                hashMap.put("hit_count", new TableSchema.Column("hit_count", "INTEGER", false, 0, null, 1));
                TableSchema _infoExpected = new TableSchema("webdomain_history", hashMap, new HashSet(0), new HashSet(0));
                TableSchema _infoRead = TableSchema.read(db, "webdomain_history");
                if (_infoExpected.equals(_infoRead)) {
                    return new OpenHelper.ValidationResult(true, (String) null);
                }
                return new OpenHelper.ValidationResult(false, "webdomain_history(com.flipboard.customFeed.WebdomainHistoryEntity).\n Expected:\n" + _infoExpected + "\n Found:\n" + _infoRead);
            }
        }, "46f27b5ff7b017bf388913f5b2ac15b6", "a01cb1c406900ac3ea33bba9f24c5f9d");
        return configuration.sqliteOpenHelperFactory.create(SqlOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build());
    }

    @Override
    protected TableInvalidationTracker createInvalidationTracker() {
        // Only webdomain_history is tracked. There are no shadow tables or views.
        return new TableInvalidationTracker(this, new HashMap(0), new HashMap(0), "webdomain_history");
    }

    @Override // com.flipboard.customFeed.WebDomainHistoryDatabase
    public DomainHistoryDao getHistoryDao() {
        DomainHistoryDao domainHistoryDao;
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
    public List<SchemaMigration> getAutoMigrations(Map<Class<Object>, Object> map) {
        return Arrays.asList(new SchemaMigration[0]);
    }

    @Override
    public Set<Class<Object>> getRequiredAutoMigrationSpecs() {
        return new HashSet<>();
    }

    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        HashMap<Class<?>, List<Class<?>>> map = new HashMap<>();
        map.put(DomainHistoryDao.class, WebDomainHistoryDaoImpl.getRequiredConverters());
        return map;
    }
}
