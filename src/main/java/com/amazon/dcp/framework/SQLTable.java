package com.amazon.dcp.framework;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Describes a table: its name, its columns with their definitions, and its table constraints.
 * {@link #toString()} gives the statement that creates it.
 */
public class SQLTable {

    private final String mName;
    private final Map<String, String> mColumns = new LinkedHashMap<String, String>();
    private final List<String> mConstraints = new ArrayList<String>();

    public SQLTable(final String name) {
        mName = name;
    }

    /**
     * Adds a column.
     *
     * @param name the column name
     * @param definition the type and column constraints, e.g. "TEXT NOT NULL"
     */
    public SQLTable addColumn(final String name, final String definition) {
        mColumns.put(name, definition);
        return this;
    }

    /**
     * Adds a column referring to a column of another table; rows are deleted with the row they
     * refer to.
     */
    public SQLTable addForeignKeyWithCascadingDelete(final String name,
                                                     final String definition,
                                                     final String foreignTable,
                                                     final String foreignColumn) {
        return addColumn(name, String.format("%s REFERENCES %s(%s) ON DELETE CASCADE",
                definition, quoteIdentifier(foreignTable), quoteIdentifier(foreignColumn)));
    }

    /** Adds a NOT NULL column holding 0 or 1. */
    public SQLTable addBooleanColumn(final String name, final boolean defaultValue) {
        return addColumn(name, String.format("INTEGER NOT NULL DEFAULT %d CHECK (%s BETWEEN 0 AND 1)",
                defaultValue ? 1 : 0, quoteIdentifier(name)));
    }

    /** Adds a column that may only hold one of the given values. */
    public SQLTable addEnumColumn(final String name, final String definition,
                                  final String... values) {
        final StringBuilder allowed = new StringBuilder();
        for (String value : values) {
            if (allowed.length() > 0) {
                allowed.append(", ");
            }
            allowed.append('\'').append(value.replace("'", "''")).append('\'');
        }
        return addColumn(name, String.format("%s CHECK (%s IN (%s))",
                definition, quoteIdentifier(name), allowed));
    }

    /** Adds a table constraint, e.g. "UNIQUE (a, b)". */
    public SQLTable addConstraint(final String constraint) {
        mConstraints.add(constraint);
        return this;
    }

    /** Creates the given tables in the database, in order. */
    public static void createTablesInDB(final SQLiteDatabaseWrapper db,
                                        final Collection<SQLTable> tables) {
        for (SQLTable table : tables) {
            db.execSQL(table.toString());
        }
    }

    String getName() {
        return mName;
    }

    Collection<String> getColumnNames() {
        return mColumns.keySet();
    }

    /** Returns the statement that creates this table under the given name. */
    String getCreateStatement(final String tableName) {
        final StringBuilder sql = new StringBuilder("CREATE TABLE ")
                .append(quoteIdentifier(tableName)).append(" (");
        boolean first = true;
        for (Map.Entry<String, String> column : mColumns.entrySet()) {
            if (!first) {
                sql.append(", ");
            }
            first = false;
            sql.append(quoteIdentifier(column.getKey())).append(' ').append(column.getValue());
        }
        for (String constraint : mConstraints) {
            sql.append(", ").append(constraint);
        }
        return sql.append(')').toString();
    }

    @Override
    public String toString() {
        return getCreateStatement(mName);
    }

    static String quoteIdentifier(final String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }
}
