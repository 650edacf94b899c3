/*
 * Abstract base for value objects; every subclass must implement Android's Parcelable.
 */
package com.obnoria.mcc.base.vo;

import android.os.Parcelable;

public abstract class BaseVO implements Parcelable {

}
