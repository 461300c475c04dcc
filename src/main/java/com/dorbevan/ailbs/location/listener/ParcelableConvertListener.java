/*
 * Marker interface that makes each implementer an Android Parcelable and adds no methods.
 */
package com.dorbevan.ailbs.location.listener;

import android.os.Parcelable;

public interface ParcelableConvertListener<T> extends Parcelable {

}
