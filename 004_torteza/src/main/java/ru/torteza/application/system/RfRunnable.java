package ru.torteza.application.system;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.util.HashMap;

import org.apache.log4j.Logger;

import ru.torteza.srv.api.security.EnvRiskFactors;
import ru.torteza.srv.queue.Queue;

/**
 * Собирает факторы риска окружения (ОС, Java, пользователь, имя хоста, аргументы JVM) и
 * кладет их в очередь для отправки на сервер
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
            HashMap<String, String> f = new HashMap<String, String>();
            f.put("os.name", System.getProperty("os.name"));
            f.put("os.version", System.getProperty("os.version"));
            f.put("os.arch", System.getProperty("os.arch"));
            f.put("java.version", System.getProperty("java.version"));
            f.put("user.name", System.getProperty("user.name"));
            f.put("jvm.args", String.valueOf(ManagementFactory.getRuntimeMXBean().getInputArguments()));
            try {
                f.put("host", InetAddress.getLocalHost().getHostName());
            } catch (Exception ex) {
            }
            EnvRiskFactors erf = new EnvRiskFactors();
            erf.setFactors(f);
            queue.setEnvRiskFactors(erf);
        } catch (Throwable ex) {
            log.error(ex, ex);
        }
    }
}
