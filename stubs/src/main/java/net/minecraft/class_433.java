// Stand-in for Minecraft's GameMenuScreen, the pause screen (net.minecraft.class_433), for running the mod outside the game.
package net.minecraft;

/**
 * The pause screen. With the menu shown it adds (labels are their translation keys) "back to game",
 * "give feedback", "options" and "save and quit to title" in a column from height/4+8, 24 px apart.
 * Back to game closes it; quit to title clears the player and the server and opens the title screen;
 * feedback and options have nothing behind them here.
 */
public class class_433 extends class_437 {
    private final boolean showMenu;

    public class_433(boolean showMenu) {
        super(class_2561.method_43471(showMenu ? "menu.game" : "menu.paused"));
        this.showMenu = showMenu;
    }

    @Override
    protected void method_25426() {
        if (!showMenu) {
            return;
        }
        int x = field_22789 / 2 - 102;
        int y = field_22790 / 4 + 8;
        add("menu.returnToGame", x, y, button -> method_25419());
        add("menu.sendFeedback", x, y + 24, button -> { });
        add("menu.options", x, y + 48, button -> { });
        add("menu.returnToMenu", x, y + 72, button -> {
            // Unlike the game, which disconnects from the world here, this only clears player and
            // server.
            field_22787.hostSetPlayer(null);
            field_22787.hostSetCurrentServer(null);
            field_22787.method_1507(new class_442());
        });
    }

    private void add(String key, int x, int y, class_4185.class_4241 onPress) {
        method_37063(class_4185.method_46430(class_2561.method_43471(key), onPress).method_46434(x, y, 204, 20).method_46431());
    }
}
