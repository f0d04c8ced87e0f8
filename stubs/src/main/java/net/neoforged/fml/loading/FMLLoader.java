// Stand-in for NeoForge's FMLLoader: reports production only when the system property fml.production is "true".
package net.neoforged.fml.loading;

public final class FMLLoader {
    private FMLLoader() {}

    /** True only when the system property fml.production is "true". */
    public static boolean isProduction() {
        return "true".equals(System.getProperty("fml.production"));
    }
}
