package com.dorbevan.host;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Backend stand-in endpoint for the app update check (upgrade.example/upgrade/update_apks/v1/get_conf):
 * the body lists the installed apps ({apps: [{pkg, vcode, vname}]}); for each the server holds in
 * update/packages.tsv the answer (status 2000, "data") names the newest released version, and when one is newer
 * than the installed the update zip (UpdatePackage builds it: one file per app, named by the list) with
 * its size and MD5 and the apps' MD5s. A body without apps answers 4000.
 */
final class UpdateServer implements Backend.Endpoint {

	@Override
	public Backend.Answer answer(Backend.Request request) throws IOException {
		try {
			JSONArray apps = new JSONObject(request.body.isEmpty() ? "{}" : request.body).optJSONArray("apps");
			if (apps == null || apps.length() == 0) {
				return Backend.Answer.json("{\"status\":\"4000\",\"msg\":\"no apps\"}");
			}
			JSONArray held = new JSONArray();
			String zipName = null;
			String description = null;
			for (int i = 0; i < apps.length(); i++) {
				JSONObject app = apps.getJSONObject(i);
				String[] pkg = UpdatePackage.held(app.optString("pkg"));
				if (pkg == null) {
					continue;
				}
				held.put(new JSONObject().put("pkgname", pkg[0]).put("appname", pkg[3]).put("version", pkg[1])
						.put("md5", md5(UpdatePackage.apk(pkg))).put("size", UpdatePackage.apk(pkg).length));
				boolean newer = Integer.parseInt(pkg[1]) > app.optInt("vcode");
				System.out.println("  backend: " + pkg[0] + " installed " + app.optInt("vcode") + ", held " + pkg[1]
						+ (newer ? ": update" : ": up to date"));
				if (newer) {
					zipName = pkg[3] + "_" + pkg[1] + ".zip";
					description = pkg[4];
				}
			}
			JSONObject data = new JSONObject().put("upgradeType", "apk").put("apks", held);
			if (zipName != null) {
				byte[] zip = UpdatePackage.zip(zipName);
				data.put("updateZipName", zipName).put("version", zipName.replaceAll("^.*_|\\.zip$", ""))
						.put("size", String.valueOf(zip.length)).put("md5", md5(zip)).put("description", description);
			}
			return Backend.Answer.json(new JSONObject().put("status", "2000").put("data", data.toString()).toString());
		} catch (JSONException e) {
			return Backend.Answer.json("{\"status\":\"4000\",\"msg\":\"bad body\"}");
		}
	}

	static String md5(byte[] bytes) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
