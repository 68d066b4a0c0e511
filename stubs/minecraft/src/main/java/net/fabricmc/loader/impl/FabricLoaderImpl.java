// Stand-in for Fabric Loader's FabricLoaderImpl: the game dir and the mods read from their fabric.mod.json.
package net.fabricmc.loader.impl;

import java.nio.file.Path;
import java.util.*;

import net.fabricmc.loader.api.*;
import net.fabricmc.loader.api.metadata.ModMetadata;

public final class FabricLoaderImpl implements FabricLoader {
    public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();

    private final Map<String, ModContainer> mods = new HashMap<>();
    private Path gameDir = Path.of("");

    private record Mod(Version getVersion) implements ModMetadata, ModContainer {
        @Override
        public ModMetadata getMetadata() {
            return this;
        }
    }

    private record ModVersion(String getFriendlyString) implements Version {
        @Override
        public String toString() {
            return getFriendlyString;
        }
    }

    public void setGameDir(Path gameDir) {
        this.gameDir = gameDir;
    }

    public void addMod(String id, String version) {
        mods.put(id, new Mod(new ModVersion(version)));
    }

    @Override
    public Path getConfigDir() {
        // This stub only resolves the path, while Fabric Loader's getConfigDir also creates the
        // folder when it does not exist yet.
        return gameDir.resolve("config");
    }

    @Override
    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }
}
