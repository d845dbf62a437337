// Stand-in for Minecraft's WorldSavePath (net.minecraft.class_5218), for running the mod outside the game.
package net.minecraft;

/** A named folder inside a world save. */
public final class class_5218 {
    /** DATAPACKS. */
    public static final class_5218 field_24186 = new class_5218("datapacks");

    private final String relativePath;

    private class_5218(String relativePath) {
        this.relativePath = relativePath;
    }

    /** getRelativePath. */
    public String method_27423() {
        return relativePath;
    }
}
