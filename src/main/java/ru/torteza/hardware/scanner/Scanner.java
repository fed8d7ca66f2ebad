/*
 * Finds which device type answers on each serial and USB port by running one probing thread per
 * port, in two passes. The first pass probes every port with preferred parameters, and the second
 * reprobes only ports still missing from the result, with preferred set to false. Each thread
 * walks the device types, skips any whose class is already found on some port, asks ApiFactory for
 * an API and stops at the first successful look. Worker threads share the snapshot, result and
 * finished collections and change them and notify the observer under the scanner's own monitor.
 */
package ru.torteza.hardware.scanner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import ru.torteza.hardware.api.ApiFactory;
import ru.torteza.hardware.api.DeviceApi;
import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.scanner.linkchecker.LinkChecker;
import ru.torteza.hardware.scanner.linkchecker.LinkCheckerFactory;
import ru.torteza.io.BasePort;
import ru.torteza.io.PortScanner;
import ru.torteza.io.PortType;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.usb.UsbPort;
import ru.torteza.system.util.ThreadUtil;

public class Scanner {
    
    /**
     * Port to detected type; scanSerialPorts returns this same map object, and the next scan
     * clears it.
     */
    private Map<BasePort, DeviceType> result;
    /**
     * Port to the type most recently tried on it, written before each attempt, so it can hold
     * types that were then skipped or rejected.
     */
    private Map<BasePort, DeviceType> snapshot;
    /**
     * Ports whose thread has ended; before the second pass it is reset to the ports already found.
     */
    private Set<BasePort> finished;
    private Logger log;
    /**
     * Per-scan restrictions read by every worker thread; null means no restriction.
     */
    private List<DeviceClass> deviceClasses;
    private List<DeviceType> deviceTypes;
    private Observer observer;
    /**
     * Threads of the pass now running; rebuilt per scan and cleared before the second pass, so
     * cancel reaches only the current pass.
     */
    List<Thread> listThread;
    /**
     * Set by cancel and reset when a scan starts; if it is set when the first pass ends, the
     * second pass is skipped.
     */
    private boolean cancel;
    private DeviceTypeFilter filter;
    
    public Scanner(DeviceTypeFilter filter) {
        this(null, filter);
    }
    
    public Scanner(Observer observer, DeviceTypeFilter filter) {
        this.observer = observer;
        this.filter = filter;
        result = new HashMap<>();
        snapshot = new HashMap<>();
        finished = new HashSet<>();
        log = Logger.getLogger("scanner");
        // Messages of the scanner logger are not passed on to the appenders of parent loggers.
        log.setAdditivity(false);
    }
    
    /**
     * Interrupts each thread of the current pass; workers check their interrupt status only
     * between device types, so a probe already under way is not cut short by this flag.
     */
    public void cancel() {
        this.cancel = true;
        if (listThread != null) {
            for (Thread th : listThread) {
                if (!th.isInterrupted()) {
                    th.interrupt();
                }
            }
        }
    }
    
    /**
     * The update methods and the class check in ScannerThread.run share the scanner monitor, so
     * worker threads change the shared collections and notify the observer one at a time; the
     * observer gets the live collections, not copies.
     */
    private synchronized void updateSnapshot(BasePort basePort, DeviceType deviceType, boolean preferred) {
        snapshot.put(basePort, deviceType);
        if (observer != null) {
            observer.update(snapshot, result, finished, preferred);
        }
    }
    
    private synchronized void updateResult(BasePort basePort, DeviceType deviceType, boolean preferred) {
        result.put(basePort, deviceType);
        if (observer != null) {
            observer.update(snapshot, result, finished, preferred);
        }
    }
    
    /**
     * Always reports preferred as false, whichever pass the port belonged to.
     */
    private synchronized void finishScan(BasePort basePort) {
        finished.add(basePort);
        if (observer != null) {
            observer.update(snapshot, result, finished, false);
        }
    }
        
    /**
     * 
     * @param deviceClass ставим null для поиска всех клссов
     */
    public Map<BasePort, DeviceType> scanSerialPorts(
            DeviceClass deviceClass, 
            List<DeviceType> deviceTypes, 
            Set<String> blacklist) {
        // A single class becomes a one-element list; passing null ports makes the full overload
        // discover serial and USB ports itself.
        List<DeviceClass> dc = null;
        if (deviceClass != null) {
            dc = new LinkedList<>();
            dc.add(deviceClass);
        }
        return scanSerialPorts(dc, deviceTypes, null, blacklist);
    }
    
