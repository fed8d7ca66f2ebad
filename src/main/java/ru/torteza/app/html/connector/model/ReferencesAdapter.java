/*
 * JAXB root wrapper that marshals a ReferencesStub under the element referencesAdapter. With field
 * access, JAXB reads the references field directly, and it needs the no-argument constructor to
 * create the object when unmarshalling.
 */
package ru.torteza.app.html.connector.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import ru.torteza.srv.connector.ws.stub.ReferencesStub;

/**
 * Корневой элемент для выгрузки справочников в refs.xml для веб-интерфейса.
 */
@XmlRootElement(name = "referencesAdapter")
@XmlAccessorType(XmlAccessType.FIELD)
public class ReferencesAdapter {

    private ReferencesStub references;

    public ReferencesAdapter() {
    }

    public ReferencesAdapter(ReferencesStub references) {
        this.references = references;
    }

    public ReferencesStub getReferences() {
        return references;
    }
}
