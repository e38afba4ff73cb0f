/*
 * Wraps one strategy type behind a factory. The protocol mediator builds one from its helper's
 * type and passes it to ISyncAdapter.updateClient.
 */
package com.motorola.blur.service.blur.sync.adapter;

/**
 * How a sync adapter is to settle a server update that clashes with a client change.
 */
public class ConflictStrategy {

    public enum Types {
        SERVER_ALWAYS_WINS
    }

    private final Types mType;

    private ConflictStrategy(Types type) {
        mType = type;
    }

    public static ConflictStrategy create(Types type) {
        return new ConflictStrategy(type);
    }

    public Types getType() {
        return mType;
    }
}