    /**
     * Blocks until both passes end and returns the shared result map, which after a cancel in the
     * first pass holds only what that pass found.
     */
    public Map<BasePort, DeviceType> scanSerialPorts(
            List<DeviceClass> deviceClasses, // null если все классы
            List<DeviceType> deviceTypes, 
            List<BasePort> ports,
            Set<String> blacklist) {
        // Clears state left by a previous scan before any thread starts.
        snapshot.clear();
        result.clear();
        cancel = false;
        log.info("Локаль приложения: "+Locale.getDefault());
        // Kept in fields because the worker threads read them from there rather than taking them
        // as arguments.
        this.deviceClasses = deviceClasses;
        this.deviceTypes = deviceTypes;
        Date begin = new Date();
        listThread = new LinkedList<>();
        log.info("========== Начинаю сканирование устройств ==========");
        log.info("Проверяю вероятные параметры");
        if (observer != null) {
            observer.start();
        }
        // Discovered serial names are sorted and added before the sorted USB names, so threads
        // start in that order.
        if (ports == null) {
            ports = new LinkedList<>();
            String[] ps = PortScanner.scanSerial();
            if (ps != null) {
                Arrays.sort(ps);
                for (String port : ps) {
                    ports.add(new SerialPort(port));
                }
            }
            ps = PortScanner.scanUsb();
            if (ps != null) {
                Arrays.sort(ps);
                for (String port : ps) {
                    ports.add(new UsbPort(port));
                }
            }
        }
        // Blacklist entries are matched against port names; a caller-supplied ports list is edited
        // in place here and by the link removal below.
        if (blacklist != null && !blacklist.isEmpty()) {
            Iterator<BasePort> it = ports.iterator();
            while(it.hasNext()) {
                if (blacklist.contains(it.next().getName())) {
                    it.remove();
                }
            }
        }
        //удалить ком-порт, который является симлинкой (например оба, USB0-ComX)
        LinkChecker checker = LinkCheckerFactory.create();
        // Targets are collected first and removed afterwards, since removing from ports while
        // iterating it would throw ConcurrentModificationException; if port A links to B, B is
        // dropped and A kept, so each device is probed through one name.
        List<BasePort> forRemove = new ArrayList<>();
        for (BasePort bp : ports) {
            String link = checker.getLink(bp.getName());
            if (link != null) {
                for (BasePort target : ports) {
                    if (link.equals(target.getName())) {
                        forRemove.add(target);
                    }
                }
            }
        }
        ports.removeAll(forRemove);
        // First pass: one thread per port with preferred parameters, named S- plus the port name.
        for (BasePort bp : ports) {
            log.info("Найден порт: " + bp.getName() + ", тип: " + bp.getType());
            ScannerThread scannerThread = new ScannerThread(bp, true);
            Thread thread = new Thread(scannerThread,"S-"+bp.getName());
            listThread.add(thread);
            thread.start();    
        }
        // An interrupt of the calling thread cancels the scan and waits for the port threads to stop.
        try {
            for (Thread thread : listThread) {
                thread.join();
            }
        } catch (InterruptedException ex) {
            cancel();
            for (Thread thread : listThread) {
                // Loops until each thread is dead so that further interrupts of this thread cannot
                // end the wait early; the interrupt status is restored afterwards for the caller.
                while (thread.isAlive()) {
                    try {
                        thread.join();
                    } catch (InterruptedException e) {}
                }
            }
            Thread.currentThread().interrupt();
        }
        Date end = new Date();
        // Seconds use integer division, so 12,900 ms is logged as 12.
        log.info("Сканирование с вероятными параметрами завершено. Затраченное время, секунд " + ((end.getTime()-begin.getTime())/1000));
        if (cancel) {
            if (observer != null) {
                observer.finish();
            }
            return result;
        }
        // Found ports count as finished from the start of the second pass, so the observer sees
        // them done while the others are reprobed.
        finished.clear();
        for (BasePort bp : result.keySet()) {
            finished.add(bp);
        }
        listThread.clear();
        // Second pass: only ports with no result get a new thread, with preferred set to false.
        for (BasePort bp : ports) {
            if (result.get(bp) != null) {
                continue;
            }
            ScannerThread scannerThread = new ScannerThread(bp, false);
            Thread thread = new Thread(scannerThread,"S-"+bp.getName());
            listThread.add(thread);
            thread.start();   
        }
        try {
            for (Thread thread : listThread) {
                thread.join();
            }
        } catch (InterruptedException ex) {}

        Date end2 = new Date();
        log.info("Сканирование с редкими параметрами завершено. Затраченное время, секунд " + ((end2.getTime()-end.getTime())/1000));
        log.info("Общее время сканирования " + ((end2.getTime()-begin.getTime())/1000));

        if (observer != null) {
            observer.finish();
        }
        return result;
    }
    
