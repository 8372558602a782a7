package com.tortano.handheldneighbor.dao;

import org.xutils.DbManager;
import org.xutils.ex.DbException;
import org.xutils.x;

public class MyDBManager {
    public static DbManager db;

    /**
     * Opens the app database; needs x.Ext.init first.
     */
    public static void init() {
        try {
            db = x.getDb(new DbManager.DaoConfig().setDbName("handheldneighbor.db").setDbVersion(1));
        } catch (DbException e) {
            e.printStackTrace();
        }
    }
}
