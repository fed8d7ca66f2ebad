/*
 * Serializable JAXB bean for a processing reply: an Ok or Error type, optional error text and an
 * array of data items.
 */
package ru.torteza.srv.api.operation;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Ответ сервера на проведение платежа.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ProcessingResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null after the no-argument constructor, which is neither Ok nor Error, so code switching on
     * it must allow for that.
     */
    private ProcessingResultType type;
    private String errorText;
    /**
     * Element type comes from the ru.torteza.srv package and is named by its full path here.
     */
    private ru.torteza.srv.DataItem[] dataItems;

    public ProcessingResult() {
    }

    /**
     * Sets only the type; errorText and dataItems stay null, so readers must handle null for both.
     */
    public ProcessingResult(ProcessingResultType type) {
        this.type = type;
    }

    public ProcessingResultType getType() {
        return type;
    }

    public void setType(ProcessingResultType type) {
        this.type = type;
    }

    public String getErrorText() {
        return errorText;
    }

    public void setErrorText(String errorText) {
        this.errorText = errorText;
    }

    public ru.torteza.srv.DataItem[] getDataItems() {
        return dataItems;
    }

    public void setDataItems(ru.torteza.srv.DataItem[] dataItems) {
        this.dataItems = dataItems;
    }
}
