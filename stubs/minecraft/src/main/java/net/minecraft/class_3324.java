// Stand-in for Minecraft's PlayerManager (class_3324): online players and ops.
package net.minecraft;

import java.util.*;

public class class_3324 {
    private final List<class_3222> players = new ArrayList<>();
    private final Set<String> ops = new HashSet<>();

    public List<class_3222> method_14571() {
        return players;
    }

    public class_3222 method_14566(String name) {
        return players.stream().filter(p -> p.method_7334().name().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public void join(class_3222 player, boolean op) {
        players.add(player);
        if (op) {
            ops.add(player.method_7334().name().toLowerCase(Locale.ROOT));
        }
    }

    /**
     * Ops are matched by lower-cased name here, while Minecraft's op list is keyed by game
     * profile.
     */
    public boolean isOp(String name) {
        return ops.contains(name.toLowerCase(Locale.ROOT));
    }
}
