/*
 * Bundles one DAO per entity type for a single session, each built on its own copy of the
 * DaoConfig that DaoMaster registered. The constructor clones every config and sets its identity
 * scope to the requested type, so sessions do not share cached entities; it then creates the DAOs
 * against this session and registers each under its entity class for the base class's generic
 * entity methods. The getters only hand out these fixed instances.
 */
package de.rennemex.mlfbase;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Map;

/**
 * Session holding one DAO per entity; see {@link DaoMaster}.
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * Per-session clones, so the master's daoConfigMap entries stay untouched.
     */
    private final DaoConfig cacheModelDaoConfig;
    private final DaoConfig imageModelDaoConfig;
    private final DaoConfig pushModelDaoConfig;
    private final DaoConfig beaconModelDaoConfig;
    private final DaoConfig shoppingListModelDaoConfig;
    private final DaoConfig barcodePosterModelDaoConfig;

    private final CacheModelDao cacheModelDao;
    private final ImageModelDao imageModelDao;
    private final PushModelDao pushModelDao;
    private final BeaconModelDao beaconModelDao;
    private final ShoppingListModelDao shoppingListModelDao;
    private final BarcodePosterModelDao barcodePosterModelDao;

    /**
     * daoConfigMap must hold an entry for each of the six DAO classes, as DaoMaster's constructor
     * provides; a missing key makes get return null and the clone call throw NullPointerException.
     */
    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        cacheModelDaoConfig = daoConfigMap.get(CacheModelDao.class).clone();
        // The identity scope is set on the copy, not the shared config, so another session created
        // with a different IdentityScopeType is unaffected.
        cacheModelDaoConfig.initIdentityScope(type);

        imageModelDaoConfig = daoConfigMap.get(ImageModelDao.class).clone();
        imageModelDaoConfig.initIdentityScope(type);

        pushModelDaoConfig = daoConfigMap.get(PushModelDao.class).clone();
        pushModelDaoConfig.initIdentityScope(type);

        beaconModelDaoConfig = daoConfigMap.get(BeaconModelDao.class).clone();
        beaconModelDaoConfig.initIdentityScope(type);

        shoppingListModelDaoConfig = daoConfigMap.get(ShoppingListModelDao.class).clone();
        shoppingListModelDaoConfig.initIdentityScope(type);

        barcodePosterModelDaoConfig = daoConfigMap.get(BarcodePosterModelDao.class).clone();
        barcodePosterModelDaoConfig.initIdentityScope(type);

        cacheModelDao = new CacheModelDao(cacheModelDaoConfig, this);
        imageModelDao = new ImageModelDao(imageModelDaoConfig, this);
        pushModelDao = new PushModelDao(pushModelDaoConfig, this);
        beaconModelDao = new BeaconModelDao(beaconModelDaoConfig, this);
        shoppingListModelDao = new ShoppingListModelDao(shoppingListModelDaoConfig, this);
        barcodePosterModelDao = new BarcodePosterModelDao(barcodePosterModelDaoConfig, this);

        // Registering by entity class lets AbstractDaoSession methods that take a bare entity
        // object find the matching DAO.
        registerDao(CacheModel.class, cacheModelDao);
        registerDao(ImageModel.class, imageModelDao);
        registerDao(PushModel.class, pushModelDao);
        registerDao(BeaconModel.class, beaconModelDao);
        registerDao(ShoppingListModel.class, shoppingListModelDao);
        registerDao(BarcodePosterModel.class, barcodePosterModelDao);
    }

    public CacheModelDao getCacheModelDao() {
        return cacheModelDao;
    }

    public ImageModelDao getImageModelDao() {
        return imageModelDao;
    }

    public PushModelDao getPushModelDao() {
        return pushModelDao;
    }

    public BeaconModelDao getBeaconModelDao() {
        return beaconModelDao;
    }

    public ShoppingListModelDao getShoppingListModelDao() {
        return shoppingListModelDao;
    }

    public BarcodePosterModelDao getBarcodePosterModelDao() {
        return barcodePosterModelDao;
    }
}
