// Stand-in for Fabric Loader's Knot class loader: game and mod classes load here, through the Mixin transformer.
package standin.launch;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

final class GameClassLoader extends URLClassLoader {
    volatile IMixinTransformer transformer;

    GameClassLoader(URL[] mods, ClassLoader parent) {
        super("game", mods, parent);
    }

    /** Child-first for the game, Fabric and the mods, even where the class path (as under a test runner) also holds them. */
    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!name.matches("(net\\.minecraft|com\\.mojang|net\\.fabricmc|com\\.cat)\\..*")) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                byte[] bytes = bytes(name.replace('.', '/') + ".class");
                if (bytes == null) {
                    throw new ClassNotFoundException(name);
                }
                bytes = transformer.transformClassBytes(name, name, bytes);
                c = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) {
                resolveClass(c);
            }
            return c;
        }
    }

    /** The mods first, then the class path. */
    URL resource(String path) {
        URL url = findResource(path);
        return url != null ? url : getParent().getResource(path);
    }

    byte[] bytes(String path) {
        try (InputStream in = resource(path).openStream()) {
            return in.readAllBytes();
        } catch (IOException | NullPointerException e) {
            return null;
        }
    }
}
