/*
 * Process-wide singleton for settings given at program start: the software type, the home folder
 * and the dictionary folder. Other code reads them through getInstance, and each value is null
 * until its setter has run.
 */
package ru.torteza.input.model.advanced.configuration;

/**
 * Настройки модели ввода, заданные программой при старте: ее вид, домашняя папка и папка
 * словарей (data store).
 */
public class RuntimeConfiguration {

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static final RuntimeConfiguration instance = new RuntimeConfiguration();

    private SoftwareType softwareType;
    private String homePath;
    private String dsPath;

    private RuntimeConfiguration() {
    }

    public static RuntimeConfiguration getInstance() {
        return instance;
    }

    public SoftwareType getSoftwareType() {
        return softwareType;
    }

    public void setSoftwareType(SoftwareType softwareType) {
        this.softwareType = softwareType;
    }

    public String getHomePath() {
        return homePath;
    }

    public void setHomePath(String homePath) {
        this.homePath = homePath;
    }

    public String getDsPath() {
        return dsPath;
    }

    public void setDsPath(String dsPath) {
        this.dsPath = dsPath;
    }
}
