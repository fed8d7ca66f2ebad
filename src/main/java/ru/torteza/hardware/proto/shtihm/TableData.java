package ru.torteza.hardware.proto.shtihm;

/**
 * One line of the table settings file: table, row and field, the field name and its value.
 */
public class TableData {

    private int table;
    private int row;
    private int field;
    private String name;
    private int value;

    public TableData(int table, int row, int field, String name, int value) {
        this.table = table;
        this.row = row;
        this.field = field;
        this.name = name;
        this.value = value;
    }

    public int getTable() {
        return table;
    }

    public int getRow() {
        return row;
    }

    public int getField() {
        return field;
    }

    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "TableData[table=" + table + ",row=" + row + ",field=" + field + ",name=" + name + ",value=" + value + "]";
    }
}
