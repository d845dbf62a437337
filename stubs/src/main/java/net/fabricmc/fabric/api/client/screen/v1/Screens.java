// Stand-in for Fabric API's Screens (net.fabricmc.fabric.api.client.screen.v1.Screens), for running the mod outside the game.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.List;

import net.minecraft.class_339;
import net.minecraft.class_437;

public final class Screens {
    private Screens() {
    }

    /** A live view of the screen's widgets: what is added shows up in its children, drawn and clickable. */
    public static List<class_339> getButtons(class_437 screen) {
        if (screen == null) {
            throw new NullPointerException("screen");
        }
        return screen.fabric_getButtons();
    }
}
