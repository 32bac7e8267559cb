/*
 * Gives the app one ORMLite database, "bill.db", behind static methods keyed by model class. init
 * must run first, since it builds the open helper that every other call reaches through getDao.
 * getDao creates a class's table on that class's first request and remembers the class in
 * createdTables, so the open helper's onCreate and onUpgrade need no table list. Read helpers log
 * SQL errors and return 0 or null, and the writes log them and go on. getDao and the two builders
 * rethrow errors as RuntimeException.
 */
package com.quavatra.base.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Static facade over the local ORMLite database. A model's table is created the first time it is used.
 */
public class DatabaseHelper {

    private static final String DATABASE_NAME = "bill.db";
    private static final int DATABASE_VERSION = 1;
    private static OpenHelper helper;
    /**
     * Classes whose createTableIfNotExists has already run against the current helper; guarded by
     * the class lock, through getDao and init.
     */
    private static final Set<Class<?>> createdTables = new HashSet<>();

    private static class OpenHelper extends OrmLiteSqliteOpenHelper {

        OpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        }
    }

    /** Opens the app's database; called once by the Application. */
    public static synchronized void init(Context context) {
        helper = new OpenHelper(context);
        // A new helper may point at a fresh database, so every table is checked again on its next
        // use.
        createdTables.clear();
    }

    public static synchronized <T> Dao<T, Integer> getDao(Class<T> clazz) {
        try {
            // add returns true only for a class not yet seen, so the table check runs once per
            // class; the removal below lets a failed creation be tried again on the next call.
            if (createdTables.add(clazz)) {
                TableUtils.createTableIfNotExists(helper.getConnectionSource(), clazz);
            }
            return helper.getDao(clazz);
        } catch (SQLException e) {
            createdTables.remove(clazz);
            throw new RuntimeException(e);
        }
    }

    public static <T> QueryBuilder<T, Integer> queryBuilder(Class<T> clazz) {
        return getDao(clazz).queryBuilder();
    }

    public static <T> DeleteBuilder<T, Integer> deleteBuilder(Class<T> clazz) {
        return getDao(clazz).deleteBuilder();
    }

    public static long countOf(Class<?> clazz) {
        try {
            return getDao(clazz).countOf();
        } catch (SQLException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /** Rows whose columns equal every value of fieldValues; null on an error. */
    public static <T> List<T> query(Map<String, Object> fieldValues, Class<T> clazz) {
        try {
            return getDao(clazz).queryForFieldValues(fieldValues);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static Dao<BaseOrmModel, Integer> daoOf(BaseOrmModel model) {
        // getClass gives the runtime model type, so rows land in the subclass's table, not in a
        // BaseOrmModel table.
        return (Dao<BaseOrmModel, Integer>) getDao(model.getClass());
    }

    /** Inserts the model as a new row; its generated _id is written back. */
    public static void save(BaseOrmModel model) {
        try {
            daoOf(model).create(model);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /** Writes the model's values into the rows matching every where pair; returns how many. */
    public static int update(BaseOrmModel model, Map<String, Object> where) {
        try {
            Dao<BaseOrmModel, Integer> dao = daoOf(model);
            // Each matching row gets a full update by primary key: the model takes that row's _id.
            // So when two rows match, both end with the same values, and the model keeps the last
            // row's _id.
            List<BaseOrmModel> rows = dao.queryForFieldValues(where);
            for (BaseOrmModel row : rows) {
                model._id = row._id;
                dao.update(model);
            }
            return rows.size();
        } catch (SQLException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /** update, or save when no row matches. */
    public static void saveOrUpdate(BaseOrmModel model, Map<String, Object> where) {
        // A count of 0 also comes back after an SQL error, and the model is then inserted.
        if (update(model, where) == 0) {
            save(model);
        }
    }

    public static void delete(BaseOrmModel model) {
        try {
            // Deletes by the model's _id, so the model must come from the table or from a save.
            daoOf(model).delete(model);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
