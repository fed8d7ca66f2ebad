package ru.torteza.module.utils.managerpl;

/**
 * Сообщение о переходе к вводу данных услуги.
 */
public interface ServiceIdListener {

    void onServiceIdChange(int idService);
}
