/*
 * Pairs a modem memory store name with its MemoryType; both are set only in the constructor, read
 * through getters and shown by toString.
 */
package ru.torteza.hardware.device.modem;

/**
 * Класс для хранения информации о памяти модема
 *
 */
public class MemoryStore {
    private String name;
    private MemoryType type;

    public MemoryStore(String name, MemoryType t) {
         this.name = name;
         this.type = t;
    }
    public String getName() {
        return name;
    }
    public MemoryType getType() {
        return type;
    }
    public String toString() {
        return "MemoryStore[name="+name+",type="+type+"]";
    }
}
