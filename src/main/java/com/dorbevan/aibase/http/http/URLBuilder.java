package com.dorbevan.aibase.http.http;

import com.dorbevan.aibase.http.base.ComNetParam;

import java.io.UnsupportedEncodingException;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URLEncoder;

/**
 * Builds a request's URL from its param entity: host + url of the entity's {@link Path}, then
 * "?", then each field of the entity as name=value (URL-encoded; fields that are null are left
 * out), then the common parameters of {@link ComNetParam}.
 */
public class URLBuilder {

	/** Where a param entity's request goes: host (with its trailing "/") and the path under it. */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.TYPE)
	public @interface Path {
		String host();

		String url();
	}

	public static String build(ParamEntity entity) {
		Path path = entity.getClass().getAnnotation(Path.class);
		if (path == null) {
			throw new IllegalArgumentException(entity.getClass().getName() + " has no @URLBuilder.Path");
		}
		StringBuilder sb = new StringBuilder(path.host()).append(path.url()).append('?');
		boolean first = true;
		for (Class<?> c = entity.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				// Leaves out constants and the reference an inner class keeps to its outer instance.
				if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
					continue;
				}
				field.setAccessible(true);
				Object value;
				try {
					value = field.get(entity);
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
				if (value == null) {
					continue;
				}
				if (!first) {
					sb.append('&');
				}
				first = false;
				sb.append(field.getName()).append('=').append(encode(String.valueOf(value)));
			}
		}
		sb.append(ComNetParam.getCommonParam());
		return sb.toString();
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
