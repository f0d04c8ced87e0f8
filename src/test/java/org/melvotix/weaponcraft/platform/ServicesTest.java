/*
 * Checks that the platform service names NeoForge and reports a development environment when
 * fml.production is absent, but not when it is "true".
 */
package org.melvotix.weaponcraft.platform;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ServicesTest {
    @Test
    void platformNameAndDevelopmentFlag() {
        String old = System.getProperty("fml.production");
        try {
            assertEquals("NeoForge", Services.PLATFORM.platformName());
            System.setProperty("fml.production", "true");
            assertFalse(Services.PLATFORM.isDevelopmentEnvironment());
            System.clearProperty("fml.production");
            assertTrue(Services.PLATFORM.isDevelopmentEnvironment());
        } finally {
            // Puts the property back as it was found, so later tests in the same JVM are
            // unaffected.
            if (old == null) System.clearProperty("fml.production"); else System.setProperty("fml.production", old);
        }
    }
}
