package com.dorbevan.fotaupgrade.app;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The upgrade files waiting for their turn, first in first out. The head is the file being
 * worked on; it is polled once its task reports.
 */
public class UpgradeQueue extends ConcurrentLinkedQueue<Object> {

    private static final long serialVersionUID = 1L;
}
