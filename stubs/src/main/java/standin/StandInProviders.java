// Stand-ins for the Vault economy and chat providers and a LuckPerms provider, written for this
// project. Prefixes and suffixes are the ones set on StandInPlayer.
package standin;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiFunction;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.cacheddata.CachedMetaData;
import net.luckperms.api.platform.PlayerAdapter;
import net.milkbowl.vault.chat.Chat;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

final class StandInProviders {
    private StandInProviders() { }

    /** Balances kept in memory, starting at zero. */
    static final class Bank implements Economy {
        private final Map<UUID, Double> balances = new HashMap<>();

        @Override public String getName() { return "Stand-in Economy"; }
        @Override public double getBalance(OfflinePlayer player) { return balances.getOrDefault(player.getUniqueId(), 0.0D); }

        @Override
        public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
            if (amount < 0.0D) return new EconomyResponse(0.0D, getBalance(player), EconomyResponse.ResponseType.FAILURE, "Cannot deposit negative funds");
            double balance = balances.merge(player.getUniqueId(), amount, Double::sum);
            return new EconomyResponse(amount, balance, EconomyResponse.ResponseType.SUCCESS, null);
        }
    }

    static final class PlayerChat implements Chat {
        @Override public String getName() { return "Stand-in Chat"; }
        @Override public String getPlayerPrefix(Player player) { return player instanceof StandInPlayer p ? p.prefix() : null; }
        @Override public String getPlayerSuffix(Player player) { return player instanceof StandInPlayer p ? p.suffix() : null; }
    }

    /** Answers getPlayerAdapter(..).getMetaData(player).getPrefix() and getSuffix(); other calls are refused. */
    static LuckPerms luckPerms() {
        // getPlayerAdapter ignores its class argument, and the adapter's getMetaData casts its
        // player to StandInPlayer, so any other player fails with a ClassCastException, whereas
        // the real LuckPerms adapter serves the platform's own player type.
        return proxy(LuckPerms.class, (method, args) -> !method.equals("getPlayerAdapter") ? null
                : proxy(PlayerAdapter.class, (adapterMethod, adapterArgs) -> !adapterMethod.equals("getMetaData") ? null
                        : metaData((StandInPlayer) adapterArgs[0])));
    }

    private static CachedMetaData metaData(StandInPlayer player) {
        return proxy(CachedMetaData.class, (method, args) -> switch (method) {
            case "getPrefix" -> player.prefix();
            case "getSuffix" -> player.suffix();
            default -> null;
        });
    }

    private static <T> T proxy(Class<T> type, BiFunction<String, Object[], Object> answer) {
        return type.cast(Proxy.newProxyInstance(StandInProviders.class.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            switch (method.getName()) {
                case "toString": return "Stand-in " + type.getSimpleName();
                case "hashCode": return System.identityHashCode(self);
                case "equals": return self == args[0];
                default:
                    Object result = answer.apply(method.getName(), args);
                    if (result == null && !method.getName().matches("get(Prefix|Suffix)")) {
                        throw new UnsupportedOperationException(type.getSimpleName() + "." + method.getName() + " is not part of the stand-in");
                    }
                    return result;
            }
        }));
    }
}
