/*
 * Skin reference whose constructor normalizes input: a null url becomes empty and urls are
 * trimmed, and a blank model becomes CLASSIC while other models are trimmed and uppercased.
 */
package com.quanetra.elysky.model;

public record PlayerSkin(String url, String model) {
    public PlayerSkin {
        url = url == null ? "" : url.trim();
        model = model == null || model.isBlank() ? "CLASSIC" : model.trim().toUpperCase();
    }

    public boolean present() {
        return !url.isBlank();
    }

    public static PlayerSkin empty() {
        return new PlayerSkin("", "CLASSIC");
    }
}
