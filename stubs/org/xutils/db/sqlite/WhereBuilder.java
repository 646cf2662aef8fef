// Stand-in replacement of the xUtils3 library (org.xutils): a WHERE condition of DbManager calls,
// built as SQL with a ? for every value (operators as SQLite knows them, "==" meaning "=", a null
// value giving IS NULL / IS NOT NULL).
package org.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class WhereBuilder {

    private final StringBuilder sql = new StringBuilder();
    private final List<Object> args = new ArrayList<>();

    private WhereBuilder() {
    }

    public static WhereBuilder b(String columnName, String op, Object value) {
        return new WhereBuilder().append(null, columnName, op, value);
    }

    public WhereBuilder and(String columnName, String op, Object value) {
        return append("AND", columnName, op, value);
    }

    public WhereBuilder or(String columnName, String op, Object value) {
        return append("OR", columnName, op, value);
    }

    /** The values of the ? in toString(), in order. */
    public Object[] getArgs() {
        return args.toArray();
    }

    /** The condition as SQL, without the WHERE keyword. */
    @Override
    public String toString() {
        return sql.toString();
    }

    private WhereBuilder append(String joiner, String columnName, String op, Object value) {
        if (sql.length() > 0) {
            sql.append(' ').append(joiner).append(' ');
        }
        String operator = op.trim().toUpperCase(Locale.ROOT);
        if ("==".equals(operator)) {
            operator = "=";
        }
        sql.append('"').append(columnName).append("\" ");
        if (value == null) {
            boolean not = "!=".equals(operator) || "<>".equals(operator) || "IS NOT".equals(operator);
            sql.append(not ? "IS NOT NULL" : "IS NULL");
        } else {
            sql.append(operator).append(" ?");
            if (value instanceof Boolean) {
                value = (Boolean) value ? 1 : 0;
            } else if (value instanceof Date) {
                value = ((Date) value).getTime();
            }
            args.add(value);
        }
        return this;
    }
}
