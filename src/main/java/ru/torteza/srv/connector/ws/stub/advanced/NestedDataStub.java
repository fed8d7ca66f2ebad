/*
 * Links a string id to a list of child Data nodes, forming the recursive step of the Data tree.
 */
package ru.torteza.srv.connector.ws.stub.advanced;

import java.io.Serializable;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Вложенные данные.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class NestedDataStub implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    /**
     * The list is stored as given; a null or empty list ends the recursion at this level.
     */
    private List<Data> data;

    public NestedDataStub() {
    }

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
}
