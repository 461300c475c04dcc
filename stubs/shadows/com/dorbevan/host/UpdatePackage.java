package com.dorbevan.host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Backend stand-in endpoint for the update downloads (update.example/service/update_apks/update?apkname=NAME):
 * NAME "APP_VERSION.zip" of a released package of update/packages.tsv is a zip holding APP.apk, a stand-in
 * file that names the package and version (no real apk can be had here); any other name is
 * missing (404).
 */
public final class UpdatePackage implements Backend.Endpoint {

	/** The staged versions published since (package and version code). */
	private static final java.util.Set<String> PUBLISHED = java.util.concurrent.ConcurrentHashMap.newKeySet();

	/** Publishes the staged versions of update/packages.tsv, as the vendor releasing them; how many. */
	public static int release() throws IOException {
		int n = 0;
		for (String[] f : DeviceRegistration.rows("update/packages.tsv")) {
			if (f[5].equals("staged") && PUBLISHED.add(f[0] + "\t" + f[1])) {
				n++;
			}
		}
		return n;
	}

	@Override
	public Backend.Answer answer(Backend.Request request) throws IOException {
		String name = request.param("apkname", "");
		byte[] zip = zip(name);
		if (zip == null) {
			return new Backend.Answer(404, "text/plain; charset=utf-8", "no package " + name);
		}
		return Backend.Answer.bytes("application/zip", zip);
	}

	/** The row of the package's newest released version, or null. */
	static String[] held(String pkg) throws IOException {
		String[] newest = null;
		for (String[] f : DeviceRegistration.rows("update/packages.tsv")) {
			if (f[0].equals(pkg) && released(f) && (newest == null || Integer.parseInt(f[1]) > Integer.parseInt(newest[1]))) {
				newest = f;
			}
		}
		return newest;
	}

	private static boolean released(String[] f) {
		return f[5].equals("released") || PUBLISHED.contains(f[0] + "\t" + f[1]);
	}

	/** The stand-in apk of a package row. */
	static byte[] apk(String[] pkg) {
		return ("stand-in apk of " + pkg[0] + " version " + pkg[2] + " (" + pkg[1] + ")\n").getBytes(StandardCharsets.UTF_8);
	}

	/** The update zip of that name, or null when no held package has it. */
	static byte[] zip(String name) throws IOException {
		for (String[] f : DeviceRegistration.rows("update/packages.tsv")) {
			if (released(f) && name.equals(f[3] + "_" + f[1] + ".zip")) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				try (ZipOutputStream zip = new ZipOutputStream(out)) {
					ZipEntry entry = new ZipEntry(f[3] + ".apk");
					entry.setTime(315532800000L); // a fixed time, so the same zip (and MD5) each time
					zip.putNextEntry(entry);
					zip.write(apk(f));
					zip.closeEntry();
				}
				return out.toByteArray();
			}
		}
		return null;
	}
}
