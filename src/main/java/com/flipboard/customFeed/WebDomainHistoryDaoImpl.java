/*
 * Implements DomainHistoryDao over Room for the webdomain_history table, which maps each domain
 * source to a hit count. The insertion adapter built in the constructor writes rows with INSERT OR
 * REPLACE, and insertHistory runs that adapter inside a transaction. The two read methods bind
 * their query argument on the caller's thread, then run the query through CoroutinesRoom and map
 * each cursor row to a WebdomainHistoryEntity. All three methods take a Continuation and return
 * whatever CoroutinesRoom.execute returns, so Kotlin callers see them as suspending functions.
 */
package com.flipboard.customFeed;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import kotlin.coroutines.Continuation;

public final class WebDomainHistoryDaoImpl implements DomainHistoryDao {
    private final RoomDatabase database;
    /**
     * Built once per DAO, so the same adapter and its SQL are reused for every insert.
     */
    private final EntityInsertionAdapter<WebdomainHistoryEntity> __insertionAdapterOfWebdomainHistoryEntity;

    /**
     * Returns an empty list because the two columns are plain text and integer, so no type
     * converters are needed.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    public WebDomainHistoryDaoImpl(RoomDatabase __db) {
        this.database = __db;
        this.__insertionAdapterOfWebdomainHistoryEntity = new EntityInsertionAdapter<WebdomainHistoryEntity>(__db) {
            @Override
            public String createQuery() {
                // Because domainSource is the primary key, inserting a domain that is already
                // stored replaces that row; for example, inserting ("a.com", 5) over ("a.com", 3)
                // leaves one row with count 5.
                return "INSERT OR REPLACE INTO `webdomain_history` (`domainSource`,`hit_count`) VALUES (?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, WebdomainHistoryEntity entity) {
                // Null fields are bound as SQL NULL; a null domainSource then meets the table's
                // NOT NULL constraint on that column.
                if (entity.getDomainSource() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, entity.getDomainSource());
                }
                if (entity.getHitCount() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindLong(2, entity.getHitCount().longValue());
                }
            }
        };
    }

    @Override // com.flipboard.customFeed.DomainHistoryDao
    public Object insertHistory(final WebdomainHistoryEntity webdomainHistoryEntity, Continuation<? super Long> $completion) {
        // The true flag asks CoroutinesRoom to run this callable as a transaction, on the
        // database's transaction executor.
        return CoroutinesRoom.execute(this.database, true, new Callable<Long>() {
            @Override // java.util.concurrent.Callable
            public Long call() {
                // The explicit transaction makes the insert atomic; endTransaction in the finally
                // block rolls it back if setTransactionSuccessful was never reached.
                WebDomainHistoryDaoImpl.this.database.beginTransaction();
                try {
                    // Returns the SQLite row id of the row that was written, whether it was newly
                    // inserted or replaced an existing one.
                    long _result = WebDomainHistoryDaoImpl.this.__insertionAdapterOfWebdomainHistoryEntity.insertAndReturnId(webdomainHistoryEntity);
                    WebDomainHistoryDaoImpl.this.database.setTransactionSuccessful();
                    return Long.valueOf(_result);
                } finally {
                    WebDomainHistoryDaoImpl.this.database.endTransaction();
                }
            }
        }, $completion);
    }

    @Override // com.flipboard.customFeed.DomainHistoryDao
    public Object getHistoryForDomain(String domainSource, Continuation<? super List<WebdomainHistoryEntity>> $completion) {
        // The statement is acquired and bound before the query runs, and the callable releases it
        // afterwards, so each call uses it for exactly one query.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM webdomain_history WHERE domainSource=? ", 1);
        // A null argument binds NULL, and because "domainSource=NULL" is never true in SQL, the
        // result is then an empty list.
        if (domainSource == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, domainSource);
        }
        // The false flag means the query runs without a transaction; the cancellation signal lets
        // the query stop if the coroutine is cancelled.
        return CoroutinesRoom.execute(this.database, false, DBUtil.createCancellationSignal(), new Callable<List<WebdomainHistoryEntity>>() {
            @Override // java.util.concurrent.Callable
            public List<WebdomainHistoryEntity> call() {
                Long _tmpHitCount;
                Cursor _cursor = DBUtil.query(WebDomainHistoryDaoImpl.this.database, _statement, false, null);
                try {
                    int _cursorIndexOfDomainSource = CursorUtil.getColumnIndexOrThrow(_cursor, "domainSource");
                    int _cursorIndexOfHitCount = CursorUtil.getColumnIndexOrThrow(_cursor, "hit_count");
                    // The list is sized to the row count, so an empty result gives an empty list
                    // rather than null.
                    ArrayList arrayList = new ArrayList(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        // Each nullable column is checked first, so a SQL NULL becomes a Java null
                        // rather than a default value such as 0 from getLong.
                        String _tmpDomainSource = _cursor.isNull(_cursorIndexOfDomainSource) ? null : _cursor.getString(_cursorIndexOfDomainSource);
                        if (_cursor.isNull(_cursorIndexOfHitCount)) {
                            _tmpHitCount = null;
                        } else {
                            _tmpHitCount = Long.valueOf(_cursor.getLong(_cursorIndexOfHitCount));
                        }
                        arrayList.add(new WebdomainHistoryEntity(_tmpDomainSource, _tmpHitCount));
                    }
                    return arrayList;
                } finally {
                    _cursor.close();
                    _statement.release();
                }
            }
        }, $completion);
    }

    @Override // com.flipboard.customFeed.DomainHistoryDao
    public Object getRecentHistory(int limit, Continuation<? super List<WebdomainHistoryEntity>> $completion) {
        // Rows are sorted by hit_count, highest first, and LIMIT keeps at most limit rows; for
        // example, limit 3 over counts 9, 4, 7, 1 gives 9, 7, 4. SQLite sorts NULL counts last in
        // descending order, and a negative limit returns every row.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("\n        SELECT * FROM webdomain_history\n        ORDER BY hit_count DESC LIMIT ? \n    ", 1);
        _statement.bindLong(1, (long) limit);
        return CoroutinesRoom.execute(this.database, false, DBUtil.createCancellationSignal(), new Callable<List<WebdomainHistoryEntity>>() {
            @Override // java.util.concurrent.Callable
            public List<WebdomainHistoryEntity> call() {
                Long _tmpHitCount;
                Cursor _cursor = DBUtil.query(WebDomainHistoryDaoImpl.this.database, _statement, false, null);
                try {
                    int _cursorIndexOfDomainSource = CursorUtil.getColumnIndexOrThrow(_cursor, "domainSource");
                    int _cursorIndexOfHitCount = CursorUtil.getColumnIndexOrThrow(_cursor, "hit_count");
                    ArrayList arrayList = new ArrayList(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        String _tmpDomainSource = _cursor.isNull(_cursorIndexOfDomainSource) ? null : _cursor.getString(_cursorIndexOfDomainSource);
                        if (_cursor.isNull(_cursorIndexOfHitCount)) {
                            _tmpHitCount = null;
                        } else {
                            _tmpHitCount = Long.valueOf(_cursor.getLong(_cursorIndexOfHitCount));
                        }
                        arrayList.add(new WebdomainHistoryEntity(_tmpDomainSource, _tmpHitCount));
                    }
                    return arrayList;
                } finally {
                    // Frees the cursor and the statement even when mapping a row fails.
                    _cursor.close();
                    _statement.release();
                }
            }
        }, $completion);
    }
}