    /**
     * Probes one port with each eligible device type in enum order until one answers, then marks
     * the port finished.
     */
    private class ScannerThread implements Runnable {
        
        private final BasePort port;
        /**
         * Passed on to look and to observer updates; true in the first pass.
         */
        private final boolean preferred;
        
        public ScannerThread(BasePort port, boolean preferred) {
            this.port = port;
            this.preferred = preferred;
        }

        @Override
        public void run() {
            log.debug("Start scan on " + port.getName());
            boolean found = false;
            for (DeviceType type : DeviceType.values()) {
                // This check is how cancel stops a worker between types.
                if (Thread.currentThread().isInterrupted()) {
                    break;
                }
                // A type is tried only if it is active and allowed by the requested classes, types
                // and filter; cash acceptor and fiscal printer types are never tried on ports
                // whose name matches /dev/ttyUSB.*.
                if (type.isActive() && 
                        (deviceClasses == null || deviceClasses.contains(type.getDeviceClass())) &&
                        (deviceTypes == null || deviceTypes.contains(type)) &&
                        (filter == null || filter.isDeviceAllowed(type)) &&
                        (type.getDeviceClass() != DeviceClass.CashAcceptor 
                            && type.getDeviceClass() != DeviceClass.FiscalPrinter || !port.getName().matches("/dev/ttyUSB.*"))) {
                    // The snapshot is written before the class check, so it shows the type even
                    // when the check below skips it.
                    updateSnapshot(port, type, preferred);
                    //поверяем, что по данному классу не обнаруживалось ранее устройств
                    boolean flag = false;
                    //настоящий принтер не определяем как псевдо-принтер
                    synchronized (Scanner.this) {
                    for (DeviceType founded : result.values()) {
                        if (founded == null) {
                            continue;
                        }
                        if (founded == type || founded.getDeviceClass() == type.getDeviceClass()) {
                            flag = true;
                            break;
                        } else if (founded.getDeviceClass() == DeviceClass.FiscalPrinter && 
                                type.getDeviceClass() == DeviceClass.PosPrinter) {
                            flag = true;
                            break;
                        } else if (founded.getDeviceClass() == DeviceClass.PosPrinter && 
                                type.getDeviceClass() == DeviceClass.FiscalPrinter) {
                            flag = true;
                            break;
                        }
                    }
                    }
                    if (flag) {
                        continue;
                    }
                    DeviceApi api = null;
                    System.out.println(""+type);
                    // Ports of any other type get no API and reach the error log below.
                    if (port.getType() == PortType.SerialPort) {
                        api = ApiFactory.createDeviceApi(type, (SerialPort)port);
                    } else if (port.getType() == PortType.UsbPort) {
                        api = ApiFactory.createDeviceApi(type, (UsbPort)port);
                    }
                    if (api != null) {
                        long t1 = System.currentTimeMillis();
                        log.debug("Ищем устройство class=" + type.getDeviceClass() + " type=" +
                                type + " на порте " + port.getName());
                        try {
                            // Look returns null to confirm the probed type, or a more specific
                            // type, which is stored instead.
                            DeviceType dt = api.look(preferred);
                            updateResult(port, (dt == null) ? type : dt, preferred);
                            long t2 = System.currentTimeMillis();
                            log.info("*** Обнаружено устройство class=" + type.getDeviceClass()
                                    + " type=" + type + " на порте " + port.getName() + " ***[" + (t2 - t1) + " ms]");
                            if (dt != null && dt != type) {
                                log.info("\t*** Уточненный тип устройства: " + dt);
                            }
                            // The first device found ends the probing of this port.
                            found = true;
                            //если нашли устройство - не проверяем другие для этого порта
                            break;
                        } catch (NoSuchDeviceException ex) {
                            long t2 = System.currentTimeMillis();
                            log.debug("Устройство " + type.getDeviceClass()
                                    + " type=" + type + " не обнаружено на порте " + port.getName() + "[" + 
                                    (t2 - t1) + " ms] " + ex.getMessage());
                            // Each failed probe is followed by a 300 ms pause before the next
                            // type.
                            ThreadUtil.sleep(300L);
                        }
                    } else {
                        log.error("Нет api для работы: " + type);
                    }
                }
            }
            log.debug("Stop scan on " + port.getName());
            // Reached after a find, an interrupt or running out of types.
            finishScan(port);
        }
    }
}
