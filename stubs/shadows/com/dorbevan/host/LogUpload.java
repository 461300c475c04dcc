package com.dorbevan.host;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Backend stand-in endpoint for the apps' binary log uploads (lite.vendor.example/service/traffic/v1/upload/log):
 * the body is one log file, a header of three length-prefixed fields (version, device id, type)
 * then the records; the server keeps each upload it can read (received()) and answers status 2000,
 * an upload without a readable header 4000.
 */
public final class LogUpload implements Backend.Endpoint {

	private static final List<byte[]> RECEIVED = new ArrayList<byte[]>();

	@Override
	public Backend.Answer answer(Backend.Request request) throws IOException {
		String[] header = new String[3];
		try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(request.raw))) {
			for (int i = 0; i < header.length; i++) {
				byte[] field = new byte[in.readUnsignedByte()];
				in.readFully(field);
				header[i] = new String(field, "ISO-8859-1");
			}
		} catch (IOException e) {
			return Backend.Answer.json("{\"status\":\"4000\",\"msg\":\"no log header\"}");
		}
		synchronized (RECEIVED) {
			RECEIVED.add(request.raw);
		}
		System.out.println("  backend: kept " + header[2] + " log of device " + header[1] + " (v" + header[0] + ", "
				+ request.raw.length + " bytes)");
		return Backend.Answer.json("{\"status\":\"2000\"}");
	}

	/** The uploads kept so far. */
	public static List<byte[]> received() {
		synchronized (RECEIVED) {
			return new ArrayList<byte[]>(RECEIVED);
		}
	}
}
