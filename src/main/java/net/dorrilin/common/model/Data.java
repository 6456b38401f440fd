/*
 * Opens the app's SQLite database through ORMLite, creates the Organization and SentBatch tables
 * the first time, and hands out the Organization DAO.
 */
package net.dorrilin.common.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * The app's database, one SQLite file holding the organizations and the sent batches
 */
public class Data extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "data.db";
    private static final int DATABASE_VERSION = 1;

    public Data(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, Organization.class);
            TableUtils.createTable(connectionSource, SentBatch.class);
        } catch (SQLException e) {
            // onCreate cannot throw SQLException, so a failed table creation is rethrown unchecked
            // and the database does not open.
            throw new RuntimeException(e);
        }
    }

    /**
     * Empty because DATABASE_VERSION is 1; raising the version without adding steps here leaves
     * the existing tables as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // There has been only one version of the database so far
    }

    public Dao<Organization, Integer> getOrganizations() throws SQLException {
        return getDao(Organization.class);
    }
}
