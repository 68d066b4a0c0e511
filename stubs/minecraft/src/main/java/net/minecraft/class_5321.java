// Stand-in for Minecraft's RegistryKey (class_5321).
package net.minecraft;

public final class class_5321<T> {
    /**
     * Only one id is held, while Minecraft's key also holds its registry's id.
     */
    private final class_2960 id;

    class_5321(class_2960 id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "ResourceKey[" + id + "]";
    }
}
