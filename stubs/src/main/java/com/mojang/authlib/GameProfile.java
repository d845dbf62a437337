// Stand-in for Mojang authlib's GameProfile (com.mojang.authlib.GameProfile), for running the mod outside the game.
package com.mojang.authlib;

import java.util.UUID;

/** A player's id and name. */
public class GameProfile {
    private final UUID id;
    private final String name;

    /**
     * Real authlib rejects a profile with no id and no name; this stub accepts any pair.
     */
    public GameProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
