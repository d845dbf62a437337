// Stand-in for Minecraft's TitleScreen (net.minecraft.class_442), for running the mod outside the game.
package net.minecraft;

/**
 * The title screen with the vanilla buttons (labels are their translation keys): 200-wide rows from
 * height/4+48, 24 px apart (singleplayer, multiplayer, Realms, Mod Menu's "Mods"), then 12 px lower the
 * options row: options and quit (98 wide each) with the 20x20 language and accessibility buttons beside
 * them. Only Quit does something here (it asks the client to quit); the others have nothing behind them.
 */
public class class_442 extends class_437 {
    public class_442() {
        super(class_2561.method_43471("narrator.screen.title"));
    }

    @Override
    protected void method_25426() {
        int x = field_22789 / 2 - 100;
        int y = field_22790 / 4 + 48;
        add("menu.singleplayer", x, y, 200, 20, button -> { });
        add("menu.multiplayer", x, y + 24, 200, 20, button -> { });
        add("menu.online", x, y + 48, 200, 20, button -> { });
        add("modmenu.title", x, y + 72, 200, 20, button -> { });
        int optionsY = y + 72 + 24 + 12;
        add("options.language", x - 24, optionsY, 20, 20, button -> { });
        add("menu.options", x, optionsY, 98, 20, button -> { });
        add("menu.quit", x + 102, optionsY, 98, 20, button -> field_22787.method_1592());
        add("options.accessibility", x + 204, optionsY, 20, 20, button -> { });
    }

    private void add(String key, int x, int y, int width, int height, class_4185.class_4241 onPress) {
        method_37063(class_4185.method_46430(class_2561.method_43471(key), onPress).method_46434(x, y, width, height).method_46431());
    }

    @Override
    public boolean method_25422() {
        return false;
    }
}
