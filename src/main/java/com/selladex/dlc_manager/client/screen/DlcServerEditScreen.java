/*
 * Builds a form for creating or editing a DlcServerEntry, with four input fields (name, host, port
 * and password) and save and cancel buttons. The parent screen, the entry being edited and the
 * save callback all come in through the constructor. Saving fills in either the passed entry or a
 * new one, passes it to onSave and then shows the parent again. Key and character input is offered
 * to each field in turn before the superclass sees it. The save button's enabled flag is set again
 * at setup and on every render, so it follows the host text.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.server.DlcServerEntry;
import com.selladex.dlc_manager.core.DlcPathConfig;

import java.util.function.Consumer;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public class DlcServerEditScreen extends class_437 {
    private final class_437 parent;
    /**
     * When this is null, saving creates a new entry. Otherwise this same object is changed in
     * place, so the caller's reference reflects the edits even if onSave is null.
     */
    private final DlcServerEntry editing;
    private final Consumer<DlcServerEntry> onSave;

    private class_342 nameField;
    private class_342 hostField;
    private class_342 portField;
    private class_342 passwordField;
    private class_4185 saveButton;
    private class_4185 cancelButton;

    public DlcServerEditScreen(class_437 parent, DlcServerEntry editing, Consumer<DlcServerEntry> onSave) {
        super(class_2561.method_43471("dlc_manager.server.edit_title"));
        this.parent = parent;
        this.editing = editing;
        this.onSave = onSave;
    }

    @Override
    protected void method_25426() {
        // The width is capped at 260 but leaves a 20 px margin on each side of narrow screens, so
        // a width of 200 gives fields 160 wide.
        int fieldWidth = Math.min(260, this.field_22789 - 40);
        int fieldHeight = 18;
        int centerX = this.field_22789 / 2;
        // The fields start 60 px above the vertical centre and are 22 px apart, which leaves a 4
        // px gap between 18 px fields. The last one ends at centre+24, above the buttons at
        // centre+40.
        int startY = this.field_22790 / 2 - 60;
        int gap = 22;

        this.nameField = new class_342(this.field_22793, centerX - fieldWidth / 2, startY, fieldWidth, fieldHeight, class_2561.method_43473());
        this.hostField = new class_342(this.field_22793, centerX - fieldWidth / 2, startY + gap, fieldWidth, fieldHeight, class_2561.method_43473());
        this.portField = new class_342(this.field_22793, centerX - fieldWidth / 2, startY + gap * 2, fieldWidth, fieldHeight, class_2561.method_43473());
        this.passwordField = new class_342(this.field_22793, centerX - fieldWidth / 2, startY + gap * 3, fieldWidth, fieldHeight, class_2561.method_43473());

        // Existing entries prefill every field; new ones only get the default port
        if (editing != null) {
            if (editing.name != null) this.nameField.method_1852(editing.name);
            if (editing.host != null) this.hostField.method_1852(editing.host);
            // A port of zero or less is treated as unset and leaves the port field empty.
            if (editing.port > 0) this.portField.method_1852(String.valueOf(editing.port));
            if (editing.password != null) this.passwordField.method_1852(editing.password);
        } else {
            this.portField.method_1852(String.valueOf(DlcPathConfig.getServerPort()));
        }

        this.method_37063(nameField);
        this.method_37063(hostField);
        this.method_37063(portField);
        this.method_37063(passwordField);

        int buttonWidth = 90;
        int buttonHeight = 20;
        // The save button sits 6 px left of centre and cancel sits 6 px right of it, so there is a
        // 12 px gap between them.
        int buttonY = this.field_22790 / 2 + 40;
        this.saveButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.server.save"), btn -> handleSave())
                .method_46434(centerX - buttonWidth - 6, buttonY, buttonWidth, buttonHeight)
                .method_46431();
        this.cancelButton = class_4185.method_46430(class_2561.method_43471("gui.cancel"), btn -> class_310.method_1551().method_1507(parent))
                .method_46434(centerX + 6, buttonY, buttonWidth, buttonHeight)
                .method_46431();

        this.method_37063(saveButton);
        this.method_37063(cancelButton);

        // This call must come after the button exists, because updateSaveButtonState does nothing
        // while saveButton is null.
        updateSaveButtonState();
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
        int centerX = this.field_22789 / 2;
        // The title is drawn 90 px above the centre, clear of the first field at centre-60.
        guiGraphics.method_27534(this.field_22793, this.method_25440(), centerX, this.field_22790 / 2 - 90, 0xFFFFFF);

        drawFieldLabel(guiGraphics, "dlc_manager.server.name", nameField);
        drawFieldLabel(guiGraphics, "dlc_manager.server.host", hostField);
        drawFieldLabel(guiGraphics, "dlc_manager.server.port", portField);
        drawFieldLabel(guiGraphics, "dlc_manager.server.password", passwordField);

        // Checking every frame keeps the save button in step with the host field without needing a
        // change listener.
        updateSaveButtonState();
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // The first field that returns true ends the chain, so the later fields and the superclass
        // never see that key.
        if (nameField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (hostField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (portField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (passwordField.method_25404(keyCode, scanCode, modifiers)) return true;
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public void method_25419() {
        // Escape returns to the parent without saving, the same as Cancel.
        class_310.method_1551().method_1507(parent);
    }

    @Override
    public boolean method_25400(char codePoint, int modifiers) {
        if (nameField.method_25400(codePoint, modifiers)) return true;
        if (hostField.method_25400(codePoint, modifiers)) return true;
        if (portField.method_25400(codePoint, modifiers)) return true;
        if (passwordField.method_25400(codePoint, modifiers)) return true;
        return super.method_25400(codePoint, modifiers);
    }

    // Draws the label to the left of the field, vertically centred on it
    private void drawFieldLabel(class_332 guiGraphics, String translationKey, class_342 box) {
        int labelWidth = this.field_22793.method_27525(class_2561.method_43471(translationKey));
        // The label's right edge sits 8 px left of the field. For a field at x=30 with a 40 px
        // label, x is -18, which is then clamped to 8.
        int x = box.method_46426() - labelWidth - 8;
        if (x < 8) x = 8;
        // This centres the text vertically, so for an 18 px box and a field_1811 of 9 the offset
        // is (18-9)/2 = 4 by integer division.
        int y = box.method_46427() + (box.method_25364() - this.field_22793.field_1811) / 2;
        guiGraphics.method_51439(this.field_22793, class_2561.method_43471(translationKey), x, y, 0xC8C8C8, false);
    }

    private void updateSaveButtonState() {
        if (this.saveButton != null) {
            // Only the host has to be non-blank; the name, port and password may all be empty.
            this.saveButton.field_22763 = this.hostField != null && !this.hostField.method_1882().isBlank();
        }
    }

    private void handleSave() {
        DlcServerEntry entry = editing == null ? new DlcServerEntry() : editing;
        entry.name = nameField.method_1882().trim();
        entry.host = hostField.method_1882().trim();
        entry.password = passwordField.method_1882().trim();
        // useTcp is forced to true for every saved entry, whatever its earlier value was.
        entry.useTcp = true;
        // Port text that is empty or not an integer, such as "abc", makes parseInt throw, so the
        // configured port set here is kept.
        int port = DlcPathConfig.getServerPort();
        try {
            port = Integer.parseInt(portField.method_1882().trim());
        } catch (NumberFormatException ignored) {
            // keep the configured default port
        }
        entry.port = port;
        if (onSave != null) {
            onSave.accept(entry);
        }
        // The parent is shown only after onSave returns, so the callback runs while this screen is
        // still the current one.
        class_310.method_1551().method_1507(parent);
    }
}
