// Stand-in for Minecraft's MinecraftServer: players, registries (vanilla 1.21 enchantments plus a data-pack-like file), commands.
package net.minecraft.server;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;

import net.minecraft.*;

public class MinecraftServer {
    private static final String VANILLA = "aqua_affinity 1 bane_of_arthropods 5 binding_curse 1 blast_protection 4 breach 4 channeling 1"
            + " density 5 depth_strider 3 efficiency 5 feather_falling 4 fire_aspect 2 fire_protection 4 flame 1 fortune 3 frost_walker 2"
            + " impaling 5 infinity 1 knockback 2 looting 3 loyalty 3 luck_of_the_sea 3 lure 3 mending 1 multishot 1 piercing 4 power 5"
            + " projectile_protection 4 protection 4 punch 2 quick_charge 3 respiration 3 riptide 3 sharpness 5 silk_touch 1 smite 5"
            + " soul_speed 3 sweeping_edge 3 swift_sneak 3 thorns 3 unbreaking 3 vanishing_curse 1 wind_burst 3";

    private final class_3324 playerManager = new class_3324();
    private final class_5455.class_6890 registryManager;
    private final class_2170 commandManager;

    /** The file's lines are "namespace:path maxlevel", enchantments as a data pack adds them. */
    public MinecraftServer(Path extraEnchantments) throws IOException {
        List<String> entries = new ArrayList<>(List.of(VANILLA.replaceAll("(\\w+) (\\d+)", "minecraft:$1=$2").split(" ")));
        if (extraEnchantments != null) {
            Files.readAllLines(extraEnchantments).stream().filter(l -> !l.isBlank() && !l.startsWith("#")).map(l -> l.trim().replaceAll("\\s+", "=")).forEach(entries::add);
        }
        class_2378<class_1887> enchantments = new class_2378<>();
        for (String entry : entries) {
            String[] e = entry.split("=");
            class_2378.method_10230(enchantments, Objects.requireNonNull(class_2960.method_12829(e[0]), e[0]), new class_1887(Integer.parseInt(e[1])));
        }
        Objects.requireNonNull(class_1802.field_8162, "the items register themselves as class_1802 initialises");
        Map<class_5321<?>, class_2378<?>> registries = Map.of(class_7924.field_41265, enchantments, class_7924.field_41197, class_7923.field_41178);
        registryManager = new class_5455.class_6890() {
            @Override
            @SuppressWarnings("unchecked")
            public <E> class_2378<E> method_30530(class_5321<? extends class_2378<? extends E>> key) {
                // A key other than the two registries given gives null here, while Minecraft's
                // manager throws for a registry it lacks.
                return (class_2378<E>) registries.get(key);
            }
        };
        commandManager = new class_2170(new class_7157() {
        });
    }

    public class_3324 method_3760() {
        return playerManager;
    }

    public class_5455.class_6890 method_30611() {
        return registryManager;
    }

    public class_2170 method_3734() {
        return commandManager;
    }

    public class_2168 method_3739() {
        return new class_2168(this, null, "Console", permission -> true);
    }
}
