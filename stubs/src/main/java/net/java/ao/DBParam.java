// Stand-in for ActiveObjects' column-and-value pair used when creating entities.
package net.java.ao;

public class DBParam {

    private final String field;
    private final Object value;

    public DBParam(String field, Object value) {
        this.field = field;
        this.value = value;
    }

    public String getField() {
        return field;
    }

    public Object getValue() {
        return value;
    }
}
