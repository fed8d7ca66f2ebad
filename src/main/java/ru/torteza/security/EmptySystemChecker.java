package ru.torteza.security;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;

/**
 * Проверка окружения для любой ОС: то, что видно из Java (ОС, Java, пользователь, имя хоста,
 * аргументы JVM).
 */
class EmptySystemChecker implements SystemCheckerImpl {

    @Override
    public RiskFactors getRiskFactors() {
        RiskFactors rf = new RiskFactors();
        for (String key : new String[] {"os.name", "os.version", "os.arch", "java.version", "user.name"}) {
            rf.getFactors().put(key, System.getProperty(key));
        }
        rf.getFactors().put("jvm.args", String.valueOf(ManagementFactory.getRuntimeMXBean().getInputArguments()));
        try {
            rf.getFactors().put("host", InetAddress.getLocalHost().getHostName());
        } catch (Exception ex) {
        }
        return rf;
    }
}
