// Stand-in for Minecraft's ServerInfo, a multiplayer server entry (net.minecraft.class_642), for running the mod outside the game.
package net.minecraft;

public class class_642 {
    public String field_3752;
    public String field_3761;

    /** For the host: an entry with this name and address ("host:port"). */
    public class_642(String name, String address) {
        this.field_3752 = name;
        this.field_3761 = address;
    }
}
