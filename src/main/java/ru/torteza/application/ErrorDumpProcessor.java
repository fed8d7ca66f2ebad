package ru.torteza.application;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.apache.log4j.Logger;

import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.connector.ClientInterface;
import ru.torteza.system.util.AppUtils;

/**
 * При старте сообщает серверу о crash-отчетах JVM (hs_err_pid*.log): событие SoftwareFault с именем
 * и первыми строками отчета; отправленный отчет переименовывается в *.sent.
 */
public class ErrorDumpProcessor implements Runnable {

    private final Logger log = Logger.getLogger("maintenance");
    private final ClientInterface clientInterface;

    public ErrorDumpProcessor(ClientInterface clientInterface) {
        this.clientInterface = clientInterface;
    }

    @Override
    public void run() {
        try {
            for (File dump : AppUtils.getDumps()) {
                List<String> lines = Files.readAllLines(dump.toPath(), StandardCharsets.ISO_8859_1);
                StringBuilder sb = new StringBuilder("JVM crash: " + dump.getName());
                for (int i = 0; i < lines.size() && i < 10; i++) {
                    sb.append('\n').append(lines.get(i));
                }
                log.info("Найден crash-отчет " + dump);
                clientInterface.sendEvent(new Event(EventType.SoftwareFault, sb.toString()));
                if (!dump.renameTo(new File(dump.getPath() + ".sent"))) {
                    log.error("Не удалось переименовать " + dump);
                }
            }
        } catch (Exception ex) {
            log.error("Ошибка обработки crash-отчетов", ex);
        }
    }
}
