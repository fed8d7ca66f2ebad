/*
 * Persists server commands in arrival order in a file rewritten after every add and remove, so
 * pending commands survive a restart. A consumer reads the head with peek and calls remove once
 * the command has run; peek does not take it, so a command not yet removed is returned again. All
 * public methods synchronize on the store.
 */
package ru.torteza.command;

import java.io.IOException;
import java.util.LinkedList;

import org.apache.log4j.Logger;

import ru.torteza.srv.api.command.Command;
import ru.torteza.system.util.ObjectReadWriteStream;

/**
 * Хранилище команд с сервера: команды, полученные со справочниками, ждут исполнения
 * (CommandLauncher) и переживают перезапуск программы.
 */
public class CommandStore {

    private final Logger log = Logger.getLogger("net");

    private final ObjectReadWriteStream stream;
    private LinkedList<Command> commands;

    @SuppressWarnings("unchecked")
    public CommandStore(String path) throws IOException {
        stream = new ObjectReadWriteStream(path);
        try {
            commands = (LinkedList<Command>) stream.readObject();
        } catch (Exception ex) {
            // A missing or unreadable file is logged at info level and the store starts empty.
            log.info("Хранилище команд пусто: " + path);
        }
        if (commands == null) {
            commands = new LinkedList<Command>();
        }
    }

    /**
     * Добавляет команды; команда с id, который уже ждет исполнения, не повторяется
     */
    public synchronized void add(Command[] cmds) {
        // Duplicates are checked by id against pending commands only, and each new command joins
        // the list before the next is checked, so a repeated id within one batch is also dropped;
        // an id already removed can be added again.
        for (Command c : cmds) {
            boolean found = false;
            for (Command e : commands) {
                if (e.getId() == c.getId()) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                log.info("Получена команда: id=" + c.getId() + ", тип=" + c.getType());
                commands.add(c);
            }
        }
        // The file is rewritten even when the batch added nothing.
        save();
    }

    /**
     * Первая ждущая команда или null
     */
    public synchronized Command peek() {
        return commands.peek();
    }

    /**
     * Удаляет исполненную команду
     */
    public synchronized void remove(Command c) {
        // Removal goes through List.remove(Object), so it matches by Command's equals, not by id.
        commands.remove(c);
        save();
    }

    private void save() {
        try {
            stream.writeObject(commands);
        } catch (IOException ex) {
            log.error("Ошибка записи хранилища команд", ex);
        }
    }
}
