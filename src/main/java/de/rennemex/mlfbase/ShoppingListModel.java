/*
 * Holds one row of SHOPPING_LIST_MODEL as twelve nullable boxed fields, one per column, with no
 * checks or derived values. ShoppingListModelDao fills a new instance through the full constructor
 * when it reads a cursor row, or overwrites an existing one through the setters. It reads the
 * getters when binding insert and update statements. Boxed types let a SQL NULL come back as null
 * rather than 0 or an empty string.
 */
package de.rennemex.mlfbase;

/**
 * Entity mapped to table "SHOPPING_LIST_MODEL" by ShoppingListModelDao.
 */
public class ShoppingListModel {

    /**
     * Primary key. It stays null until the row is stored; the DAO's hasKey tests it for null, and
     * updateKeyAfterInsert writes the new row id back here.
     */
    private Long Id;
    private String ItemName;
    /**
     * A null here is left unbound by the DAO and is stored as NULL, so "no quantity" and 0 remain
     * distinct values.
     */
    private Integer Quantity;
    private Integer MinQuantity;
    private Integer MaxQuantity;
    private Integer QuantityStep;
    private String QuantityUnit;
    private String Origin;
    private String ArticleGuid;
    private String FromModule;
    private String EanNumber;
    private Integer CellMode;

    public ShoppingListModel() {
    }

    /**
     * The parameter order is column ordinals 0 to 11, which the DAO's readEntity passes
     * positionally. Swapping two parameters of the same type, such as MinQuantity and MaxQuantity,
     * still compiles but silently exchanges the columns.
     */
    public ShoppingListModel(Long Id, String ItemName, Integer Quantity, Integer MinQuantity, Integer MaxQuantity, Integer QuantityStep, String QuantityUnit, String Origin, String ArticleGuid, String FromModule, String EanNumber, Integer CellMode) {
        this.Id = Id;
        this.ItemName = ItemName;
        this.Quantity = Quantity;
        this.MinQuantity = MinQuantity;
        this.MaxQuantity = MaxQuantity;
        this.QuantityStep = QuantityStep;
        this.QuantityUnit = QuantityUnit;
        this.Origin = Origin;
        this.ArticleGuid = ArticleGuid;
        this.FromModule = FromModule;
        this.EanNumber = EanNumber;
        this.CellMode = CellMode;
    }

    public Long getId() {
        return Id;
    }

    /**
     * Besides callers, the DAO calls this after an insert to store the generated row id.
     */
    public void setId(Long Id) {
        this.Id = Id;
    }

    public String getItemName() {
        return ItemName;
    }

    public void setItemName(String ItemName) {
        this.ItemName = ItemName;
    }

    public Integer getQuantity() {
        return Quantity;
    }

    public void setQuantity(Integer Quantity) {
        this.Quantity = Quantity;
    }

    public Integer getMinQuantity() {
        return MinQuantity;
    }

    public void setMinQuantity(Integer MinQuantity) {
        this.MinQuantity = MinQuantity;
    }

    public Integer getMaxQuantity() {
        return MaxQuantity;
    }

    public void setMaxQuantity(Integer MaxQuantity) {
        this.MaxQuantity = MaxQuantity;
    }

    public Integer getQuantityStep() {
        return QuantityStep;
    }

    public void setQuantityStep(Integer QuantityStep) {
        this.QuantityStep = QuantityStep;
    }

    public String getQuantityUnit() {
        return QuantityUnit;
    }

    public void setQuantityUnit(String QuantityUnit) {
        this.QuantityUnit = QuantityUnit;
    }

    public String getOrigin() {
        return Origin;
    }

    public void setOrigin(String Origin) {
        this.Origin = Origin;
    }

    public String getArticleGuid() {
        return ArticleGuid;
    }

    public void setArticleGuid(String ArticleGuid) {
        this.ArticleGuid = ArticleGuid;
    }

    public String getFromModule() {
        return FromModule;
    }

    public void setFromModule(String FromModule) {
        this.FromModule = FromModule;
    }

    public String getEanNumber() {
        return EanNumber;
    }

    public void setEanNumber(String EanNumber) {
        this.EanNumber = EanNumber;
    }

    public Integer getCellMode() {
        return CellMode;
    }

    public void setCellMode(Integer CellMode) {
        this.CellMode = CellMode;
    }
}
