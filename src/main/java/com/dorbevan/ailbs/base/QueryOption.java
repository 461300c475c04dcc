/*
 * Base for query parameters; each subclass must supply its own toString.
 */
package com.dorbevan.ailbs.base;

public abstract class QueryOption {
    @Override
    abstract public String toString();
}
