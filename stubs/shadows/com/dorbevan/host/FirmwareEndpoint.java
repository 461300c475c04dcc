package com.dorbevan.host;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Backend stand-in endpoint for the HUD firmware server (upgrade.vendor.example/upgrade/), as
 * UpgradeManager and its tasks call it. The firmware it holds are the folders listed in
 * firmware/firmware.tsv (stubs/resources), each with config.txt and update.img.
 * lite_conf (POST, lite_ver=MAJOR_MINOR): the newest firmware held, as UpgradeInfo.parse reads it
 * ({liteRomVer, url, md5, updateZipName, size}), the zip made from its folder and its MD5 computed;
 * the app compares the version with the one asked. rom/NAME.zip: that zip, from the offset of a
 * "Range: bytes=N-" request (206). damageDownloads(true) flips one byte of each zip served, as a
 * download damaged on its way, so its MD5 no longer matches.
 */
public final class FirmwareEndpoint implements Backend.Endpoint {

	private static final String INDEX = "firmware/firmware.tsv";
	private static final String ROM = "/upgrade/rom/";
	private static volatile boolean damaged;

	/** Whether the zips served from now on arrive damaged. */
	public static void damageDownloads(boolean on) {
		damaged = on;
	}

	@Override
	public Backend.Answer answer(Backend.Request request) throws IOException {
		if (request.path.endsWith("/lite_conf")) {
			String newest = null;
			for (String name : held()) {
				if (newest == null || compare(name, newest) > 0) {
					newest = name;
				}
			}
			if (newest == null) {
				return new Backend.Answer(404, "text/plain; charset=utf-8", "no firmware");
			}
			byte[] zip = zip(newest);
			try {
				return Backend.Answer.json(new JSONObject().put("liteRomVer", newest)
						.put("url", "http://" + request.host + ROM + newest + ".zip").put("md5", md5(zip))
						.put("updateZipName", newest + ".zip").put("size", zip.length)
						.toString());
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}
		if (request.path.startsWith(ROM) && request.path.endsWith(".zip")) {
			String name = request.path.substring(ROM.length(), request.path.length() - ".zip".length());
			if (!held().contains(name)) {
				return new Backend.Answer(404, "text/plain; charset=utf-8", "no firmware " + name);
			}
			byte[] zip = zip(name);
			if (damaged) {
				zip[zip.length / 2] ^= 0x5a;
			}
			int from = 0;
			if (request.range != null && request.range.matches("bytes=\\d+-")) {
				from = (int) Math.min(zip.length, Long.parseLong(request.range.substring(6, request.range.length() - 1)));
			}
			return new Backend.Answer(from > 0 ? 206 : 200, "application/zip", Arrays.copyOfRange(zip, from, zip.length));
		}
		return new Backend.Answer(404, "text/plain; charset=utf-8", "no endpoint for " + request.path);
	}

	private static java.util.List<String> held() throws IOException {
		java.util.List<String> names = new java.util.ArrayList<String>();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(resource(INDEX), StandardCharsets.UTF_8))) {
			String line;
			while ((line = in.readLine()) != null) {
				if (!line.startsWith("#") && !line.trim().isEmpty()) {
					names.add(line.trim());
				}
			}
		}
		return names;
	}

	/** Orders versions named "..._V19_0" by major, then minor. */
	private static int compare(String a, String b) {
		int[] x = version(a), y = version(b);
		return x[0] != y[0] ? Integer.compare(x[0], y[0]) : Integer.compare(x[1], y[1]);
	}

	private static int[] version(String name) {
		String[] parts = name.split("_");
		return new int[] {Integer.parseInt(parts[parts.length - 2].substring(parts[parts.length - 2].indexOf('V') + 1)),
				Integer.parseInt(parts[parts.length - 1])};
	}

	/** The firmware's folder as a zip of stored entries (sizes in each entry's header), the same bytes each time. */
	private static byte[] zip(String name) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(buf)) {
			for (String file : new String[] {"config.txt", "update.img"}) {
				byte[] data = read(resource("firmware/" + name + "/" + file));
				ZipEntry entry = new ZipEntry(name + "/" + file);
				CRC32 crc = new CRC32();
				crc.update(data);
				entry.setMethod(ZipEntry.STORED);
				entry.setSize(data.length);
				entry.setCompressedSize(data.length);
				entry.setCrc(crc.getValue());
				entry.setTime(0);
				zip.putNextEntry(entry);
				zip.write(data);
				zip.closeEntry();
			}
		}
		return buf.toByteArray();
	}

	private static InputStream resource(String path) throws IOException {
		InputStream in = FirmwareEndpoint.class.getClassLoader().getResourceAsStream(path);
		if (in == null) {
			throw new IOException("no " + path);
		}
		return in;
	}

	private static byte[] read(InputStream in) throws IOException {
		try (InputStream s = in) {
			return s.readAllBytes();
		}
	}

	private static String md5(byte[] data) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
