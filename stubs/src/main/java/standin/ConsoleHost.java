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
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import me.clip.placeholderapi.PlaceholderAPI;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Holds only static helpers: main builds one server, and every script line passes through run,
 * whose runtime errors are printed instead of ending the session.
 */
public final class ConsoleHost {
    private ConsoleHost() { }

    /**
     * Options and the jar path may come in any order; every option except --colour takes the next
     * argument as its value, and any other argument becomes the jar path, so the last such
     * argument wins.
     */
    public static void main(String[] args) throws Exception {
        Path directory = Path.of("server");
        List<String> with = new ArrayList<>();
        String jar = null;
        long tickMillis = 50L;
        boolean colour = false;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--dir" -> directory = Path.of(args[++i]);
                // --with may be repeated, and its comma-separated names accumulate, e.g. "--with
                // Vault,LuckPerms" adds two entries.
                case "--with" -> with.addAll(List.of(args[++i].split(",")));
                case "--tick-millis" -> tickMillis = Long.parseLong(args[++i]);
                case "--colour" -> colour = true;
                default -> jar = args[i];
            }
        }
        // Without a jar path, the host prints its usage and exits with status 2 before any server
        // is booted.
        if (jar == null) {
            System.err.println("usage: ConsoleHost [--dir <server dir>] [--with PlaceholderAPI,MiniPlaceholders,Vault,LuckPerms] [--tick-millis 50] [--colour] <plugin jar>");
            System.exit(2);
        }
        // The plugin jar gets its own loader whose parent is this host's loader, so the API
        // classes the plugin names are resolved from the host's class path.
        URLClassLoader loader = new URLClassLoader(new URL[] {Path.of(jar).toUri().toURL()}, ConsoleHost.class.getClassLoader());
        StandInServer server = StandInServer.boot(directory, loader, with, System.out::println);
        server.setTickMillis(tickMillis);
        server.setColour(colour);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Reading ends at end of input or at a line that is "stop" apart from surrounding
        // whitespace, e.g. "  stop  "; the server is stopped after the loop.
        for (String line = input.readLine(); line != null && !line.strip().equals("stop"); line = input.readLine()) {
            // Only leading whitespace is removed, so the text after the second word keeps any
            // trailing spaces; blank lines and lines starting with # are skipped without an echo.
            line = line.stripLeading();
            if (line.isBlank() || line.startsWith("#")) continue;
            // Each accepted line is echoed with "> " so results printed as "= " or "error:" can be
            // matched to it.
            System.out.println("> " + line);
            // A RuntimeException, such as an unknown player, a missing word or a number that fails
            // to parse, prints as "error:" and the next line still runs.
            try {
                run(server, line);
            } catch (RuntimeException exception) {
                System.out.println("error: " + exception.getMessage());
            }
        }
        server.stop();
    }

    /**
     * Forms are tried in order: a leading "/" dispatches a console command, then "name: /command"
     * dispatches as that player, and only then is the line split into a keyword, a player name and
     * arguments.
     */
    private static void run(StandInServer server, String line) {
        if (line.startsWith("/")) {
            server.dispatch(server.console(), line);
            return;
        }
        // colon > 0 requires a name before ": /"; for "Alex: /spawn here" the name is "Alex" and
        // the command is "/spawn here", since colon + 2 skips the colon and the space.
        int colon = line.indexOf(": /");
        if (colon > 0) {
            server.dispatch(player(server, line.substring(0, colon)), line.substring(colon + 2));
            return;
        }
        // rest is taken from a three-way split so the text from the third word on keeps its inner
        // spacing, e.g. "papi Alex Hi  %x%" gives "Hi  %x%"; with two words or fewer it is empty.
        String[] w = line.strip().split("\\s+");
        String rest = w.length > 2 ? line.split("\\s+", 3)[2] : "";
        switch (w[0]) {
            // Only a third word "op" joins the player as operator; any other third word is
            // ignored.
            case "join" -> server.join(w[1], w.length > 2 && w[2].equals("op"));
            case "quit" -> server.quit(w[1]);
            // A bare "tick" advances one tick.
            case "tick" -> server.tick(w.length > 1 ? Integer.parseInt(w[1]) : 1);
            case "tab" -> System.out.println("= " + String.join(", ", server.tabComplete(player(server, w[1]), rest)));
            case "tp" -> {
                StandInPlayer p = player(server, w[1]);
                Location at = p.getLocation();
                // Yaw and pitch come from the sixth and seventh words only when both are present;
                // otherwise the player's current yaw and pitch are kept, and the teleport result
                // is printed.
                System.out.println("= " + p.teleport(new Location(p.getWorld(), d(w[2]), d(w[3]), d(w[4]),
                        w.length > 6 ? (float) d(w[5]) : at.getYaw(), w.length > 6 ? (float) d(w[6]) : at.getPitch())));
            }
            // Only the word "on" passes true; any other word passes false.
            case "glide" -> player(server, w[1]).setGliding(on(w[2]));
            case "sneak" -> player(server, w[1]).setSneaking(on(w[2]));
            case "sprint" -> player(server, w[1]).setSprinting(on(w[2]));
            case "fly" -> player(server, w[1]).fly(d(w[2]), d(w[3]), d(w[4]), Integer.parseInt(w[5]));
            case "left" -> player(server, w[1]).leftClick();
            case "right" -> player(server, w[1]).rightClick();
            // Only "up" passes true; any other word passes false.
            case "scroll" -> player(server, w[1]).scroll(w[2].equals("up"));
            case "swing" -> player(server, w[1]).swing();
            case "rocket" -> System.out.println("= " + player(server, w[1]).rocket());
            // The slot is passed as typed, and true is passed only when a fourth word is "right".
            case "click" -> player(server, w[1]).click(Integer.parseInt(w[2]), w.length > 3 && w[3].equals("right"));
            // The last number is typed counting from 1 and passed less one, e.g. "key Alex 5 3"
            // passes 5 and 2.
            case "key" -> player(server, w[1]).numberKey(Integer.parseInt(w[2]), Integer.parseInt(w[3]) - 1);
            case "drop" -> System.out.println("= " + player(server, w[1]).drop(Integer.parseInt(w[2])));
            // Only "fall" gives DamageCause.FALL; any other word gives FLY_INTO_WALL.
            case "damage" -> System.out.println("= " + player(server, w[1]).damage(w[2].equals("fall")
                    ? EntityDamageEvent.DamageCause.FALL : EntityDamageEvent.DamageCause.FLY_INTO_WALL));
            case "world" -> player(server, w[1]).changeWorld(server.world(w[2]));
            case "menu" -> {
                StandInPlayer p = player(server, w[1]);
                Inventory top = p.getOpenInventory().getTopInventory();
                // A top inventory held by the player itself counts as no menu, so only another
                // holder's inventory is listed under the view's plain title.
                if (top.getHolder() == p) System.out.println("= no menu open");
                else list(StandInPlayer.plain(p.getOpenInventory().title()), top);
            }
            case "inv" -> list(w[1] + "'s inventory", player(server, w[1]).getInventory());
            case "papi" -> System.out.println("= " + PlaceholderAPI.setPlaceholders(player(server, w[1]), rest));
            // rest is parsed as MiniMessage for this player with the global placeholders, and the
            // resulting component is printed as plain text.
            case "mini" -> System.out.println("= " + StandInPlayer.plain(MiniMessage.miniMessage().deserialize(rest, player(server, w[1]), MiniPlaceholders.audienceGlobalPlaceholders())));
            case "balance" -> System.out.println("= " + (server.economy() == null ? "no economy (Vault absent)" : server.economy().getBalance(player(server, w[1]))));
            case "entities" -> entities(player(server, w[1]));
            case "particles" -> particles(player(server, w[1]));
            // The prefix and suffix go through unquoted, so a value that must end in a space can
            // be wrapped in double quotes.
            case "prefix" -> player(server, w[1]).setPrefix(unquoted(rest));
            case "suffix" -> player(server, w[1]).setSuffix(unquoted(rest));
            case "block" -> {
                // The block always lands in the world named "world"; an unknown material name
                // throws and is printed as an error.
                Material type = Material.matchMaterial(w[4]);
                if (type == null) throw new IllegalArgumentException("no material " + w[4]);
                server.world("world").setTypeAt(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]), type);
            }
            default -> System.out.println("error: unknown line");
        }
    }

    /**
     * Empty slots are skipped, and an amount of 1 is not shown, so a stack of 16 stone in slot 3
     * prints "3: STONE x16", followed by any display name; each lore line then follows on its own,
     * further indented line.
     */
    private static void list(String title, Inventory inventory) {
        System.out.println("= " + title);
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item == null) continue;
            String name = item.getItemMeta().hasDisplayName() ? " " + StandInPlayer.plain(item.getItemMeta().displayName()) : "";
            System.out.println("  " + slot + ": " + item.getType() + (item.getAmount() == 1 ? "" : " x" + item.getAmount()) + name);
            if (item.getItemMeta().hasLore()) item.getItemMeta().lore().forEach(line -> System.out.println("      " + StandInPlayer.plain(line)));
        }
    }

    /** Mannequins and text displays a line each; block displays counted per material at their mean position. */
    private static void entities(StandInPlayer player) {
        System.out.println("= entities " + player.getName() + " sees");
        // TreeMap orders enum keys by declaration order, so the groups print in a fixed order
        // whatever order the world lists its entities in.
        Map<Material, List<Location>> blocks = new TreeMap<>();
        for (Entity entity : player.getWorld().getEntities()) {
            // Entities hidden from this player are left out of every count.
            if (!player.canSee(entity)) continue;
            if (entity instanceof Mannequin mannequin) {
                System.out.println("  mannequin " + mannequin.getProfile().profile().getName() + " at " + at(List.of(mannequin.getLocation()))
                        + (mannequin.isGliding() ? " gliding" : ""));
            } else if (entity instanceof TextDisplay text) {
                System.out.println("  text \"" + StandInPlayer.plain(text.text()) + "\" at " + at(List.of(text.getLocation())));
            } else if (entity instanceof BlockDisplay display) {
                blocks.computeIfAbsent(display.getBlock().getMaterial(), key -> new ArrayList<>()).add(display.getLocation());
            }
        }
        // Each group prints its size and mean position, e.g. two displays at x 0 and x 2 print x
        // 1.00.
        blocks.forEach((type, places) -> System.out.println("  " + places.size() + " block displays " + type + " around " + at(places)));
    }

    /** The particles shown since the last call, counted per type at their mean position, then cleared. */
    private static void particles(StandInPlayer player) {
        System.out.println("= particles shown to " + player.getName());
        // Groups are ordered by Particle declaration order, and each line sums the count fields of
        // that type's records rather than the number of records.
        Map<Particle, List<StandInPlayer.ParticleShown>> shown = new TreeMap<>();
        player.particles().forEach(particle -> shown.computeIfAbsent(particle.particle(), key -> new ArrayList<>()).add(particle));
        shown.forEach((type, list) -> System.out.println("  " + list.stream().mapToInt(StandInPlayer.ParticleShown::count).sum() + " " + type + " around "
                + at(list.stream().map(p -> new Location(player.getWorld(), p.x(), p.y(), p.z())).toList())));
        player.particles().clear();
    }

    /**
     * Each coordinate is averaged on its own and printed to two decimals with Locale.ROOT, so the
     * decimal separator is always a dot; the 0 fallbacks apply only to an empty list, and every
     * caller here passes at least one location.
     */
    private static String at(List<Location> places) {
        return String.format(Locale.ROOT, "%.2f %.2f %.2f", places.stream().mapToDouble(Location::getX).average().orElse(0),
                places.stream().mapToDouble(Location::getY).average().orElse(0), places.stream().mapToDouble(Location::getZ).average().orElse(0));
    }

    /**
     * The IllegalArgumentException for an offline name is a RuntimeException, so main prints it
     * and goes on to the next line.
     */
    private static StandInPlayer player(StandInServer server, String name) {
        StandInPlayer player = server.player(name);
        if (player == null) throw new IllegalArgumentException("no player " + name + " online");
        return player;
    }

    /** The text as typed, or what stands between double quotes, so that it may end in a space. */
    private static String unquoted(String text) {
        // For "\"Lv 3 \"", the quotes are removed and "Lv 3 " is kept; a lone quote character is
        // returned as is, because the text must be longer than one character.
        String trimmed = text.strip();
        return trimmed.length() > 1 && trimmed.startsWith("\"") && trimmed.endsWith("\"") ? trimmed.substring(1, trimmed.length() - 1) : trimmed;
    }

    /**
     * A malformed number throws NumberFormatException, which main prints as an error line.
     */
    private static double d(String text) { return Double.parseDouble(text); }

    private static boolean on(String text) { return text.equals("on"); }
}
