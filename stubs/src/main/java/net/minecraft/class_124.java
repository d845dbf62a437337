// Stand-in for Minecraft's Formatting (net.minecraft.class_124), for running the mod outside the game.
package net.minecraft;

/** The formatting codes the mod uses: six colours (with their RGB) and the bold and italic modifiers. */
public enum class_124 {
    field_1079(0xAA0000),
    field_1065(0xFFAA00),
    field_1080(0xAAAAAA),
    field_1063(0x555555),
    field_1060(0x55FF55),
    field_1061(0xFF5555),
    field_1067(-1),
    field_1056(-1);

    private final int rgb;

    class_124(int rgb) {
        this.rgb = rgb;
    }

    int rgb() {
        return rgb;
    }
}
