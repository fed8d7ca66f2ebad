package ru.torteza.srv.api.verify;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Ответ сервера на проверку реквизитов.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class VerifyResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private VerifyResultType resultType;
    private VerifyDataItem[] dataItems;

    public VerifyResult() {
    }

    public VerifyResult(VerifyResultType resultType) {
        this.resultType = resultType;
    }

    public VerifyResultType getResultType() {
        return resultType;
    }

    public void setResultType(VerifyResultType resultType) {
        this.resultType = resultType;
    }

    public VerifyDataItem[] getDataItems() {
        return dataItems;
    }

    public void setDataItems(VerifyDataItem[] dataItems) {
        this.dataItems = dataItems;
    }
}
