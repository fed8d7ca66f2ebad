/*
 * Port type built on BidirectionPort that keeps a host and a port number. Its open does nothing,
 * asStr returns an empty string and getType returns null.
 */
package ru.torteza.io.eth;

import java.io.IOException;

import ru.torteza.io.BidirectionPort;
import ru.torteza.io.PortBusyException;
import ru.torteza.io.PortNotExistException;
import ru.torteza.io.PortType;
import ru.torteza.io.WrongTypePortException;

// Шаблонный класс, заглушка без реализации
public class EthPort extends BidirectionPort {

    private String host;

    private int port;

    public EthPort(final String host, final int port, final String name) {
        super(name);
        this.host = host;
        this.port = port;
    }


    /**
     * The alias form leaves host null and port 0.
     */
    public EthPort(final String alias) {
        super(alias);
    }


    @Override
    public String asStr() {
        return "";
    }

    @Override
    public PortType getType() {
        return null;
    }

    @Override
    public void open() throws PortNotExistException, WrongTypePortException, PortBusyException, IOException {

    }
}
