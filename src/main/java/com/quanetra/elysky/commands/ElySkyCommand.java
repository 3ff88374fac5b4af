/*
 * Handles the plugin's command for players. With no arguments it opens the root menu, restart and
 * leave act on the sender's current race, and start looks up a course by name or key and starts it
 * if the checks pass. Tab completion offers the three subcommands first, then the keys of courses
 * the player may use.
 */
package com.quanetra.elysky.commands;

import com.quanetra.elysky.model.ElytraCourse;
import com.quanetra.elysky.model.RaceEndReason;
import com.quanetra.elysky.service.CourseService;
import com.quanetra.elysky.service.ElytraMenuService;
import com.quanetra.elysky.service.RaceService;
import com.quanetra.elysky.util.MessageService;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class ElySkyCommand implements CommandExecutor, TabCompleter {
    private final ElytraMenuService menus;
    private final RaceService races;
    private final CourseService courses;
    private final MessageService messages;

    public ElySkyCommand(ElytraMenuService menus, RaceService races, CourseService courses, MessageService messages) {
        this.menus = menus;
        this.races = races;
        this.courses = courses;
        this.messages = messages;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Non-players skip every branch and get the player-only message at the end.
        if (sender instanceof Player player) {
            if (args.length == 0) {
                menus.openRoot(player);
                return true;
            }
            if (args.length == 1 && args[0].equalsIgnoreCase("restart")) {
                // Both restart and leave check isActive first, so a player with no race gets a
                // message and the race service is not called.
                if (!races.isActive(player)) messages.send(player, "race.not-active");
                else races.quickRestart(player, RaceEndReason.QUICK_RESTART);
                return true;
            }
            if (args.length == 1 && args[0].equalsIgnoreCase("leave")) {
                if (!races.isActive(player)) messages.send(player, "race.not-active");
                else races.leave(player, RaceEndReason.MANUAL_LEAVE);
                return true;
            }
            if (args.length >= 2 && args[0].equalsIgnoreCase("start")) {
                // All words after start are joined back together, so a multi-word name works: the
                // args start, Sky, Loop give the query Sky Loop.
                String query = String.join(" ", Arrays.copyOfRange(args, 1, args.length)).trim();
                ElytraCourse course = courses.findNameOrKey(query).orElse(null);
                // A missing, inactive, incomplete or inaccessible course all give the same
                // message, which names the query as typed.
                if (course == null || !course.active() || !course.complete() || !courses.canAccess(player, course)) {
                    messages.send(player, "race.course-unavailable", Map.of("course", query));
                    return true;
                }
                races.startCourse(player, course);
                return true;
            }
            // Any other input, including start with no name, also opens the root menu.
            menus.openRoot(player);
            return true;
        }
        messages.send(sender, "general.player-only");
        // Every branch returns true, so Bukkit never prints the command's usage text.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!(sender instanceof Player player)) return List.of();
        if (args.length == 1) {
            String partial = args[0].toLowerCase(Locale.ROOT);
            // Matching is by lowercase prefix, so an empty first argument matches all three
            // subcommands.
            return List.of("start", "restart", "leave").stream().filter(value -> value.startsWith(partial)).toList();
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("start")) {
            String partial = args[1].toLowerCase(Locale.ROOT);
            // Only keys are suggested, although start also accepts names. Suggestions come only
            // for the second argument, so later words of a multi-word query get none.
            return courses.availableCourses(player).stream()
                    .map(ElytraCourse::key)
                    .filter(value -> value.toLowerCase(Locale.ROOT).startsWith(partial))
                    .toList();
        }
        return List.of();
    }
}
