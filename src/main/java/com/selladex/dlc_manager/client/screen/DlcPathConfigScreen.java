/*
 * Subclass of DlcConfigScreen that only forwards the parent to its constructor.
 */
package com.selladex.dlc_manager.client.screen;

import net.minecraft.class_437;

public class DlcPathConfigScreen extends DlcConfigScreen {

    public DlcPathConfigScreen(class_437 parent) {
        super(parent);
    }

}
