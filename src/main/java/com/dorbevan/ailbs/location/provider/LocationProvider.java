/*
 * Declares no members; GpsProvider and LbsProvider extend it as their common supertype.
 */
package com.dorbevan.ailbs.location.provider;

public abstract class LocationProvider {
}
