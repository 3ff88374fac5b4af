/*
 * Answers ring style per size, the finish material and the default finish size by calling
 * config.current() on each request, so nothing is cached here and every answer follows that call
 * at the time.
 */
package com.quanetra.elysky.service;

import com.quanetra.elysky.config.ElytraConfigService;
import com.quanetra.elysky.model.RingSize;
import com.quanetra.elysky.model.RingStyle;

import org.bukkit.Material;

public final class RingStyleService {

    private final ElytraConfigService config;

    public RingStyleService(ElytraConfigService config) {
        this.config = config;
    }

    public RingStyle style(RingSize size) {
        return config.current().ringStyles().get(size);
    }

    public Material finishMaterial() {
        return config.current().finishMaterial();
    }

    public RingSize defaultFinishSize() {
        return config.current().finishDefaultSize();
    }
}
