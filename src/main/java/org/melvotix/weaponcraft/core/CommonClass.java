/*
 * Shared startup step run from the mod constructor: it logs the platform name, calls the balance
 * config accessor early, and logs an extra line when the platform reports a development
 * environment.
 */
package org.melvotix.weaponcraft.core;

import org.melvotix.weaponcraft.config.feature.BalanceConfig;
import org.melvotix.weaponcraft.platform.Services;

public final class CommonClass {

    private CommonClass() {}

    public static void init() {
        // Boot message + ensure BalanceConfig is constructed
        Constants.LOG.info("[{}] init on {}", Constants.MOD_ID, Services.PLATFORM.platformName());
        BalanceConfig.get();

        if (Services.PLATFORM.isDevelopmentEnvironment()) {
            Constants.LOG.info("[{}] Dev environment detected", Constants.MOD_ID);
        }
    }
}
