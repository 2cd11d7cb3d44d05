/*
 * Maps CacheModel objects to the CACHE_MODEL SQLite table under the greenDAO AbstractDao base
 * class, which drives inserts, updates, loads and deletes by calling the hooks overridden here.
 * createTable and dropTable issue the DDL, the two bindValues methods copy entity fields into
 * prepared statement parameters, and readEntity and readKey turn cursor columns back into objects.
 * Properties, the CREATE TABLE column list, the bind positions and the cursor offsets all rely on
 * one shared column order, Id at 0 through Hash at 10, so any column change must touch all four
 * together.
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
 * DAO for table "CACHE_MODEL".
 */
public class CacheModelDao extends AbstractDao<CacheModel, Long> {

    /**
     * Must equal the quoted table name used in createTable and dropTable.
     */
    public static final String TABLENAME = "CACHE_MODEL";

    /**
     * Properties of entity CacheModel.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 is the primary key, marked by the true flag and mapped to the _id column; each
         * ordinal is also the cursor column index readEntity uses when offset is 0.
         */
        public final static Property Id = new Property(0, Long.class, "Id", true, "_id");
        public final static Property FeatureName = new Property(1, String.class, "FeatureName", false, "FEATURE_NAME");
        public final static Property FeatureType = new Property(2, String.class, "FeatureType", false, "FEATURE_TYPE");
        public final static Property Category = new Property(3, String.class, "Category", false, "CATEGORY");
        public final static Property URL = new Property(4, String.class, "URL", false, "URL");
        public final static Property Value = new Property(5, String.class, "Value", false, "VALUE");
        public final static Property Priority = new Property(6, Integer.class, "Priority", false, "PRIORITY");
        public final static Property CreatedDate = new Property(7, Long.class, "CreatedDate", false, "CREATED_DATE");
        public final static Property UpdateDate = new Property(8, Long.class, "UpdateDate", false, "UPDATE_DATE");
        public final static Property LastUsed = new Property(9, Long.class, "LastUsed", false, "LAST_USED");
        public final static Property Hash = new Property(10, String.class, "Hash", false, "HASH");
    }

    public CacheModelDao(DaoConfig config) {
        super(config);
    }

    public CacheModelDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists false the statement fails if the table already exists, which is the
        // form DaoMaster.OpenHelper.onCreate uses.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"CACHE_MODEL\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT," + // 0: Id
                "\"FEATURE_NAME\" TEXT," + // 1: FeatureName
                "\"FEATURE_TYPE\" TEXT," + // 2: FeatureType
                "\"CATEGORY\" TEXT," + // 3: Category
                "\"URL\" TEXT," + // 4: URL
                "\"VALUE\" TEXT," + // 5: Value
                "\"PRIORITY\" INTEGER," + // 6: Priority
                "\"CREATED_DATE\" INTEGER," + // 7: CreatedDate
                "\"UPDATE_DATE\" INTEGER," + // 8: UpdateDate
                "\"LAST_USED\" INTEGER," + // 9: LastUsed
                "\"HASH\" TEXT);"); // 10: Hash
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a table that does not exist makes execSQL throw;
        // DevOpenHelper passes true.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CACHE_MODEL\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, CacheModel entity) {
        // Clearing first matters because statements are reused: a null field is simply left
        // unbound, and without this reset it would keep the previous entity's value instead of
        // becoming SQL NULL.
        stmt.clearBindings();

        // Bind positions are 1-based and equal the column ordinal plus one, for example Id ordinal
        // 0 goes to parameter 1 and Hash ordinal 10 to parameter 11. A null Id stays unbound, so
        // the AUTOINCREMENT column assigns a new row id on insert.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String featureName = entity.getFeatureName();
        if (featureName != null) {
            stmt.bindString(2, featureName);
        }

        String featureType = entity.getFeatureType();
        if (featureType != null) {
            stmt.bindString(3, featureType);
        }

        String category = entity.getCategory();
        if (category != null) {
            stmt.bindString(4, category);
        }

        String url = entity.getURL();
        if (url != null) {
            stmt.bindString(5, url);
        }

        String value = entity.getValue();
        if (value != null) {
            stmt.bindString(6, value);
        }

        Integer priority = entity.getPriority();
        if (priority != null) {
            // The Integer priority is widened to long, because the statement binds integers as
            // 64-bit values.
            stmt.bindLong(7, priority);
        }

        Long createdDate = entity.getCreatedDate();
        if (createdDate != null) {
            stmt.bindLong(8, createdDate);
        }

        Long updateDate = entity.getUpdateDate();
        if (updateDate != null) {
            stmt.bindLong(9, updateDate);
        }

        Long lastUsed = entity.getLastUsed();
        if (lastUsed != null) {
            stmt.bindLong(10, lastUsed);
        }

        String hash = entity.getHash();
        if (hash != null) {
            stmt.bindString(11, hash);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, CacheModel entity) {
        // Same binding as the DatabaseStatement overload, for the platform SQLiteStatement; the
        // two must stay identical in positions and null handling.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String featureName = entity.getFeatureName();
        if (featureName != null) {
            stmt.bindString(2, featureName);
        }

        String featureType = entity.getFeatureType();
        if (featureType != null) {
            stmt.bindString(3, featureType);
        }

        String category = entity.getCategory();
        if (category != null) {
            stmt.bindString(4, category);
        }

        String url = entity.getURL();
        if (url != null) {
            stmt.bindString(5, url);
        }

        String value = entity.getValue();
        if (value != null) {
            stmt.bindString(6, value);
        }

        Integer priority = entity.getPriority();
        if (priority != null) {
            stmt.bindLong(7, priority);
        }

        Long createdDate = entity.getCreatedDate();
        if (createdDate != null) {
            stmt.bindLong(8, createdDate);
        }

        Long updateDate = entity.getUpdateDate();
        if (updateDate != null) {
            stmt.bindLong(9, updateDate);
        }

        Long lastUsed = entity.getLastUsed();
        if (lastUsed != null) {
            stmt.bindLong(10, lastUsed);
        }

        String hash = entity.getHash();
        if (hash != null) {
            stmt.bindString(11, hash);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Only the key column is read, at offset plus 0; a NULL column yields a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public CacheModel readEntity(Cursor cursor, int offset) {
        // offset is the index of this entity's first column in the cursor, so with offset 3 the
        // Hash column is read from index 13. Each column is null-checked first because the cursor
        // getters cannot return null for a NULL column.
        CacheModel entity = new CacheModel( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // Id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // FeatureName
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // FeatureType
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // Category
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // URL
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // Value
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // Priority
            cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7), // CreatedDate
            cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8), // UpdateDate
            cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9), // LastUsed
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10) // Hash
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, CacheModel entity, int offset) {
        // Refills an existing object instead of allocating one, overwriting every field including
        // Id from the row at offset; NULL columns set the field to null.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setFeatureName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setFeatureType(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setCategory(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setURL(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setValue(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setPriority(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setCreatedDate(cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7));
        entity.setUpdateDate(cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8));
        entity.setLastUsed(cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9));
        entity.setHash(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
    }

    @Override
    protected final Long updateKeyAfterInsert(CacheModel entity, long rowId) {
        // rowId is the id SQLite returned for the insert; writing it back lets the same object be
        // updated or deleted by key later.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(CacheModel entity) {
        // A null entity yields a null key rather than an exception.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(CacheModel entity) {
        // Unlike getKey, entity must not be null here, since getId is called on it directly.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returns true because the in-place readEntity overload can overwrite an existing object's
        // fields.
        return true;
    }

}
