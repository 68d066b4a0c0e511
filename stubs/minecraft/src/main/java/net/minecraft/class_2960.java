// Stand-in for Minecraft's Identifier (class_2960).
package net.minecraft;

public record class_2960(String namespace, String path) {
    private static boolean valid(String s, String extra) {
        // In the path pattern ".-/" forms a range, so '-' is not accepted in a path here, unlike
        // Minecraft's Identifier, which allows it.
        return s.matches("[a-z0-9_.-" + extra + "]*");
    }

    public static class_2960 method_60655(String namespace, String path) {
        if (!valid(namespace, "") || !valid(path, "/")) {
            throw new IllegalArgumentException("Non [a-z0-9_.-] character in location: " + namespace + ":" + path);
        }
        return new class_2960(namespace, path);
    }

    /** "ns:path" or "path" (namespace minecraft); null when not a valid id. */
    public static class_2960 method_12829(String id) {
        int colon = id.indexOf(':');
        String namespace = colon >= 1 ? id.substring(0, colon) : "minecraft", path = id.substring(colon + 1);
        return valid(namespace, "") && valid(path, "/") ? new class_2960(namespace, path) : null;
    }

    public String method_12832() {
        return path;
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
