package net.dorrilin.common;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.misc.TransactionManager;

import java.sql.SQLException;
import java.util.concurrent.Callable;

import net.dorrilin.common.model.Data;

/**
 * Runs work on the app's database
 */
public class DatabaseUtil {

    /**
     * Work done on the database inside one transaction
     */
    public interface DatabaseBlock<T> {
        @Nullable
        T databaseTransaction(@NonNull Data db) throws SQLException;
    }

    /**
     * Runs the block in one transaction on the app's database helper.
     *
     * @return the block's result, or null when the database fails
     */
    public static <T> T executeBlock(final DatabaseBlock<T> block) {
        // Each getHelper here is paired with the releaseHelper in the finally block, so a call
        // holds the shared helper only while its block runs.
        final Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
        try {
            return TransactionManager.callInTransaction(db.getConnectionSource(), new Callable<T>() {
                @Override
                public T call() throws SQLException {
                    return block.databaseTransaction(db);
                }
            });
        } catch (SQLException e) {
            // The transaction has been rolled back here. Callers get null, the same as from a
            // block that returns null itself.
            PLLog.error("Database transaction failed", e);
            return null;
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }
}
