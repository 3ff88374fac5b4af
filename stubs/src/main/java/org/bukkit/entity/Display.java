// Stand-in for the Paper API, written for this project.
package org.bukkit.entity;

public interface Display extends Entity {
    Brightness getBrightness();
    void setBrightness(Brightness brightness);
    Billboard getBillboard();
    void setBillboard(Billboard billboard);

    record Brightness(int blockLight, int skyLight) {
    }

    enum Billboard { FIXED, VERTICAL, HORIZONTAL, CENTER }
}
