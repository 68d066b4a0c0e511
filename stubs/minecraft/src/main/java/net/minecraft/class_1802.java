// Stand-in for Minecraft's Items (class_1802): the constants the mod names, plus a few tools, armour and a book by id.
package net.minecraft;

public final class class_1802 {
    public static final class_1792 field_8162 = register("air");
    public static final class_1792 field_8598 = register("enchanted_book");
    public static final class_1792 field_8107 = register("arrow");
    public static final class_1792 field_8157 = register("black_stained_glass_pane");

    static {
        for (String id : ("book diamond_sword netherite_sword diamond_pickaxe diamond_axe bow crossbow trident fishing_rod"
                + " diamond_helmet diamond_chestplate diamond_leggings diamond_boots elytra").split(" ")) {
            register(id);
        }
    }

    private static class_1792 register(String id) {
        return class_2378.method_10230(class_7923.field_41178, class_2960.method_60655("minecraft", id), new class_1792());
    }
}
