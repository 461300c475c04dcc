package com.dorbevan.host;

import java.io.IOException;
import java.io.InputStream;

/**
 * Backend stand-in endpoint for the operation items' media (api.carhud.example/service/res/NAME):
 * the files of carhud/res in stubs/resources; any other is missing (404).
 */
final class OperationMedia implements Backend.Endpoint {

	static final String PATH = "/service/res/";

	@Override
	public Backend.Answer answer(Backend.Request request) throws IOException {
		String name = request.path.substring(PATH.length());
		InputStream in = name.contains("/") || name.startsWith(".") ? null
				: OperationMedia.class.getClassLoader().getResourceAsStream("carhud/res/" + name);
		if (in == null) {
			return new Backend.Answer(404, "text/plain; charset=utf-8", "no media " + name);
		}
		try (InputStream media = in) {
			return Backend.Answer.bytes(name.endsWith(".png") ? "image/png" : "audio/wav", media.readAllBytes());
		}
	}
}
