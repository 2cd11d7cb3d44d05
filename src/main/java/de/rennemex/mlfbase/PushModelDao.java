/*
 * Maps PushModel objects to the PUSH_MODEL table under the greenDAO AbstractDao base class, which
 * calls these hooks while inserting, updating and loading rows. Besides text and Long columns it
 * converts the three Boolean fields: bindValues writes them as 1 or 0, and readEntity turns any
 * non-zero stored value back into true. Properties ordinals, the CREATE TABLE column list, the
 * 1-based bind positions and the cursor offsets all share one order, Id at 0 through
 * DateTimeReceived at 9, and must change together.
 */
package de.rennemex.mlfbase;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "PUSH_MODEL".
 */
public class PushModelDao extends AbstractDao<PushModel, Long> {

    /**
     * Must equal the quoted table name in createTable and dropTable.
     */
    public static final String TABLENAME = "PUSH_MODEL";

    /**
     * Properties of entity PushModel.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 is the primary key on _id; the other ordinals are the cursor column indices
         * readEntity uses when offset is 0.
         */
        public final static Property Id = new Property(0, Long.class, "Id", true, "_id");
        public final static Property FeatureName = new Property(1, String.class, "FeatureName", false, "FEATURE_NAME");
        public final static Property FeatureParam = new Property(2, String.class, "FeatureParam", false, "FEATURE_PARAM");
        public final static Property Title = new Property(3, String.class, "Title", false, "TITLE");
        public final static Property Message = new Property(4, String.class, "Message", false, "MESSAGE");
        public final static Property CloseButtonText = new Property(5, String.class, "CloseButtonText", false, "CLOSE_BUTTON_TEXT");
        /**
         * These three Boolean properties sit on INTEGER columns holding 1 or 0, as bindValues
         * writes them.
         */
        public final static Property ModuleWithMarkOpened = new Property(6, Boolean.class, "ModuleWithMarkOpened", false, "MODULE_WITH_MARK_OPENED");
        public final static Property DialogOpened = new Property(7, Boolean.class, "DialogOpened", false, "DIALOG_OPENED");
        public final static Property IsBeaconNotification = new Property(8, Boolean.class, "IsBeaconNotification", false, "IS_BEACON_NOTIFICATION");
        public final static Property DateTimeReceived = new Property(9, Long.class, "DateTimeReceived", false, "DATE_TIME_RECEIVED");
    }

    public PushModelDao(DaoConfig config) {
        super(config);
    }

    public PushModelDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // ifNotExists false makes the statement fail on an existing table; OpenHelper.onCreate
        // uses that form for a new database.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"PUSH_MODEL\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT," + // 0: Id
                "\"FEATURE_NAME\" TEXT," + // 1: FeatureName
                "\"FEATURE_PARAM\" TEXT," + // 2: FeatureParam
                "\"TITLE\" TEXT," + // 3: Title
                "\"MESSAGE\" TEXT," + // 4: Message
                "\"CLOSE_BUTTON_TEXT\" TEXT," + // 5: CloseButtonText
                "\"MODULE_WITH_MARK_OPENED\" INTEGER," + // 6: ModuleWithMarkOpened
                "\"DIALOG_OPENED\" INTEGER," + // 7: DialogOpened
                "\"IS_BEACON_NOTIFICATION\" INTEGER," + // 8: IsBeaconNotification
                "\"DATE_TIME_RECEIVED\" INTEGER);"); // 9: DateTimeReceived
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false a missing table makes execSQL throw; DevOpenHelper passes true.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"PUSH_MODEL\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, PushModel entity) {
        // Clearing first stops a reused statement from keeping an earlier entity's value at a
        // position this entity leaves unbound because its field is null; unbound parameters are
        // inserted as SQL NULL.
        stmt.clearBindings();

        // Parameter index is ordinal plus one, so DateTimeReceived ordinal 9 binds to parameter
        // 10. A null Id stays unbound, letting the AUTOINCREMENT column assign the key.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String featureName = entity.getFeatureName();
        if (featureName != null) {
            stmt.bindString(2, featureName);
        }

        String featureParam = entity.getFeatureParam();
        if (featureParam != null) {
            stmt.bindString(3, featureParam);
        }

        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(4, title);
        }

        String message = entity.getMessage();
        if (message != null) {
            stmt.bindString(5, message);
        }

        String closeButtonText = entity.getCloseButtonText();
        if (closeButtonText != null) {
            stmt.bindString(6, closeButtonText);
        }

        Boolean moduleWithMarkOpened = entity.getModuleWithMarkOpened();
        if (moduleWithMarkOpened != null) {
            // Converts the flag to 1 for true and 0 for false; a null flag is left unbound and so
            // stored as NULL, keeping three distinct states.
            stmt.bindLong(7, moduleWithMarkOpened ? 1L: 0L);
        }

        Boolean dialogOpened = entity.getDialogOpened();
        if (dialogOpened != null) {
            stmt.bindLong(8, dialogOpened ? 1L: 0L);
        }

        Boolean isBeaconNotification = entity.getIsBeaconNotification();
        if (isBeaconNotification != null) {
            stmt.bindLong(9, isBeaconNotification ? 1L: 0L);
        }

        Long dateTimeReceived = entity.getDateTimeReceived();
        if (dateTimeReceived != null) {
            stmt.bindLong(10, dateTimeReceived);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, PushModel entity) {
        // Same binding as the DatabaseStatement overload for the platform statement; positions,
        // null checks and the 1 or 0 Boolean encoding must stay identical.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String featureName = entity.getFeatureName();
        if (featureName != null) {
            stmt.bindString(2, featureName);
        }

        String featureParam = entity.getFeatureParam();
        if (featureParam != null) {
            stmt.bindString(3, featureParam);
        }

        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(4, title);
        }

        String message = entity.getMessage();
        if (message != null) {
            stmt.bindString(5, message);
        }

        String closeButtonText = entity.getCloseButtonText();
        if (closeButtonText != null) {
            stmt.bindString(6, closeButtonText);
        }

        Boolean moduleWithMarkOpened = entity.getModuleWithMarkOpened();
        if (moduleWithMarkOpened != null) {
            stmt.bindLong(7, moduleWithMarkOpened ? 1L: 0L);
        }

        Boolean dialogOpened = entity.getDialogOpened();
        if (dialogOpened != null) {
            stmt.bindLong(8, dialogOpened ? 1L: 0L);
        }

        Boolean isBeaconNotification = entity.getIsBeaconNotification();
        if (isBeaconNotification != null) {
            stmt.bindLong(9, isBeaconNotification ? 1L: 0L);
        }

        Long dateTimeReceived = entity.getDateTimeReceived();
        if (dateTimeReceived != null) {
            stmt.bindLong(10, dateTimeReceived);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key column at the entity's starting offset; NULL yields a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public PushModel readEntity(Cursor cursor, int offset) {
        // offset is the index of this entity's first column, so with offset 4 DateTimeReceived is
        // read from index 13. Boolean columns are read with getShort and compared to 0, so a
        // stored 2 still becomes true and NULL becomes null.
        PushModel entity = new PushModel( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // Id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // FeatureName
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // FeatureParam
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // Title
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // Message
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // CloseButtonText
            cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0, // ModuleWithMarkOpened
            cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0, // DialogOpened
            cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0, // IsBeaconNotification
            cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9) // DateTimeReceived
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, PushModel entity, int offset) {
        // Overwrites every field of an existing object, Id included, using the same column mapping
        // as the allocating readEntity; the two must be kept in step.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setFeatureName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setFeatureParam(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setTitle(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setMessage(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setCloseButtonText(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        // Any non-zero value reads as true; NULL sets the flag to null rather than false.
        entity.setModuleWithMarkOpened(cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0);
        entity.setDialogOpened(cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0);
        entity.setIsBeaconNotification(cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0);
        entity.setDateTimeReceived(cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9));
    }

    @Override
    protected final Long updateKeyAfterInsert(PushModel entity, long rowId) {
        // rowId is the id SQLite assigned for the insert; storing it lets this same object be
        // updated or deleted by key afterwards.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(PushModel entity) {
        // A null entity returns a null key instead of throwing.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(PushModel entity) {
        // entity must not be null here, since getId is called on it directly.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // True matches the in-place readEntity overload, which rewrites every field of an existing
        // object.
        return true;
    }

}
