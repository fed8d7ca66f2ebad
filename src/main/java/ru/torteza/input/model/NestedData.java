/*
 * Pairs an identifier with a list of Data rows, and each row can carry NestedData of its own, so
 * rows can nest to any depth. toString prints the id and each row through Data.toString.
 */
package ru.torteza.input.model;

import java.io.Serializable;
import java.util.List;

/**
 * Список данных, положенный в контекст под своим идентификатором.
 */
public class NestedData implements Serializable {

    static final long serialVersionUID = 1L;

    private String id;
    private List<Data> data;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<Data> getData() {
        return data;
    }

    public void setData(List<Data> data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "NestedData [id='" + id + "', data=" + data + "]";
    }
}
