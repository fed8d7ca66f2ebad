package ru.torteza.operation;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.torteza.input.model.InputElement;

/**
 * Платеж внутри групповой операции.
 */
public class ChildOperation implements Serializable {

    static final long serialVersionUID = 1L;

    /** Элементы ввода */
    private Map<String, InputElement> inputElements = new LinkedHashMap<String, InputElement>();

    /**
     * Копия: карта элементов новая, сами элементы общие.
     */
    public ChildOperation(ChildOperation oth) {
        this.inputElements = new LinkedHashMap<String, InputElement>(oth.inputElements);
    }

    public Map<String, InputElement> getInputElements() {
        return inputElements;
    }
}
