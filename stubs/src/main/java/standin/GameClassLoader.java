// Stand-in for the game's class loader under NeoForge's loader: defines each classpath class itself, after Mixin's transformer.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class GameClassLoader extends URLClassLoader {
    private final IMixinTransformer transformer;

    GameClassLoader(IMixinTransformer transformer) throws MalformedURLException {
        super("game", classPath(), ClassLoader.getPlatformClassLoader());
        this.transformer = transformer;
    }

    private static URL[] classPath() throws MalformedURLException {
        String[] entries = System.getProperty("java.class.path").split(File.pathSeparator);
        URL[] urls = new URL[entries.length];
        for (int n = 0; n < entries.length; n++) urls[n] = Path.of(entries[n]).toUri().toURL();
        return urls;
    }

    /** Mixin, ASM, the launch service and this loader are the application loader's; the JDK's classes the parent's; the rest are defined here. */
    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (name.startsWith("org.spongepowered.") || name.startsWith("org.objectweb.") || name.equals(StandinMixinService.class.getName())
                || name.equals(GameClassLoader.class.getName())) {
            return StandinMixinService.class.getClassLoader().loadClass(name);
        }
        return super.loadClass(name, resolve);
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        URL url = findResource(name.replace('.', '/') + ".class");
        if (url == null) throw new ClassNotFoundException(name);
        byte[] bytes;
        try (InputStream in = url.openStream()) {
            bytes = in.readAllBytes();
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
        bytes = transformer.transformClassBytes(name, name, bytes);
        return defineClass(name, bytes, 0, bytes.length);
    }
}
