package ru.torteza.configurator.task;

/**
 * Фоновая задача конфигуратора: execute() выполняется вне потока событий, его результат
 * передается в onResult() в потоке событий.
 */
public abstract class Task {

    private String name;

    public Task() {
        this("");
    }

    public Task(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public abstract Object execute();

    public abstract void onResult(Object object);
}
