package ru.torteza.system.concurrency;

/**
 * Блокировка без счетчика: повторный lock() владельцем не блокирует его, unlock() снимает
 * блокировку из любого потока и без ошибки, если она не взята.
 */
public class Mutex {

    private Thread owner;

    /**
     * Ждет, пока блокировку держит другой поток, и берет ее
     */
    public synchronized void lock() throws InterruptedException {
        Thread current = Thread.currentThread();
        while (owner != null && owner != current) {
            wait();
        }
        owner = current;
    }

    /**
     * Берет блокировку, если она свободна, не ожидая
     * @return true, если блокировка взята (или уже принадлежит текущему потоку)
     */
    public synchronized boolean lockNoWait() {
        Thread current = Thread.currentThread();
        if (owner == null || owner == current) {
            owner = current;
            return true;
        }
        return false;
    }

    public synchronized void unlock() {
        owner = null;
        notifyAll();
    }
}
