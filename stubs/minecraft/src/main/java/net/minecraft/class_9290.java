// Stand-in for Minecraft's LoreComponent (class_9290).
package net.minecraft;

import java.util.List;

/**
 * Only the lines are held, while Minecraft's lore also keeps styled lines.
 */
public record class_9290(List<class_2561> lines) {
    @Override
    public String toString() {
        return String.join(" / ", lines.stream().map(class_2561::getString).toList());
    }
}
