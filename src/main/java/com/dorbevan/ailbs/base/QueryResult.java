/*
 * Base type for the per-keyword results gathered into pcResults.
 */
package com.dorbevan.ailbs.base;

public class QueryResult {
    int flags = 0;
}
