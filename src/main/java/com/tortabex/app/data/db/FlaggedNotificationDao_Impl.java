/*
 * Stores and reads flagged notifications in a Room database table. Writes go through suspend calls
 * that run in a transaction: insert adds or replaces a whole row, and updateFeedback changes only
 * the feedback column of one row. Reads return flows that run their query once and again each time
 * Room reports a change to the flagged_notifications table, so any insert or update here re-emits
 * the list and both counts. The constructor builds the insert adapter and the reusable update
 * statement that later calls share, along with one list converter used for both writing and
 * reading reason tags.
 */
package com.tortabex.app.data.db;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.tortabex.app.data.model.FlaggedNotification;
import com.tortabex.app.data.model.StringListConverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

public final class FlaggedNotificationDao_Impl implements FlaggedNotificationDao {
    private final RoomDatabase __db;
    /**
     * Binds all nine columns from one entity into an INSERT OR REPLACE, so a row that conflicts
     * with the new one is replaced rather than raising an error.
     */
    private final EntityInsertionAdapter<FlaggedNotification> __insertionAdapterOfFlaggedNotification;
    /**
     * One compiled UPDATE shared across calls; each use must acquire it and then release it.
     */
    private final SharedSQLiteStatement __preparedStmtOfUpdateFeedback;
    private final StringListConverter __stringListConverter = new StringListConverter();

