/*
 * A plain pair of strings, a key and its value, held in public fields.
 */
package com.common.android.beans;

public class ExtraKeyBean {
    public String key;
    public String value;
}
