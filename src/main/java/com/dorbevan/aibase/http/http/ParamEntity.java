package com.dorbevan.aibase.http.http;

/**
 * The parameters of a request: a class annotated with {@link URLBuilder.Path} whose fields are
 * the query parameters (see URLBuilder).
 */
public interface ParamEntity {
}
