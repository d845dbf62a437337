// Stand-in for Minecraft's ServerCommandSource (net.minecraft.class_2168), for running the mod outside the game.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

/**
 * Who runs a server command: a name and a permission level (4 = operator/console). The feedback
 * and errors sent to it are kept, in order, for the host to print.
 */
public class class_2168 {
    private final String name;
    private final int permissionLevel;
    private final List<String> feedback = Collections.synchronizedList(new ArrayList<>());
    private final List<String> errors = Collections.synchronizedList(new ArrayList<>());

    public class_2168(String name, int permissionLevel) {
        this.name = name;
        this.permissionLevel = permissionLevel;
    }

    public boolean method_9259(int level) {
        return permissionLevel >= level;
    }

    public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) {
        // broadcastToOps is ignored; in Minecraft true also sends it to other operators.
        this.feedback.add(feedback.get().getString());
    }

    public void method_9213(class_2561 message) {
        errors.add(message.getString());
    }

    @Override
    public String toString() {
        return name + " (permission level " + permissionLevel + ")";
    }

    /** Feedback texts sent so far (a live list). */
    public List<String> feedback() {
        return feedback;
    }

    /** Error texts sent so far (a live list). */
    public List<String> errors() {
        return errors;
    }
}
