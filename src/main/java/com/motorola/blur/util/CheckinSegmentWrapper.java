/*
 * Accumulates a segment's text. The constructor writes the ID pair, and each setValue appends
 * key=value; in call order, with no escaping and no check for repeated keys.
 */
package com.motorola.blur.util;

/** A named group of key=value pairs inside a check-in event, written "[ID=name;k=v;...;]". */
public class CheckinSegmentWrapper {
    protected final StringBuilder mText = new StringBuilder();

    public CheckinSegmentWrapper(String name) {
        mText.append("ID=").append(name).append(';');
    }

    public void setValue(String key, Object value) {
        mText.append(key).append('=').append(value).append(';');
    }

    @Override
    public String toString() {
        // The brackets are added on every call and are never stored, so setValue can still be
        // called after toString.
        return "[" + mText + "]";
    }
}
