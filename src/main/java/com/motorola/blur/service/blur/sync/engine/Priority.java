/*
 * Two fixed levels whose ints, 1 and 2, both meet the engine's positive rule; HIGH, at 1, is the
 * more important.
 */
package com.motorola.blur.service.blur.sync.engine;

/**
 * Sync priority of a handler. The engine takes the positive int of toValue(); a lower value is
 * more important.
 */
public enum Priority {
    HIGH(1),
    NORMAL(2);

    private final int mValue;

    private Priority(int value) {
        mValue = value;
    }

    public int toValue() {
        return mValue;
    }
}
