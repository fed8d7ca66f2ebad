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
    private java.util.HashMap<String, String> data;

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

    public java.util.HashMap<String, String> getData() {
        return data;
    }

    public void setData(java.util.HashMap<String, String> data) {
        this.data = data;
    }
}
