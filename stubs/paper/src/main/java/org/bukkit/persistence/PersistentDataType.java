// Stand-in for Bukkit's org.bukkit.persistence.PersistentDataType: the kind of value stored under a key.
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    PersistentDataType<Byte, Byte> BYTE = () -> Byte.class;

    Class<C> getComplexType();
}
