/*
 * greenDAO mapping between BeaconModel and the BEACON_MODEL table, keyed by an auto-incremented
 * Long stored in the "_id" column. createTable and dropTable manage the schema. The bindValues
 * overloads write an entity's thirteen fields into a statement, and the readEntity and readKey
 * methods rebuild an entity or its key from a cursor. After an insert, updateKeyAfterInsert copies
 * the new row id back into the entity. Properties ordinals, the CREATE column order, the 1-based
 * bind indexes and the cursor offsets all follow the same order and must change together.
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
 * DAO for table "BEACON_MODEL".
 */
public class BeaconModelDao extends AbstractDao<BeaconModel, Long> {

    /**
     * Table name, also hard-coded inside the SQL of createTable and dropTable.
     */
    public static final String TABLENAME = "BEACON_MODEL";

    /**
     * Properties of entity BeaconModel.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The primary key maps to the column "_id" rather than an upper-cased name, and true marks
         * it as the key.
         */
        public final static Property Id = new Property(0, Long.class, "Id", true, "_id");
        public final static Property Id1 = new Property(1, String.class, "Id1", false, "ID1");
        public final static Property Id2 = new Property(2, String.class, "Id2", false, "ID2");
        public final static Property Id3 = new Property(3, String.class, "Id3", false, "ID3");
        /**
         * The only primitive property, so it has no null case in binding or reading.
         */
        public final static Property PenaltyInMinutes = new Property(4, int.class, "PenaltyInMinutes", false, "PENALTY_IN_MINUTES");
        public final static Property Title = new Property(5, String.class, "Title", false, "TITLE");
        public final static Property TitleAnalytics = new Property(6, String.class, "TitleAnalytics", false, "TITLE_ANALYTICS");
        public final static Property CloseButtonText = new Property(7, String.class, "CloseButtonText", false, "CLOSE_BUTTON_TEXT");
        public final static Property Message = new Property(8, String.class, "Message", false, "MESSAGE");
        public final static Property FeatureName = new Property(9, String.class, "FeatureName", false, "FEATURE_NAME");
        public final static Property FeatureParam = new Property(10, String.class, "FeatureParam", false, "FEATURE_PARAM");
        public final static Property RegionEntrySound = new Property(11, String.class, "RegionEntrySound", false, "REGION_ENTRY_SOUND");
        public final static Property RegionExitSound = new Property(12, String.class, "RegionExitSound", false, "REGION_EXIT_SOUND");
    }

    public BeaconModelDao(DaoConfig config) {
        super(config);
    }

    public BeaconModelDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, creating a table that already exists is a no-op instead of an SQL
        // error.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // AUTOINCREMENT makes SQLite hand out increasing row ids and not reuse the id of a deleted
        // row.
        db.execSQL("CREATE TABLE " + constraint + "\"BEACON_MODEL\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT," + // 0: Id
                "\"ID1\" TEXT," + // 1: Id1
                "\"ID2\" TEXT," + // 2: Id2
                "\"ID3\" TEXT," + // 3: Id3
                "\"PENALTY_IN_MINUTES\" INTEGER NOT NULL," + // 4: PenaltyInMinutes
                "\"TITLE\" TEXT," + // 5: Title
                "\"TITLE_ANALYTICS\" TEXT," + // 6: TitleAnalytics
                "\"CLOSE_BUTTON_TEXT\" TEXT," + // 7: CloseButtonText
                "\"MESSAGE\" TEXT," + // 8: Message
                "\"FEATURE_NAME\" TEXT," + // 9: FeatureName
                "\"FEATURE_PARAM\" TEXT," + // 10: FeatureParam
                "\"REGION_ENTRY_SOUND\" TEXT," + // 11: RegionEntrySound
                "\"REGION_EXIT_SOUND\" TEXT);"); // 12: RegionExitSound
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a missing table raises an SQL error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"BEACON_MODEL\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, BeaconModel entity) {
        // Clears earlier bindings so every null field is stored as NULL and not left over from the
        // previous row.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null Id leaves parameter 1 unbound, so on insert SQLite assigns the next row id, which
        // updateKeyAfterInsert then stores in the entity.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String id1 = entity.getId1();
        if (id1 != null) {
            stmt.bindString(2, id1);
        }

        String id2 = entity.getId2();
        if (id2 != null) {
            stmt.bindString(3, id2);
        }

        String id3 = entity.getId3();
        if (id3 != null) {
            stmt.bindString(4, id3);
        }
        // Bound unconditionally because the primitive cannot be null; a value never set is stored
        // as 0.
        stmt.bindLong(5, entity.getPenaltyInMinutes());

        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(6, title);
        }

        String titleAnalytics = entity.getTitleAnalytics();
        if (titleAnalytics != null) {
            stmt.bindString(7, titleAnalytics);
        }

        String closeButtonText = entity.getCloseButtonText();
        if (closeButtonText != null) {
            stmt.bindString(8, closeButtonText);
        }

        String message = entity.getMessage();
        if (message != null) {
            stmt.bindString(9, message);
        }

        String featureName = entity.getFeatureName();
        if (featureName != null) {
            stmt.bindString(10, featureName);
        }

        String featureParam = entity.getFeatureParam();
        if (featureParam != null) {
            stmt.bindString(11, featureParam);
        }

        String regionEntrySound = entity.getRegionEntrySound();
        if (regionEntrySound != null) {
            stmt.bindString(12, regionEntrySound);
        }

        String regionExitSound = entity.getRegionExitSound();
        if (regionExitSound != null) {
            stmt.bindString(13, regionExitSound);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, BeaconModel entity) {
        // Same binding as the DatabaseStatement overload but for the platform SQLiteStatement; the
        // two must stay in step.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String id1 = entity.getId1();
        if (id1 != null) {
            stmt.bindString(2, id1);
        }

        String id2 = entity.getId2();
        if (id2 != null) {
            stmt.bindString(3, id2);
        }

        String id3 = entity.getId3();
        if (id3 != null) {
            stmt.bindString(4, id3);
        }
        // Bound unconditionally, as in the other overload.
        stmt.bindLong(5, entity.getPenaltyInMinutes());

        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(6, title);
        }

        String titleAnalytics = entity.getTitleAnalytics();
        if (titleAnalytics != null) {
            stmt.bindString(7, titleAnalytics);
        }

        String closeButtonText = entity.getCloseButtonText();
        if (closeButtonText != null) {
            stmt.bindString(8, closeButtonText);
        }

        String message = entity.getMessage();
        if (message != null) {
            stmt.bindString(9, message);
        }

        String featureName = entity.getFeatureName();
        if (featureName != null) {
            stmt.bindString(10, featureName);
        }

        String featureParam = entity.getFeatureParam();
        if (featureParam != null) {
            stmt.bindString(11, featureParam);
        }

        String regionEntrySound = entity.getRegionEntrySound();
        if (regionEntrySound != null) {
            stmt.bindString(12, regionEntrySound);
        }

        String regionExitSound = entity.getRegionExitSound();
        if (regionExitSound != null) {
            stmt.bindString(13, regionExitSound);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key column can be NULL when the row is read, so a null check comes before getLong.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public BeaconModel readEntity(Cursor cursor, int offset) {
        // Reads columns at offset plus ordinal; isNull keeps SQL NULL as Java null, while
        // PenaltyInMinutes uses getInt directly because its column is NOT NULL.
        BeaconModel entity = new BeaconModel( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // Id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // Id1
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // Id2
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // Id3
            cursor.getInt(offset + 4), // PenaltyInMinutes
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // Title
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // TitleAnalytics
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // CloseButtonText
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // Message
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // FeatureName
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // FeatureParam
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // RegionEntrySound
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12) // RegionExitSound
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, BeaconModel entity, int offset) {
        // Refills an existing instance using the same offsets and null handling as the constructor
        // path.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setId1(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setId2(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setId3(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setPenaltyInMinutes(cursor.getInt(offset + 4));
        entity.setTitle(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setTitleAnalytics(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setCloseButtonText(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setMessage(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setFeatureName(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setFeatureParam(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setRegionEntrySound(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setRegionExitSound(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
    }

    @Override
    protected final Long updateKeyAfterInsert(BeaconModel entity, long rowId) {
        // Stores the SQLite row id in the entity, so after an insert it carries the key it was
        // saved under.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(BeaconModel entity) {
        // Null-safe, unlike hasKey, which needs a non-null entity.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(BeaconModel entity) {
        // False for an entity never inserted, since Id stays null until updateKeyAfterInsert sets
        // it.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Allows update calls on this DAO.
        return true;
    }

}
