/*
 * Probes and drives a SmartHopper on one serial port using a single 9600 baud 8N1 parameter set.
 * look(true) applies each set, opens the port and runs an SSP sync; the first sync that succeeds
 * returns, otherwise NoSuchDeviceException is thrown. open() and close() go through the SSPApi
 * built on the same port.
 */
package ru.torteza.hardware.device.hopper.smart;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.api.SerialDeviceApi;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.proto.essp.SSPApi;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;

public class AppSmartHopperApi implements SerialDeviceApi {
	private final SerialParams[] params ;	
	private final SerialPort port;
	private final SSPApi api;
	public AppSmartHopperApi(SerialPort port) {
		this.port = port;
		this.api = new SSPApi(port, 16, Logger.getLogger("payout"));
		this.params = new SerialParams[]{
			new SerialParams(9600,DataBits.Eight, StopBits.One, Parity.None)}; 
	}

	@Override
	public SerialParams[] getAvailableParameters() {
		return this.params;
	}

	@Override
	public DeviceType look(boolean preferred) throws NoSuchDeviceException {
		// When preferred is false the port is never touched and the method throws at once.
		if (preferred){
			for (SerialParams sp: getAvailableParameters()){
				port.putParams(sp);
					try{
						port.open();
						api.sync();
						return null;
					} catch (IOException ex){
						// A failed open or sync is only printed, and the next parameter set is
						// tried.
						ex.printStackTrace();
					} finally {
						// Runs after a successful sync too, so a probe leaves the port closed and
						// open() must follow before use.
						port.close();
					}
			}
		}
		throw new NoSuchDeviceException("Device on port "+port.getName()+" is not SmartHopper");
	}
	@Override
	public DeviceType getDeviceType() {
		return DeviceType.SmartHopper;
	}
	@Override
	public void open() throws IOException {
		api.open();
	}
	@Override
	public void close() {
		api.close();
	}
}
