/*
 * Exposes one shared Platform object that reports a fixed loader name and treats any
 * non-production FMLLoader launch as a development environment.
 */
package org.melvotix.weaponcraft.platform;

import net.neoforged.fml.loading.FMLLoader;

public final class Services {

    private Services() {}

    /**
     * The loader this build runs on.
     */
    public static final Platform PLATFORM = new Platform();

    public static final class Platform {

        private Platform() {}

        public String platformName() {
            return "NeoForge";
        }

        public boolean isDevelopmentEnvironment() {
            return !FMLLoader.isProduction();
        }
    }
}
