/*
 * Builds a SystemInfo snapshot from JVM system properties, the runtime and the operating system
 * bean: OS and Java strings, processor count, total physical memory, total and usable space of the
 * terminal directory, host name and the names of network interfaces that are up. The network
 * lookups sit in one try block, so a failure there only leaves those fields unset while the rest
 * is still returned.
 */
package ru.torteza.application.system;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import org.apache.log4j.Logger;

import ru.torteza.app.configuration.SystemProp;
import ru.torteza.srv.api.oth.SystemInfo;

/**
 * Сведения о компьютере терминала для сервера (ОС, Java, процессоры, память, диск каталога данных,
 * имя хоста, работающие сетевые интерфейсы); серийные номера и версию скина дополняет вызывающий
 */
public class PcInfoCollector {

    public static SystemInfo getPcInfo() {
        SystemInfo si = new SystemInfo();
        si.setOs(System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch"));
        si.setJava(System.getProperty("java.version") + " " + System.getProperty("java.vendor"));
        si.setProcessors(Runtime.getRuntime().availableProcessors());
        // The cast to the com.sun.management bean gives total physical memory in bytes and needs a
        // JVM whose operating system bean implements that interface.
        si.setMemory(((com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getTotalMemorySize());
        // Without a configured terminal directory the current working directory is measured
        // instead.
        File dir = new File(SystemProp.getTerminalDir() == null ? "." : SystemProp.getTerminalDir());
        si.setDiskTotal(dir.getTotalSpace());
        si.setDiskFree(dir.getUsableSpace());
        try {
            si.setHostName(InetAddress.getLocalHost().getHostName());
            StringBuilder net = new StringBuilder();
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (ni.isUp()) {
                    // Names are joined with commas and no leading separator, for example two
                    // active interfaces give "lo,eth0".
                    net.append(net.length() == 0 ? "" : ",").append(ni.getName());
                }
            }
            si.setNetwork(net.toString());
        } catch (Exception ex) {
            Logger.getLogger("net").error("Can't get network names", ex);
        }
        return si;
    }
}
