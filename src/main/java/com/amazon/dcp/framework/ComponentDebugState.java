package com.amazon.dcp.framework;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import android.content.CursorLoader;
import com.google.inject.Inject;
import com.amazon.roboguice.inject.ContextScopedRoboInjector;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * <p>
 * This class manages the state of a service component.
 * </p>
 * 
 * The goal of this class is to provide component specific states that can be queried through
 * {@link ComponentDebugStateProvider}.
 * 
 * Clients can get the component string and use it for logcat output statements to slightly improve
 * output readability.
 */
public class ComponentDebugState {
    public static final String COMP_STATE_KEY = "state";
    static final String COLUMN_VALUE = "value";

    public enum ServiceState {
        Running, NotRunning
    }

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    @Inject
    private ContentResolver mResolver;

    private final String mComponent;
    private final Uri mUri;

    /**
     * The mResolver has not been provided with a correct ContentProvider. So this should not be
     * used. Use Factory instead.
     * 
     * @param resolver
     * @param component
     */
    @Deprecated
    public ComponentDebugState(ContentResolver resolver, String component) {
        mResolver = resolver;
        mComponent = component;
        mUri = ComponentDebugStateProvider.AUTHORITY_URI;
    }

    protected ComponentDebugState(String component, Uri uri) {
        mComponent = component;
        mUri = uri;
    }

    public String getComponent() {
        return mComponent;
    }

    public Future<?> setState(String stateKey, String stateValue) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_VALUE, stateValue);
        return addOrUpdateRow(null, stateKey, values);
    }

    public Future<?> deleteState(String stateKey) {
        return deleteRow(null, stateKey);
    }

    /**
     * Add or change the state of a column. Useful if there is more than one state to update in the
     * table.
     * 
     * @param table The table to update. If null the default table is used.
     * @param rowId The id of the row to update.
     * @param values The values to put in the row.
     */
    public Future<?> addOrUpdateRow(final String table, final String rowId, final ContentValues values) {
        return EXECUTOR.submit(new Runnable() {
            @Override
            public void run() {
                values.put(ComponentDebugStateProvider.COLUMN_ID, rowId);
                String fullTableName = getFullTableName(table);
                Uri uri = Uri.withAppendedPath(mUri, fullTableName);
                mResolver.insert(uri, values);
            }
        });
    }

    /**
     * Deletes a row in the table.
     * 
     * @param table The table to delete.
     * @param rowId The id of the row to delete.
     */
    public Future<?> deleteRow(final String table, final String rowId) {
        return EXECUTOR.submit(new Runnable() {
            @Override
            public void run() {
                Uri uri = Uri.withAppendedPath(mUri, getFullTableName(table));
                mResolver.delete(uri, String.format("%s = ?", ComponentDebugStateProvider.COLUMN_ID),
                        new String[] { rowId });
            }
        });
    }

    /**
     * 
     * @param table The table to get the full name of. If table is null then the full name of the
     *            default table is returned.
     * @return The full name of the table.
     */
    private String getFullTableName(String table) {
        return table == null ? mComponent : String.format("%s_%s", mComponent, table);
    }

    public String getState(String stateKey) {
        Cursor result = null;
        try {
            result = mResolver.query(
                    Uri.withAppendedPath(mUri, getFullTableName(null)),
                    new String[] { COLUMN_VALUE },
                    String.format("%s = ?", ComponentDebugStateProvider.COLUMN_ID),
                    new String[] { stateKey },
                    null);
            if (result == null || result.getCount() == 0) {
                return null;
            } else {
                result.moveToFirst();
                return DBHelpers.getString(result, COLUMN_VALUE);
            }
        } finally {
            if (result != null) {
                result.close();
            }
        }
    }

    public ContentValues getRow(String table, String rowId) {
        ContentValues retval = new ContentValues();
        String fullTableName = getFullTableName(table);
        Cursor result = mResolver.query(
                Uri.withAppendedPath(mUri, fullTableName),
                null,
                String.format("%s = ?", ComponentDebugStateProvider.COLUMN_ID),
                new String[] { rowId },
                null);
        try {
            if (result != null && result.getCount() > 0) {
                result.moveToFirst();
                String[] cols = result.getColumnNames();
                for (String col : cols) {
                    retval.put(col, DBHelpers.getString(result, col));
                }
            }
        } finally {
            if (result != null) {
                result.close();
            }
        }
        return retval;
    }

    /**
     * Register a content observer for whenever the state of this component changes. Will call this
     * when state changes for any state key on the component.
     * 
     * @param observer
     */
    public void registerContentObserver(ContentObserver observer) {
        registerContentObserver(observer, null);
    }

    /**
     * Register a content observer for whenever the state of the given table of this component
     * changes.
     * 
     * @param observer
     * @param tableName
     */
    public void registerContentObserver(ContentObserver observer, String tableName) {
        mResolver.registerContentObserver(
                Uri.withAppendedPath(mUri, getFullTableName(tableName)),
                true,
                observer);
    }

    /**
     * Unregisters a {@link ContentObserver} for this component.
     * 
     * @param observer
     */
    public void unregisterContentObserver(ContentObserver observer) {
        mResolver.unregisterContentObserver(observer);
    }

    public Cursor query(String table, String[] cols, String selection, String[] selectionArgs, String sort) {
        String fullTableName = getFullTableName(table);
        return mResolver
                .query(Uri.withAppendedPath(mUri, fullTableName), cols, selection, selectionArgs, sort);
    }

    /**
     * Get a cursor loader for the table and the other parameters.
     * 
     * @param appContext The context for the cursor loader.
     * @param table The table to get the cursor over
     * @param cols The columns to get the contents of.
     * @param selection The selection query
     * @param selectionArgs The selection arguments
     * @param sort The sort query
     * @return A cursor loader to access the data.
     */
    public CursorLoader getCursorLoader(Context appContext, String table, String[] cols, String selection,
            String[] selectionArgs,
            String sort) {
        String fullTableName = getFullTableName(table);
        return new CursorLoader(appContext, Uri.withAppendedPath(mUri, fullTableName), cols, selection,
                selectionArgs, sort);
    }

    public static class Factory {
        @Inject
        ContextScopedRoboInjector mInjector;

        public ComponentDebugState create(String component) {
            return create(component, ComponentDebugStateProvider.AUTHORITY_URI);
        }

        public ComponentDebugState create(String component, Uri uri) {
            ComponentDebugState retval = new ComponentDebugState(component, uri);
            mInjector.injectMembers(retval);
            return retval;
        }
    }
}
