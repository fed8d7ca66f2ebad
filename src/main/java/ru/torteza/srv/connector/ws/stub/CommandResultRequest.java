package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Пакет для SOAP-вызова.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class CommandResultRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private ru.torteza.srv.api.command.CommandResult[] commands;

    public CommandResultRequest() {
    }

    public ru.torteza.srv.api.command.CommandResult[] getCommands() {
        return commands;
    }

    public void setCommands(ru.torteza.srv.api.command.CommandResult[] commands) {
        this.commands = commands;
    }
}