    public FlaggedNotificationDao_Impl(final RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfFlaggedNotification = new EntityInsertionAdapter<FlaggedNotification>(__db) {
            @Override
            protected String createQuery() {
                // The column order here sets the bind positions 1 to 9 below, so adding or moving
                // a column means renumbering every bind call.
                return "INSERT OR REPLACE INTO `flagged_notifications` (`id`,`sourcePackage`,`appLabel`,`timestamp`,`originalTextHash`,`snippet`,`riskScore`,`reasonTags`,`userFeedback`) VALUES (?,?,?,?,?,?,?,?,?)";
            }

            @Override
            protected void bind(SupportSQLiteStatement statement, FlaggedNotification entity) {
                statement.bindString(1, entity.getId());
                statement.bindString(2, entity.getSourcePackage());
                statement.bindString(3, entity.getAppLabel());
                statement.bindLong(4, entity.getTimestamp());
                statement.bindString(5, entity.getOriginalTextHash());
                statement.bindString(6, entity.getSnippet());
                statement.bindDouble(7, entity.getRiskScore());
                // Reason tags are kept as a single text column; toList in the read path turns that
                // text back into a list.
                String _tmp = FlaggedNotificationDao_Impl.this.__stringListConverter.fromList(entity.getReasonTags());
                statement.bindString(8, _tmp);
                // Feedback is the only nullable column here. SQL NULL means no feedback yet.
                if (entity.getUserFeedback() == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, entity.getUserFeedback());
                }
            }
        };
        this.__preparedStmtOfUpdateFeedback = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "UPDATE flagged_notifications SET userFeedback = ? WHERE id = ?";
            }
        };
    }

    @Override
    public Object insert(final FlaggedNotification notification, Continuation<? super Unit> continuation) {
        // Passing true runs the callable through Room's transaction path, and the call suspends
        // until the row is written.
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                FlaggedNotificationDao_Impl.this.__db.beginTransaction();
                try {
                    FlaggedNotificationDao_Impl.this.__insertionAdapterOfFlaggedNotification.insert(notification);
                    // Without marking success, endTransaction rolls the insert back.
                    FlaggedNotificationDao_Impl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    FlaggedNotificationDao_Impl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    public Object updateFeedback(final String id, final String feedback, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                SupportSQLiteStatement _stmt = FlaggedNotificationDao_Impl.this.__preparedStmtOfUpdateFeedback.acquire();
                // Position 1 is the SET value and position 2 is the WHERE id, matching the order
                // of the placeholders in the UPDATE.
                int _argIndex = 1;
                if (feedback == null) {
                    // A null feedback clears any earlier feedback back to SQL NULL.
                    _stmt.bindNull(_argIndex);
                } else {
                    _stmt.bindString(_argIndex, feedback);
                }
                _argIndex = 2;
                _stmt.bindString(_argIndex, id);
                try {
                    FlaggedNotificationDao_Impl.this.__db.beginTransaction();
                    try {
                        // The count of changed rows is ignored, so an unknown id changes nothing
                        // and raises no error.
                        _stmt.executeUpdateDelete();
                        FlaggedNotificationDao_Impl.this.__db.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        FlaggedNotificationDao_Impl.this.__db.endTransaction();
                    }
                } finally {
                    // The outer finally hands the statement back even when the transaction throws,
                    // so the next call can acquire it.
                    FlaggedNotificationDao_Impl.this.__preparedStmtOfUpdateFeedback.release(_stmt);
                }
            }
        }, continuation);
    }

    @Override
    public Flow<List<FlaggedNotification>> observeAll() {
        // Newest rows come first because of the DESC ordering on timestamp.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM flagged_notifications ORDER BY timestamp DESC", 0);
        // Passing false means no wrapping transaction for the read; the table array is what Room
        // watches to decide when to run call() again.
        return CoroutinesRoom.createFlow(this.__db, false, new String[]{"flagged_notifications"}, new Callable<List<FlaggedNotification>>() {
            @Override
            protected void finalize() {
                _statement.release();
            }

            @Override
            public List<FlaggedNotification> call() throws Exception {
                Cursor _cursor = DBUtil.query(FlaggedNotificationDao_Impl.this.__db, _statement, false, null);
                try {
                    // Each of these throws if the column is missing, so a schema rename fails
                    // loudly here rather than reading the wrong column.
                    int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    int _cursorIndexOfSourcePackage = CursorUtil.getColumnIndexOrThrow(_cursor, "sourcePackage");
                    int _cursorIndexOfAppLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "appLabel");
                    int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
                    int _cursorIndexOfOriginalTextHash = CursorUtil.getColumnIndexOrThrow(_cursor, "originalTextHash");
                    int _cursorIndexOfSnippet = CursorUtil.getColumnIndexOrThrow(_cursor, "snippet");
                    int _cursorIndexOfRiskScore = CursorUtil.getColumnIndexOrThrow(_cursor, "riskScore");
                    int _cursorIndexOfReasonTags = CursorUtil.getColumnIndexOrThrow(_cursor, "reasonTags");
                    int _cursorIndexOfUserFeedback = CursorUtil.getColumnIndexOrThrow(_cursor, "userFeedback");
                    // The list is sized from the cursor's row count; an empty table gives an empty
                    // list, not null.
                    List<FlaggedNotification> _result = new ArrayList<>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        String _tmpId = _cursor.getString(_cursorIndexOfId);
                        String _tmpSourcePackage = _cursor.getString(_cursorIndexOfSourcePackage);
                        String _tmpAppLabel = _cursor.getString(_cursorIndexOfAppLabel);
                        long _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
                        String _tmpOriginalTextHash = _cursor.getString(_cursorIndexOfOriginalTextHash);
                        String _tmpSnippet = _cursor.getString(_cursorIndexOfSnippet);
                        float _tmpRiskScore = _cursor.getFloat(_cursorIndexOfRiskScore);
                        String _tmp = _cursor.getString(_cursorIndexOfReasonTags);
                        List<String> _tmpReasonTags = FlaggedNotificationDao_Impl.this.__stringListConverter.toList(_tmp);
                        String _tmpUserFeedback = null;
                        // The null check keeps a missing feedback as Java null instead of reading
                        // a NULL column as text.
                        if (!_cursor.isNull(_cursorIndexOfUserFeedback)) {
                            _tmpUserFeedback = _cursor.getString(_cursorIndexOfUserFeedback);
                        }
                        FlaggedNotification _item = new FlaggedNotification(_tmpId, _tmpSourcePackage, _tmpAppLabel, _tmpTimestamp, _tmpOriginalTextHash, _tmpSnippet, _tmpRiskScore, _tmpReasonTags, _tmpUserFeedback);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }
        });
    }

    @Override
    public Flow<Integer> countScamsSince(final long since) {
        // A row counts when its riskScore is at least 0.7 and its timestamp is at or after since;
        // a row scoring 0.85 is counted, one scoring 0.5 is not.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM flagged_notifications WHERE riskScore >= 0.7 AND timestamp >= ?", 1);
        int _argIndex = 1;
        // The bound value is fixed when the flow is created.
        _statement.bindLong(_argIndex, since);
        // Re-runs on every change to the table, but always with the since value bound above, so a
        // new cutoff needs a new flow.
        return CoroutinesRoom.createFlow(this.__db, false, new String[]{"flagged_notifications"}, new Callable<Integer>() {
            @Override
            protected void finalize() {
                _statement.release();
            }

            @Override
            public Integer call() throws Exception {
                Cursor _cursor = DBUtil.query(FlaggedNotificationDao_Impl.this.__db, _statement, false, null);
                try {
                    Integer _result;
                    // COUNT(*) returns one row even when nothing matches, so this branch normally
                    // reads 0 from the row itself; the else branch only covers an empty cursor.
                    if (_cursor.moveToFirst()) {
                        int _tmp = _cursor.getInt(0);
                        _result = _tmp;
                    } else {
                        _result = 0;
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }
        });
    }

    @Override
    public Flow<Integer> countAllSince(final long since) {
        // Same as the scam count but without the risk filter, so for the same since it is always
        // at least as large.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM flagged_notifications WHERE timestamp >= ?", 1);
        int _argIndex = 1;
        // The timestamp test is inclusive: with since equal to 1000, a row stamped 1000 is
        // counted.
        _statement.bindLong(_argIndex, since);
        return CoroutinesRoom.createFlow(this.__db, false, new String[]{"flagged_notifications"}, new Callable<Integer>() {
            @Override
            protected void finalize() {
                _statement.release();
            }

            @Override
            public Integer call() throws Exception {
                Cursor _cursor = DBUtil.query(FlaggedNotificationDao_Impl.this.__db, _statement, false, null);
                try {
                    Integer _result;
                    if (_cursor.moveToFirst()) {
                        int _tmp = _cursor.getInt(0);
                        _result = _tmp;
                    } else {
                        _result = 0;
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }
        });
    }

    /**
     * Returns an empty list, so this class reports no converters that must be supplied from
     * outside; it creates its own StringListConverter instead.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
