/*
 * Builds a fixed table pairing each upgrade repository with the source object that serves it, and
 * offers lookup, init and exit over that table. One BotaUpgradeSource instance serves both upgrade
 * and bootstrap, so initializePlugins and releasePlugins call it twice, in array order.
 */
package com.motorola.blur.service.blur.upgrade;

import java.util.List;

final class UpgradePlugins {

    private final Plugin[] plugins;

    UpgradePlugins(CusSM sm, NewVersionHandler versionhandler) {
        BotaUpgradeSource blurOBUSource = new BotaUpgradeSource(sm, versionhandler);
        TetheredUpgradeSource tetheredSource = new TetheredUpgradeSource(sm, versionhandler);
        plugins = new Plugin[] {
                new Plugin(UpgradeSource.Repository.upgrade, blurOBUSource),
                new Plugin(UpgradeSource.Repository.bootstrap, blurOBUSource),
                new Plugin(UpgradeSource.Repository.tethered, tetheredSource),
                new Plugin(UpgradeSource.Repository.sdcard,
                        new SDCardUpgradeSource(sm, versionhandler)),
                new Plugin(UpgradeSource.Repository.fota, new FotaUpgradeSource(sm,
                        versionhandler)), };
    }

    /**
     * Linear scan comparing enum identity; returns the first match, or null for a repository not
     * in the table.
     */
    UpgradeSource getUpgradeSource(UpgradeSource.Repository repo) {
        for (int i = 0; i < plugins.length; i++) {
            if (plugins[i].repo == repo) {
                return plugins[i].uSource;
            }
        }
        return null;
    }

    void initializePlugins(List<CusENV.Database.Descriptor> descList) {
        for (int i = 0; i < plugins.length; i++) {
            plugins[i].uSource.plugin_init(descList);
        }
    }

    void releasePlugins() {
        for (int i = 0; i < plugins.length; i++) {
            plugins[i].uSource.plugin_exit();
        }
    }

    static class Plugin {
        private final UpgradeSource.Repository repo;
        private final UpgradeSource uSource;

        Plugin(UpgradeSource.Repository r, UpgradeSource s) {
            repo = r;
            uSource = s;
        }
    }
}
