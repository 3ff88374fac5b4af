// Console host for the Paper stand-in, written for this project: loads a plugin jar, boots the
// stand-in server and feeds it lines from standard input until "stop" or end of input.
package standin;

import io.github.miniplaceholders.api.MiniPlaceholders;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import me.clip.placeholderapi.PlaceholderAPI;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Location;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class ConsoleHost {
    private ConsoleHost() { }

    public static void main(String[] args) throws Exception {
        Path directory = Path.of("server");
        List<String> with = new ArrayList<>();
        String jar = null;
        long tickMillis = 50L;
        boolean colour = false;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--dir" -> directory = Path.of(args[++i]);
                case "--with" -> with.addAll(List.of(args[++i].split(",")));
                case "--tick-millis" -> tickMillis = Long.parseLong(args[++i]);
                case "--colour" -> colour = true;
                default -> jar = args[i];
            }
        }
        if (jar == null) {
            System.err.println("usage: ConsoleHost [--dir <server dir>] [--with PlaceholderAPI,MiniPlaceholders,Vault,LuckPerms] [--tick-millis 50] [--colour] <plugin jar>");
            System.exit(2);
        }
        URLClassLoader loader = new URLClassLoader(new URL[] {Path.of(jar).toUri().toURL()}, ConsoleHost.class.getClassLoader());
        StandInServer server = StandInServer.boot(directory, loader, with, System.out::println);
        server.setTickMillis(tickMillis);
        server.setColour(colour);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null && !line.strip().equals("stop"); line = input.readLine()) {
            line = line.stripLeading();
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            try {
                run(server, line);
            } catch (RuntimeException exception) {
                System.out.println("error: " + exception.getMessage());
            }
        }
        server.stop();
    }

    private static void run(StandInServer server, String line) {
        if (line.startsWith("/")) {
            server.dispatch(server.console(), line);
            return;
        }
        int colon = line.indexOf(": /");
        if (colon > 0) {
            server.dispatch(player(server, line.substring(0, colon)), line.substring(colon + 2));
            return;
        }
        String[] w = line.strip().split("\\s+");
        String rest = w.length > 2 ? line.split("\\s+", 3)[2] : "";
        switch (w[0]) {
            case "join" -> server.join(w[1], w.length > 2 && w[2].equals("op"));
            case "quit" -> server.quit(w[1]);
            case "tick" -> server.tick(w.length > 1 ? Integer.parseInt(w[1]) : 1);
            case "tab" -> System.out.println("= " + String.join(", ", server.tabComplete(player(server, w[1]), rest)));
            case "tp" -> {
                StandInPlayer p = player(server, w[1]);
                Location at = p.getLocation();
                System.out.println("= " + p.teleport(new Location(p.getWorld(), d(w[2]), d(w[3]), d(w[4]),
                        w.length > 6 ? (float) d(w[5]) : at.getYaw(), w.length > 6 ? (float) d(w[6]) : at.getPitch())));
            }
            case "glide" -> player(server, w[1]).setGliding(on(w[2]));
            case "sneak" -> player(server, w[1]).setSneaking(on(w[2]));
            case "sprint" -> player(server, w[1]).setSprinting(on(w[2]));
            case "fly" -> player(server, w[1]).fly(d(w[2]), d(w[3]), d(w[4]), Integer.parseInt(w[5]));
            case "left" -> player(server, w[1]).leftClick();
            case "right" -> player(server, w[1]).rightClick();
            case "scroll" -> player(server, w[1]).scroll(w[2].equals("up"));
            case "swing" -> player(server, w[1]).swing();
            case "rocket" -> System.out.println("= " + player(server, w[1]).rocket());
            case "click" -> player(server, w[1]).click(Integer.parseInt(w[2]), w.length > 3 && w[3].equals("right"));
            case "drop" -> System.out.println("= " + player(server, w[1]).drop(Integer.parseInt(w[2])));
            case "damage" -> System.out.println("= " + player(server, w[1]).damage(w[2].equals("fall")
                    ? EntityDamageEvent.DamageCause.FALL : EntityDamageEvent.DamageCause.FLY_INTO_WALL));
            case "world" -> player(server, w[1]).changeWorld(server.world(w[2]));
            case "menu" -> {
                StandInPlayer p = player(server, w[1]);
                Inventory top = p.getOpenInventory().getTopInventory();
                if (top.getHolder() == p) System.out.println("= no menu open");
                else list(StandInPlayer.plain(p.getOpenInventory().title()), top);
            }
            case "inv" -> list(w[1] + "'s inventory", player(server, w[1]).getInventory());
            case "papi" -> System.out.println("= " + PlaceholderAPI.setPlaceholders(player(server, w[1]), rest));
            case "mini" -> System.out.println("= " + StandInPlayer.plain(MiniMessage.miniMessage().deserialize(rest, player(server, w[1]), MiniPlaceholders.audienceGlobalPlaceholders())));
            case "balance" -> System.out.println("= " + (server.economy() == null ? "no economy (Vault absent)" : server.economy().getBalance(player(server, w[1]))));
            default -> System.out.println("error: unknown line");
        }
    }

    private static void list(String title, Inventory inventory) {
        System.out.println("= " + title);
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item == null) continue;
            String name = item.getItemMeta().hasDisplayName() ? " " + StandInPlayer.plain(item.getItemMeta().displayName()) : "";
            System.out.println("  " + slot + ": " + item.getType() + (item.getAmount() == 1 ? "" : " x" + item.getAmount()) + name);
        }
    }

    private static StandInPlayer player(StandInServer server, String name) {
        StandInPlayer player = server.player(name);
        if (player == null) throw new IllegalArgumentException("no player " + name + " online");
        return player;
    }

    private static double d(String text) { return Double.parseDouble(text); }

    private static boolean on(String text) { return text.equals("on"); }
}
