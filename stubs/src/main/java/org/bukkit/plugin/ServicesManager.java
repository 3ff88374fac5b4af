// Stand-in for the Paper API, written for this project: services other plugins look up by type.
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.List;

public final class ServicesManager {
    private final List<RegisteredServiceProvider<?>> providers = new ArrayList<>();

    public synchronized <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        providers.add(new RegisteredServiceProvider<>(service, provider, plugin, priority));
    }

    /** The highest priority provider of the service, the first registered on a tie; null when none. */
    @SuppressWarnings("unchecked")
    public synchronized <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        RegisteredServiceProvider<?> best = null;
        for (RegisteredServiceProvider<?> registration : providers) {
            if (registration.service() != service) continue;
            if (best == null || registration.priority().compareTo(best.priority()) > 0) best = registration;
        }
        return (RegisteredServiceProvider<T>) best;
    }

    public synchronized void unregisterAll(Plugin plugin) { providers.removeIf(registration -> registration.plugin() == plugin); }
}
