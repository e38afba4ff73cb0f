/*
 * Contract by which upgrade sources hand over a newly offered package and learn whether it was
 * taken, was already known or was invalid.
 */
package com.motorola.blur.service.blur.upgrade;

/**
 * Takes in a package offered by an upgrade source; CusSM implements it.
 */
interface NewVersionHandler {

    enum ReturnCode {
        NEW_VERSION_OK, NEW_VERSION_ALREADY, NEW_VERSION_INVALID
    }

    /**
     * Records the package for the current device version. trackingID may be null; repoInfo says
     * who offered it.
     */
    ReturnCode handleNewVersion(CusMetaData md, Long trackingID, UpgradeSource.Repository repo,
            String repoInfo);
}
