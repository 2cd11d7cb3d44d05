/*
 * Maps ShoppingListModel to the SHOPPING_LIST_MODEL table for greenDAO's AbstractDao, keyed by a
 * Long id. One column order, ordinals 0 to 11, is shared by Properties, the CREATE TABLE
 * statement, both bindValues methods (which bind at ordinal + 1) and both readEntity methods
 * (which read at cursor offset + ordinal). These must all change together. A null field is written
 * as SQL NULL and read back as null. After an insert, the row id SQLite assigns is copied into the
 * entity, so the same object can then be updated or reloaded by key.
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
 * DAO for table "SHOPPING_LIST_MODEL".
 */
public class ShoppingListModelDao extends AbstractDao<ShoppingListModel, Long> {

    /**
     * Must equal the quoted table name used in createTable and dropTable.
     */
    public static final String TABLENAME = "SHOPPING_LIST_MODEL";

    /**
     * Properties of entity ShoppingListModel.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Arguments are ordinal, Java type, property name, primary-key flag and column name. Only
         * Id passes true, and its column is "_id".
         */
        public final static Property Id = new Property(0, Long.class, "Id", true, "_id");
        public final static Property ItemName = new Property(1, String.class, "ItemName", false, "ITEM_NAME");
        public final static Property Quantity = new Property(2, Integer.class, "Quantity", false, "QUANTITY");
        public final static Property MinQuantity = new Property(3, Integer.class, "MinQuantity", false, "MIN_QUANTITY");
        public final static Property MaxQuantity = new Property(4, Integer.class, "MaxQuantity", false, "MAX_QUANTITY");
        public final static Property QuantityStep = new Property(5, Integer.class, "QuantityStep", false, "QUANTITY_STEP");
        public final static Property QuantityUnit = new Property(6, String.class, "QuantityUnit", false, "QUANTITY_UNIT");
        public final static Property Origin = new Property(7, String.class, "Origin", false, "ORIGIN");
        public final static Property ArticleGuid = new Property(8, String.class, "ArticleGuid", false, "ARTICLE_GUID");
        public final static Property FromModule = new Property(9, String.class, "FromModule", false, "FROM_MODULE");
        public final static Property EanNumber = new Property(10, String.class, "EanNumber", false, "EAN_NUMBER");
        /**
         * Ordinal 11 is the last. A new column needs ordinal 12, a column in createTable, bind
         * index 13 in both bindValues methods, and a read at offset + 12 in both readEntity
         * methods.
         */
        public final static Property CellMode = new Property(11, Integer.class, "CellMode", false, "CELL_MODE");
    }

    public ShoppingListModelDao(DaoConfig config) {
        super(config);
    }

    /**
     * The session is only passed on to AbstractDao.
     */
    public ShoppingListModelDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // For example, true yields CREATE TABLE IF NOT EXISTS "SHOPPING_LIST_MODEL" (...), which
        // does nothing if the table already exists. False makes a second call fail because the
        // table already exists.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // In SQLite, INTEGER PRIMARY KEY makes _id the rowid, and AUTOINCREMENT keeps ids of
        // deleted rows from being handed out again.
        db.execSQL("CREATE TABLE " + constraint + "\"SHOPPING_LIST_MODEL\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT," + // 0: Id
                "\"ITEM_NAME\" TEXT," + // 1: ItemName
                "\"QUANTITY\" INTEGER," + // 2: Quantity
                "\"MIN_QUANTITY\" INTEGER," + // 3: MinQuantity
                "\"MAX_QUANTITY\" INTEGER," + // 4: MaxQuantity
                "\"QUANTITY_STEP\" INTEGER," + // 5: QuantityStep
                "\"QUANTITY_UNIT\" TEXT," + // 6: QuantityUnit
                "\"ORIGIN\" TEXT," + // 7: Origin
                "\"ARTICLE_GUID\" TEXT," + // 8: ArticleGuid
                "\"FROM_MODULE\" TEXT," + // 9: FromModule
                "\"EAN_NUMBER\" TEXT," + // 10: EanNumber
                "\"CELL_MODE\" INTEGER);"); // 11: CellMode
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false this runs DROP TABLE "SHOPPING_LIST_MODEL", which SQLite rejects
        // when the table is missing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"SHOPPING_LIST_MODEL\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, ShoppingListModel entity) {
        // Null fields are skipped rather than bound, so clearing first matters on a reused
        // statement. Without it, a value bound for an earlier entity would remain at that index.
        // After clearing, an unbound parameter is NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // SQL parameters are 1-based, so the index is ordinal + 1. If the id is null, _id
            // stays NULL, and on insert SQLite then assigns a fresh row id.
            stmt.bindLong(1, id);
        }

        String itemName = entity.getItemName();
        if (itemName != null) {
            stmt.bindString(2, itemName);
        }

        Integer quantity = entity.getQuantity();
        if (quantity != null) {
            // The Integer is unboxed and widened to long. For example, 3 is bound as 3L.
            stmt.bindLong(3, quantity);
        }

        Integer minQuantity = entity.getMinQuantity();
        if (minQuantity != null) {
            stmt.bindLong(4, minQuantity);
        }

        Integer maxQuantity = entity.getMaxQuantity();
        if (maxQuantity != null) {
            stmt.bindLong(5, maxQuantity);
        }

        Integer quantityStep = entity.getQuantityStep();
        if (quantityStep != null) {
            stmt.bindLong(6, quantityStep);
        }

        String quantityUnit = entity.getQuantityUnit();
        if (quantityUnit != null) {
            stmt.bindString(7, quantityUnit);
        }

        String origin = entity.getOrigin();
        if (origin != null) {
            stmt.bindString(8, origin);
        }

        String articleGuid = entity.getArticleGuid();
        if (articleGuid != null) {
            stmt.bindString(9, articleGuid);
        }

        String fromModule = entity.getFromModule();
        if (fromModule != null) {
            stmt.bindString(10, fromModule);
        }

        String eanNumber = entity.getEanNumber();
        if (eanNumber != null) {
            stmt.bindString(11, eanNumber);
        }

        Integer cellMode = entity.getCellMode();
        if (cellMode != null) {
            stmt.bindLong(12, cellMode);
        }
    }

    /**
     * Same binding as the DatabaseStatement overload above, for Android's SQLiteStatement. Both
     * overloads must keep identical indices.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, ShoppingListModel entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String itemName = entity.getItemName();
        if (itemName != null) {
            stmt.bindString(2, itemName);
        }

        Integer quantity = entity.getQuantity();
        if (quantity != null) {
            stmt.bindLong(3, quantity);
        }

        Integer minQuantity = entity.getMinQuantity();
        if (minQuantity != null) {
            stmt.bindLong(4, minQuantity);
        }

        Integer maxQuantity = entity.getMaxQuantity();
        if (maxQuantity != null) {
            stmt.bindLong(5, maxQuantity);
        }

        Integer quantityStep = entity.getQuantityStep();
        if (quantityStep != null) {
            stmt.bindLong(6, quantityStep);
        }

        String quantityUnit = entity.getQuantityUnit();
        if (quantityUnit != null) {
            stmt.bindString(7, quantityUnit);
        }

        String origin = entity.getOrigin();
        if (origin != null) {
            stmt.bindString(8, origin);
        }

        String articleGuid = entity.getArticleGuid();
        if (articleGuid != null) {
            stmt.bindString(9, articleGuid);
        }

        String fromModule = entity.getFromModule();
        if (fromModule != null) {
            stmt.bindString(10, fromModule);
        }

        String eanNumber = entity.getEanNumber();
        if (eanNumber != null) {
            stmt.bindString(11, eanNumber);
        }

        Integer cellMode = entity.getCellMode();
        if (cellMode != null) {
            stmt.bindLong(12, cellMode);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key column, at the entity's starting offset in the cursor.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public ShoppingListModel readEntity(Cursor cursor, int offset) {
        // The offset lets the entity begin at any cursor column. Offset 0 reads columns 0 to 11,
        // and offset 12 reads columns 12 to 23. The isNull checks are needed because Android's
        // Cursor leaves getInt and getLong on NULL implementation-defined, often 0.
        ShoppingListModel entity = new ShoppingListModel( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // Id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // ItemName
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // Quantity
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // MinQuantity
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // MaxQuantity
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // QuantityStep
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // QuantityUnit
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // Origin
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // ArticleGuid
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // FromModule
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // EanNumber
            cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11) // CellMode
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, ShoppingListModel entity, int offset) {
        // Every field is overwritten, including with null, so no value from the entity's earlier
        // state survives.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setItemName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setQuantity(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setMinQuantity(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setMaxQuantity(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setQuantityStep(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setQuantityUnit(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setOrigin(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setArticleGuid(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setFromModule(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setEanNumber(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setCellMode(cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11));
    }

    @Override
    protected final Long updateKeyAfterInsert(ShoppingListModel entity, long rowId) {
        // rowId is the id SQLite produced for the insert. It becomes both the entity's Id and the
        // returned key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(ShoppingListModel entity) {
        // A null entity yields a null key instead of failing.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(ShoppingListModel entity) {
        // True once an id is set, either by the caller or by updateKeyAfterInsert.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true tells AbstractDao that entities of this type may be updated in place.
        return true;
    }

}
