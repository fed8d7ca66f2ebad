/*
 * Holds five unsigned values from a data storage availability reply: memory type, plus block
 * counts and bytes per block for reading and for writing. The fields are public and mutable
 * alongside the getters. toString lists all five.
 */
package ru.torteza.hardware.proto.cctalk.v2;

public class DataStorage {

    /**
     * Named values for memoryType. Nothing in this class checks memoryType against them, so any
     * int is kept as given.
     */
    public final static int MEM_TYPE_VOLATIVE_R = 0;
    public final static int MEM_TYPE_VOLATIVE_PD = 1;
    public final static int MEM_TYPE_PERMANENT_LIM = 2;
    public final static int MEM_TYPE_PERMANENT_UNLIM = 3;

    public int memoryType;

    public int readBlocks;
    public int readBytesPerBlock;

    public int writeBlocks;
    public int writeBytesPerBlocks;

    public DataStorage(int memoryType, int readBlocks, int readBytesPerBlock, int writeBlocks, int writeBytesPerBlocks) {
        this.memoryType = memoryType;
        this.readBlocks = readBlocks;
        this.readBytesPerBlock = readBytesPerBlock;
        this.writeBlocks = writeBlocks;
        this.writeBytesPerBlocks = writeBytesPerBlocks;
    }

    public int getMemoryType() {
        return memoryType;
    }

    public int getReadBlocks() {
        return readBlocks;
    }

    public int getReadBytesPerBlock() {
        return readBytesPerBlock;
    }

    public int getWriteBlocks() {
        return writeBlocks;
    }

    public int getWriteBytesPerBlocks() {
        return writeBytesPerBlocks;
    }

    @Override
    public String toString() {
        return "DataStorage{" +
                "memoryType=" + memoryType +
                ", readBlocks=" + readBlocks +
                ", readBytesPerBlock=" + readBytesPerBlock +
                ", writeBlocks=" + writeBlocks +
                ", writeBytesPerBlocks=" + writeBytesPerBlocks +
                '}';
    }
}
