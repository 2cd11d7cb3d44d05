/*
 * Maps ImageModel objects to the IMAGE_MODEL table under the greenDAO AbstractDao base class,
 * which calls these hooks during inserts, updates and loads. The DDL in createTable, the
 * Properties ordinals, the 1-based bind positions and the cursor offsets all follow one column
 * order, Id at 0 through ExpirationDate at 4. Null fields are left unbound or read back as null,
 * and the key is filled in after insert.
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
 * DAO for table "IMAGE_MODEL".
 */
public class ImageModelDao extends AbstractDao<ImageModel, Long> {

    public static final String TABLENAME = "IMAGE_MODEL";

    /**
     * Properties of entity ImageModel.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 is the primary key on _id; the other ordinals double as cursor column indices
         * when offset is 0.
         */
        public final static Property Id = new Property(0, Long.class, "Id", true, "_id");
        public final static Property URL = new Property(1, String.class, "URL", false, "URL");
        public final static Property Hash = new Property(2, String.class, "Hash", false, "HASH");
        public final static Property Modified = new Property(3, Long.class, "Modified", false, "MODIFIED");
        public final static Property ExpirationDate = new Property(4, Long.class, "ExpirationDate", false, "EXPIRATION_DATE");
    }

    public ImageModelDao(DaoConfig config) {
        super(config);
    }

    public ImageModelDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // ifNotExists false fails on an existing table; OpenHelper.onCreate uses that form.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"IMAGE_MODEL\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT," + // 0: Id
                "\"URL\" TEXT," + // 1: URL
                "\"HASH\" TEXT," + // 2: Hash
                "\"MODIFIED\" INTEGER," + // 3: Modified
                "\"EXPIRATION_DATE\" INTEGER);"); // 4: ExpirationDate
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"IMAGE_MODEL\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, ImageModel entity) {
        // Reset before binding so a null field becomes SQL NULL instead of keeping a value bound
        // for an earlier entity on the reused statement.
        stmt.clearBindings();

        // Parameter index is ordinal plus one, for example ExpirationDate ordinal 4 binds to
        // parameter 5; a null Id stays unbound so AUTOINCREMENT assigns the key.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String url = entity.getURL();
        if (url != null) {
            stmt.bindString(2, url);
        }

        String hash = entity.getHash();
        if (hash != null) {
            stmt.bindString(3, hash);
        }

        Long modified = entity.getModified();
        if (modified != null) {
            stmt.bindLong(4, modified);
        }

        Long expirationDate = entity.getExpirationDate();
        if (expirationDate != null) {
            stmt.bindLong(5, expirationDate);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, ImageModel entity) {
        // Mirror of the DatabaseStatement overload for the platform statement type; positions and
        // null checks must match it.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String url = entity.getURL();
        if (url != null) {
            stmt.bindString(2, url);
        }

        String hash = entity.getHash();
        if (hash != null) {
            stmt.bindString(3, hash);
        }

        Long modified = entity.getModified();
        if (modified != null) {
            stmt.bindLong(4, modified);
        }

        Long expirationDate = entity.getExpirationDate();
        if (expirationDate != null) {
            stmt.bindLong(5, expirationDate);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public ImageModel readEntity(Cursor cursor, int offset) {
        // offset is where this entity's columns start, so with offset 2 ExpirationDate comes from
        // index 6; isNull is checked because the getters cannot return null.
        ImageModel entity = new ImageModel( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // Id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // URL
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // Hash
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // Modified
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4) // ExpirationDate
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, ImageModel entity, int offset) {
        // Overwrites every field, Id included, of an existing object instead of allocating one.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setURL(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setHash(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setModified(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setExpirationDate(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
    }

    @Override
    protected final Long updateKeyAfterInsert(ImageModel entity, long rowId) {
        // Stores the SQLite row id back into the entity so it can be updated or deleted by key
        // afterwards.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(ImageModel entity) {
        // A null entity gives a null key.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(ImageModel entity) {
        // entity must not be null here, unlike in getKey.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // True matches the in-place readEntity overload, which overwrites fields of existing
        // objects.
        return true;
    }

}
