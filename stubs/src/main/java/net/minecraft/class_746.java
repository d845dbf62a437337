// Stand-in for Minecraft's ClientPlayerEntity (net.minecraft.class_746), for running the mod outside the game.
package net.minecraft;

import com.mojang.authlib.GameProfile;

/** The client's player: a profile and an operator permission level (0-4). */
public class class_746 {
    private final GameProfile profile;
    private final int permissionLevel;

    /** For the host: a player with this profile and permission level. */
    public class_746(GameProfile profile, int permissionLevel) {
        this.profile = profile;
        this.permissionLevel = permissionLevel;
    }

    public boolean method_5687(int level) {
        return permissionLevel >= level;
    }

    public GameProfile method_7334() {
        return profile;
    }
}
