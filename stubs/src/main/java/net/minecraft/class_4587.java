// Stand-in for Minecraft's MatrixStack (net.minecraft.class_4587), for running the mod outside the game.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;

/** Keeps only the scale part of the pose (push, scale, pop); the draw context uses it for clipping. */
public class class_4587 {
    private final Deque<float[]> stack = new ArrayDeque<>();

    class_4587() {
        stack.push(new float[]{1.0f, 1.0f});
    }

    public void method_22903() {
        float[] top = stack.peek();
        stack.push(new float[]{top[0], top[1]});
    }

    public void method_22905(float x, float y, float z) {
        float[] top = stack.peek();
        top[0] *= x;
        top[1] *= y;
    }

    public void method_22909() {
        // Keeps the base entry, unlike the game's stack, which pops it too.
        if (stack.size() > 1) {
            stack.pop();
        }
    }

    float scaleY() {
        return stack.peek()[1];
    }
}
