package com.motorola.blur.service.blur.sync.handler;

/**
 * Settles the conflicts a sync adapter reports after applying server updates. The outcome is
 * written to the client's data, so the commit that follows carries it to the server.
 */
public interface IConflictResolver {

    /**
     * @param conflicts The conflicts as the sync adapter reported them, in the app's data format.
     * @return True if every conflict was resolved.
     */
    public boolean resolveConflicts(String serviceName, byte[] conflicts);
}
