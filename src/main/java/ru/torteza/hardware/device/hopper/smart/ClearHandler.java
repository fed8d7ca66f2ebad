/*
 * Handler whose process() logs the start, asks the SmartHopperApi to empty everything with
 * emptyAll, and logs what m.get returns for the result code.
 */
package ru.torteza.hardware.device.hopper.smart;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.proto.essp.SmartHopperApi;
import ru.torteza.hardware.proto.essp.m;

public class ClearHandler implements Handler {
	private SmartHopperApi api;
	private Logger log;
	public ClearHandler(SmartHopperApi api, Logger log) {
		this.api = api;
		this.log = log;
	}
	@Override
	public void process() throws IOException {
		log.info("Clear hopper");
		int res = api.emptyAll();
		log.info(m.get(res));
	}

}
