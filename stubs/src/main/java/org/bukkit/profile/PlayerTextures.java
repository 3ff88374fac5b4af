// Stand-in for the Paper API, written for this project.
package org.bukkit.profile;

import java.net.URL;

/**
 * Bukkit declares PlayerTextures as an interface; this is a final class.
 */
public final class PlayerTextures {
    private URL skin;
    private SkinModel model = SkinModel.CLASSIC;

    public URL getSkin() { return skin; }
    public SkinModel getSkinModel() { return model; }

    public void setSkin(URL skin, SkinModel model) {
        this.skin = skin;
        this.model = skin == null || model == null ? SkinModel.CLASSIC : model;
    }

    public PlayerTextures copy() {
        PlayerTextures copy = new PlayerTextures();
        copy.setSkin(skin, model);
        return copy;
    }

    public enum SkinModel { CLASSIC, SLIM }
}
