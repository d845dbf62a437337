package com.selladex.dlc_manager.client.update;

import com.mojang.logging.LogUtils;
import com.selladex.dlc_manager.core.DlcPaths;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;
import org.slf4j.Logger;

/**
 * Native open and save dialogs through LWJGL's tinyfd binding, which the game ships. They block
 * until the user answers and start in the game folder. Each returns null when the user cancels or
 * no dialog can be shown (no native library, no display).
 */
public final class DlcUpdateFilePicker {
    private static final Logger LOGGER = LogUtils.getLogger();

    private DlcUpdateFilePicker() {
    }

    public static Path pickUpdateZip(String title) {
        // The stack frame owns the filter buffer and its UTF-8 string; they stay valid until the
        // blocking dialog returns.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            PointerBuffer filters = stack.mallocPointer(1);
            filters.put(stack.UTF8("*.zip"));
            // Sets the limit to one, so tinyfd sees exactly one pattern.
            filters.flip();
            return toPath(TinyFileDialogs.tinyfd_openFileDialog(title, startFolder(), filters, "Zip files (*.zip)", false));
        } catch (Throwable e) {
            return unavailable(e);
        }
    }

    public static Path pickAnyFile(String title) {
        try {
            return toPath(TinyFileDialogs.tinyfd_openFileDialog(title, startFolder(), null, null, false));
        } catch (Throwable e) {
            return unavailable(e);
        }
    }

    public static Path pickSaveFile(String title, String suggestedName) {
        try {
            // Folder plus suggested name, so the dialog opens in the game folder with the name
            // filled in.
            String start = startFolder() + (suggestedName == null ? "" : suggestedName);
            return toPath(TinyFileDialogs.tinyfd_saveFileDialog(title, start, null, null));
        } catch (Throwable e) {
            return unavailable(e);
        }
    }

    private static String startFolder() {
        // The trailing separator makes tinyfd treat the path as a folder.
        return DlcPaths.gameDir().toString() + File.separator;
    }

    private static Path toPath(String chosen) {
        return chosen == null || chosen.isBlank() ? null : Paths.get(chosen);
    }

    private static Path unavailable(Throwable e) {
        // JVM failures other than OutOfMemoryError, such as StackOverflowError, are rethrown.
        // Anything else, including a missing native library (UnsatisfiedLinkError), becomes null.
        if (e instanceof VirtualMachineError error && !(e instanceof OutOfMemoryError)) {
            throw error;
        }
        LOGGER.warn("[dlc-manager] file dialog unavailable: {}", e.toString());
        return null;
    }
}
