package ru.torteza.hardware.utils;

import java.util.Map;

import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.InputElementConsts;
import ru.torteza.operation.ChildOperation;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;

public class CommonUtils {

  private CommonUtils() {
    throw new IllegalAccessError("Utility class");
  }

    /**
     * Проверяет, можно ли  писать  в лог  заданную операцию.
     * Признаком запрета на ведение лога является флаг PRIVATE (2048)
     * @param op Операция для проверки
     * @return false, если есть хотя бы один атрибут операции с установленный флагом PRIVATE
     */
    public static boolean isCanLog(Operation op) {
        // A null operation holds nothing private, so it may be logged.
        if (op == null) {
            return true;
        }
        // A group may be logged only if no child operation has a PRIVATE element; the group's own
        // elements are not checked.
        if (op instanceof GroupOperation) {
            for (ChildOperation co : ((GroupOperation) op).getChildOperations()) {
                if (hasMaskedAttributes(co.getInputElements())) {
                    return false;
                }
            }
            return true;
        } else {
            return !hasMaskedAttributes(op.getInputElements());
        }
    }

    private static boolean hasMaskedAttributes(Map<String, InputElement> src) {
        for (InputElement ie : src.values()) {
            if (ie.hasFlag(InputElementConsts.PRIVATE)) {
                return true;
            }
        }
        return false;
    }

}
