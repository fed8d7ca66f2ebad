/*
 * A parallel port whose opening and status reading are native methods; each status check reads the
 * status word again and tests one bit of it, so results reflect the line state at the moment of
 * the call.
 */
package ru.torteza.io.parallel;

import java.io.IOException;

import ru.torteza.io.BasePort;
import ru.torteza.io.PortBusyException;
import ru.torteza.io.PortNotExistException;
import ru.torteza.io.PortType;
import ru.torteza.io.WrongTypePortException;

/**
 * Параллельный порт (LPT, например /dev/lp0). Состояние принтера читается по линиям порта.
 */
public class ParallelPort extends BasePort {

    // биты состояния порта (linux/lp.h)
    private static final int LP_PERRORP = 0x08;
    private static final int LP_PSELECD = 0x10;
    private static final int LP_POUTPA = 0x20;

    public ParallelPort(final String name) {
        super(name);
    }

    @Override
    public PortType getType() {
        return PortType.ParallelPort;
    }

    @Override
    public void open() throws PortNotExistException, WrongTypePortException, PortBusyException, IOException {
        if (isOpen()) {
            // Opening twice is an IllegalStateException rather than an IOException, so a caller
            // must close the port before opening it again.
            throw new IllegalStateException("Port already open");
        }
        openNative(name);
    }

    @Override
    public String asStr() {
        return getName();
    }

    /**
     * @return принтер на линии (SELECT)
     */
    public boolean isSelected() throws IOException {
        // A set 0x10 bit means the printer reports itself selected.
        return (getStatusNative() & LP_PSELECD) != 0;
    }

    /**
     * @return линия ERROR активна (активный уровень - низкий)
     */
    public boolean isError() throws IOException {
        // Unlike the other two checks this bit is inverted: a clear 0x08 bit means the error line
        // is active, so a status of 0 reads as error, not selected and paper present.
        return (getStatusNative() & LP_PERRORP) == 0;
    }

    /**
     * @return нет бумаги (PAPER OUT)
     */
    public boolean isPaperOut() throws IOException {
        return (getStatusNative() & LP_POUTPA) != 0;
    }

    private native void openNative(final String portName) throws PortNotExistException, WrongTypePortException, PortBusyException, IOException;

    private native int getStatusNative() throws IOException;
}
