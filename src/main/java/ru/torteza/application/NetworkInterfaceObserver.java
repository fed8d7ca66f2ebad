package ru.torteza.application;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

import ru.torteza.srv.api.iface.NetworkDevice;
import ru.torteza.srv.connector.ClientInterface;

/**
 * Раз в 10 минут собирает сетевые интерфейсы (имя, адрес, MAC) и отправляет их на сервер, если
 * список изменился
 */
public class NetworkInterfaceObserver implements Runnable {

    private final Logger log = Logger.getLogger("net");
    private final ClientInterface clientInterface;
    private List<String> last;

    public NetworkInterfaceObserver(ClientInterface clientInterface) {
        this.clientInterface = clientInterface;
    }

    @Override
    public void run() {
        while (!Thread.currentThread().isInterrupted()) {
            try {
                List<NetworkDevice> devices = new ArrayList<NetworkDevice>();
                List<String> keys = new ArrayList<String>();
                for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    if (ni.isLoopback() || !ni.isUp()) {
                        continue;
                    }
                    for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                        NetworkDevice nd = new NetworkDevice();
                        nd.setName(ni.getName());
                        nd.setAddress(a.getHostAddress());
                        nd.setMac(mac(ni.getHardwareAddress()));
                        devices.add(nd);
                        keys.add(nd.getName() + "/" + nd.getAddress() + "/" + nd.getMac());
                    }
                }
                if (!keys.equals(last)) {
                    last = keys;
                    log.info("Сетевые интерфейсы: " + keys);
                    clientInterface.sendNetworkDevices(devices.toArray(new NetworkDevice[devices.size()]));
                }
            } catch (Exception ex) {
                log.error("Ошибка получения сетевых интерфейсов", ex);
            }
            try {
                Thread.sleep(10 * 60 * 1000);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private String mac(byte[] b) {
        if (b == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < b.length; i++) {
            sb.append(i > 0 ? ":" : "").append(String.format("%02X", b[i]));
        }
        return sb.toString();
    }
}
