package ru.torteza.configurator;

/**
 * Выбор источника ключа терминала: файл или сервер ключей.
 */
public interface SelectKeyStoreDialogListener {
    public void loadFromFile();
    public void generateAndUpload();
}
