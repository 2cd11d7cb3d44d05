/*
 * greenDAO mapping between BarcodePosterModel and the BARCODE_POSTER_MODEL table, keyed by the
 * text ArticleGUID. createTable and dropTable manage the schema. The two bindValues overloads
 * write an entity into a statement for the generic and the platform SQLite statement types. The
 * readEntity and readKey methods turn a cursor row back into an entity or its key. Column order is
 * shared by Properties, the CREATE statement, the bind indexes (ordinal plus one) and the cursor
 * offsets, so a change to one must be made in all four.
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
 * DAO for table "BARCODE_POSTER_MODEL".
 */
public class BarcodePosterModelDao extends AbstractDao<BarcodePosterModel, String> {

    /**
     * Table name, also hard-coded inside the SQL of createTable and dropTable.
     */
    public static final String TABLENAME = "BARCODE_POSTER_MODEL";

    /**
     * Properties of entity BarcodePosterModel.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the column ordinal, and true marks ArticleGUID as the primary key.
         */
        public final static Property ArticleGUID = new Property(0, String.class, "ArticleGUID", true, "ARTICLE_GUID");
        public final static Property ItemTitle = new Property(1, String.class, "ItemTitle", false, "ITEM_TITLE");
        public final static Property ArticleNumber = new Property(2, String.class, "ArticleNumber", false, "ARTICLE_NUMBER");
        public final static Property URL = new Property(3, String.class, "URL", false, "URL");
        public final static Property WebUrlField = new Property(4, String.class, "WebUrlField", false, "WEB_URL_FIELD");
        public final static Property FeatureName = new Property(5, String.class, "FeatureName", false, "FEATURE_NAME");
        /**
         * Declared as Long so queries on SCAN_DATE compare against an INTEGER column.
         */
        public final static Property ScanDate = new Property(6, Long.class, "ScanDate", false, "SCAN_DATE");
    }

    public BarcodePosterModelDao(DaoConfig config) {
        super(config);
    }

    public BarcodePosterModelDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, creating a table that already exists is a no-op instead of an SQL
        // error.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"BARCODE_POSTER_MODEL\" (" + //
                "\"ARTICLE_GUID\" TEXT PRIMARY KEY NOT NULL," + // 0: ArticleGUID
                "\"ITEM_TITLE\" TEXT," + // 1: ItemTitle
                "\"ARTICLE_NUMBER\" TEXT," + // 2: ArticleNumber
                "\"URL\" TEXT," + // 3: URL
                "\"WEB_URL_FIELD\" TEXT," + // 4: WebUrlField
                "\"FEATURE_NAME\" TEXT," + // 5: FeatureName
                "\"SCAN_DATE\" INTEGER);"); // 6: ScanDate
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a missing table raises an SQL error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"BARCODE_POSTER_MODEL\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, BarcodePosterModel entity) {
        // Statements are reused between rows, so bindings are cleared first; a null field then
        // stays unbound and is stored as NULL instead of the previous row's value.
        stmt.clearBindings();

        String articleGUID = entity.getArticleGUID();
        // A null key leaves parameter 1 unbound, and the NOT NULL constraint on ARTICLE_GUID then
        // makes the insert fail.
        if (articleGUID != null) {
            stmt.bindString(1, articleGUID);
        }

        String itemTitle = entity.getItemTitle();
        if (itemTitle != null) {
            stmt.bindString(2, itemTitle);
        }

        String articleNumber = entity.getArticleNumber();
        if (articleNumber != null) {
            stmt.bindString(3, articleNumber);
        }

        String url = entity.getURL();
        if (url != null) {
            stmt.bindString(4, url);
        }

        String webUrlField = entity.getWebUrlField();
        if (webUrlField != null) {
            stmt.bindString(5, webUrlField);
        }

        String featureName = entity.getFeatureName();
        if (featureName != null) {
            stmt.bindString(6, featureName);
        }

        Long scanDate = entity.getScanDate();
        if (scanDate != null) {
            // Bind indexes are 1-based, one more than the Properties ordinal; ScanDate with
            // ordinal 6 binds at 7.
            stmt.bindLong(7, scanDate);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, BarcodePosterModel entity) {
        // Same binding as the DatabaseStatement overload but for the platform SQLiteStatement; the
        // two must stay in step.
        stmt.clearBindings();

        String articleGUID = entity.getArticleGUID();
        if (articleGUID != null) {
            stmt.bindString(1, articleGUID);
        }

        String itemTitle = entity.getItemTitle();
        if (itemTitle != null) {
            stmt.bindString(2, itemTitle);
        }

        String articleNumber = entity.getArticleNumber();
        if (articleNumber != null) {
            stmt.bindString(3, articleNumber);
        }

        String url = entity.getURL();
        if (url != null) {
            stmt.bindString(4, url);
        }

        String webUrlField = entity.getWebUrlField();
        if (webUrlField != null) {
            stmt.bindString(5, webUrlField);
        }

        String featureName = entity.getFeatureName();
        if (featureName != null) {
            stmt.bindString(6, featureName);
        }

        Long scanDate = entity.getScanDate();
        if (scanDate != null) {
            stmt.bindLong(7, scanDate);
        }
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // No null check, since the key column is declared NOT NULL.
        return cursor.getString(offset + 0);
    }

    @Override
    public BarcodePosterModel readEntity(Cursor cursor, int offset) {
        // Reads columns at offset plus ordinal, so a row joined behind other columns can still be
        // read; the isNull checks keep SQL NULL as Java null, which matters most for ScanDate,
        // where getLong would return 0.
        BarcodePosterModel entity = new BarcodePosterModel( //
            cursor.getString(offset + 0), // ArticleGUID
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // ItemTitle
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // ArticleNumber
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // URL
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // WebUrlField
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // FeatureName
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6) // ScanDate
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, BarcodePosterModel entity, int offset) {
        // Fills an existing instance in place, using the same offsets and null handling as the
        // constructor path.
        entity.setArticleGUID(cursor.getString(offset + 0));
        entity.setItemTitle(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setArticleNumber(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setURL(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setWebUrlField(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setFeatureName(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setScanDate(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
    }

    @Override
    protected final String updateKeyAfterInsert(BarcodePosterModel entity, long rowId) {
        // The key is the entity's own GUID, so the SQLite row id from the insert is not used.
        return entity.getArticleGUID();
    }

    @Override
    public String getKey(BarcodePosterModel entity) {
        // Null-safe, unlike hasKey, which needs a non-null entity.
        if (entity != null) {
            return entity.getArticleGUID();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(BarcodePosterModel entity) {
        // True once ArticleGUID is set; hasKey dereferences entity, so null is not accepted.
        return entity.getArticleGUID() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Allows update calls on this DAO.
        return true;
    }

}
