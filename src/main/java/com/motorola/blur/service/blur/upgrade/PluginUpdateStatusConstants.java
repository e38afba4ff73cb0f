/*
 * FotaUpgradeSource treats only the first constant as success; the other three count as failure.
 */
package com.motorola.blur.service.blur.upgrade;

/**
 * What CusSM tells an upgrade source about the install of its package.
 */
enum PluginUpdateStatusConstants {
    Successfully_Launched_The_Upgrade,
    Unsuccessfully_Launched_The_Upgrade,
    Internal_Error_Aborting_The_Query,
    Internal_Error_Aborting_The_Upgrade
}
