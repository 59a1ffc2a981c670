// Stand-in for ActiveObjects' query builder: holds the where clause, its parameters and the limit.
package net.java.ao;

public class Query {

    private String whereClause;
    private Object[] whereParams = new Object[0];
    private int limit = -1;

    public static Query select() {
        return new Query();
    }

    public Query where(String clause, Object... params) {
        this.whereClause = clause;
        this.whereParams = params;
        return this;
    }

    public Query limit(int limit) {
        this.limit = limit;
        return this;
    }

    public String getWhereClause() {
        return whereClause;
    }

    public Object[] getWhereParams() {
        return whereParams;
    }

    public int getLimit() {
        return limit;
    }
}
