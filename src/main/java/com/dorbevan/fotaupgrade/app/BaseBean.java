/*
 * Empty serializable base type with a fixed serialVersionUID.
 */
package com.dorbevan.fotaupgrade.app;

import java.io.Serializable;

public class BaseBean implements Serializable {

    private static final long serialVersionUID = -4899650247190152246L;

}
