package ru.torteza.application.system;

import org.apache.log4j.Logger;

import ru.torteza.security.SystemChecker;
import ru.torteza.srv.api.security.EnvRiskFactors;
import ru.torteza.srv.queue.Queue;

/**
 * Собирает факторы риска окружения (SystemChecker: ОС, Java, пользователь, имя хоста, аргументы
 * JVM и то, что знает проверка платформы) и кладет их в очередь для отправки на сервер
 */
public class RfRunnable implements Runnable {

    private final Logger log = Logger.getLogger("net");
    private final Queue queue;

    public RfRunnable(Queue queue) {
        this.queue = queue;
    }

    @Override
    public void run() {
        try {
            EnvRiskFactors erf = new EnvRiskFactors();
            erf.setFactors(SystemChecker.check().getFactors());
            queue.setEnvRiskFactors(erf);
        } catch (Throwable ex) {
            log.error(ex, ex);
        }
    }
}
