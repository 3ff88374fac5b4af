/*
 * Runs the plugin's admin command for elytra courses. The first argument is lowercased and mapped
 * to a permission node, which gates the matching handler, and tab completion uses the same
 * mapping. Authoring subcommands act on the course the sender is currently editing through the
 * editor service. Most other subcommands look up a course by name or key and then call the course,
 * race, record, player storage and diagnostics services. Course deletion and record reset or
 * removal only run when the same request is repeated within ten seconds, tracked per sender name
 * in two in-memory maps.
 */
package com.quanetra.elysky.commands;

import com.quanetra.elysky.ElySkyPlugin;
import com.quanetra.elysky.model.CourseDifficulty;
import com.quanetra.elysky.model.ElytraCourse;
import com.quanetra.elysky.model.PlayerCourseStats;
import com.quanetra.elysky.model.RaceEndReason;
import com.quanetra.elysky.service.CourseEditorService;
import com.quanetra.elysky.service.CourseService;
import com.quanetra.elysky.service.DiagnosticsService;
import com.quanetra.elysky.service.RaceService;
import com.quanetra.elysky.service.RecordService;
import com.quanetra.elysky.storage.PlayerStorage;
import com.quanetra.elysky.util.MessageService;
import com.quanetra.elysky.util.TimeUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * One instance serves both as executor and tab completer, so the pending-confirmation maps below
 * live exactly as long as this object and are shared by every sender's commands.
 */
public final class ElySkyAdminCommand implements CommandExecutor, TabCompleter
{
    /**
     * Each subcommand maps to exactly one of these nodes through permissionFor, and sendUsage
     * prints one help section per node the sender holds.
     */
    private static final String AUTHOR = "elysky.admin.author";
    private static final String CONTROL = "elysky.admin.control";
    private static final String INSPECT = "elysky.admin.inspect";
    private static final String DELETE = "elysky.admin.delete";
    private static final String RELOAD = "elysky.admin.reload";
    private static final String REPAIR = "elysky.admin.repair-index";
    private static final String RECORDS = "elysky.admin.records";
    private static final String DIAGNOSTICS = "elysky.admin.diagnostics";

    private final ElySkyPlugin plugin;
    private final CourseService courses;
    private final CourseEditorService editor;
    private final RaceService races;
    private final RecordService records;
    private final PlayerStorage players;
    private final MessageService messages;
    private final DiagnosticsService diagnostics;
    /**
     * Keyed by the sender's lowercased name, holding the course id and expiry of an unconfirmed
     * delete; a sender has at most one pending delete, and a new request for another course
     * replaces it.
     */
    private final Map<String, PendingDelete> pendingDeletes = new HashMap<>();
    /**
     * Kept apart from pendingDeletes, so a sender can have one pending delete and one pending
     * record action at the same time without either cancelling the other.
     */
    private final Map<String, PendingRecordAction> pendingRecordActions = new HashMap<>();

    public ElySkyAdminCommand(ElySkyPlugin plugin, CourseService courses, CourseEditorService editor, RaceService races,
                              RecordService records, PlayerStorage players, MessageService messages, DiagnosticsService diagnostics)
    {
        this.plugin = plugin;
        this.courses = courses;
        this.editor = editor;
        this.races = races;
        this.records = records;
        this.players = players;
        this.messages = messages;
        this.diagnostics = diagnostics;
    }


    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args)
    {
        if (args.length == 0)
        {
            sendUsage(sender);
            return true;
        }

        // Lowercasing with the root locale lets "Create" and "CREATE" match the same case
        // regardless of the server's default locale.
        String sub = args[0].toLowerCase(Locale.ROOT);
        // permissionFor returns null for unknown words, so an unknown subcommand gets the usage
        // text rather than an error, and every word that passes this check has a case in the
        // switch below.
        String permission = permissionFor(sub);
        if (permission == null)
        {
            sendUsage(sender);
            return true;
        }
        // The permission is checked once here, so none of the handlers repeat the check.
        if (!sender.hasPermission(permission))
        {
            messages.send(sender, "general.no-permission");
            return true;
        }

        try
        {
            // Every handler returns true, so this method always returns true.
            return switch (sub)
            {
                case "create" -> create(sender, args);
                case "edit" -> edit(sender, args);
                case "start" -> playerAction(sender, editor::setStartMode);
                case "finish" -> playerAction(sender, editor::setFinishMode);
                case "move" -> move(sender, args);
                case "insert" -> ringAction(sender, args, editor::insertMode);
                case "remove" -> remove(sender, args);
                case "trail" -> trail(sender, args);
                case "done" -> playerAction(sender, editor::done);
                case "rename" -> rename(sender, args);
                case "set" -> setMetadata(sender, args);
                case "list" -> list(sender);
                case "open" -> setOpen(sender, args, true);
                case "close" -> setOpen(sender, args, false);
                case "test" -> test(sender, args);
                case "validate" -> validate(sender, args);
                case "delete" -> delete(sender, args);
                case "reload" -> reload(sender);
                case "repair-index" -> repairIndex(sender);
                case "repair-leaderboard" -> repairLeaderboard(sender, args);
                case "records" -> records(sender, args);
                case "diagnostics" -> diagnostics(sender);
                // Unreachable after the permissionFor check, since all known subcommands have
                // their own case; the switch expression still needs a default branch to compile.
                default -> true;
            };
        }
        catch (RuntimeException exception)
        {
            // Only the exception message is logged, not the stack trace, and returning true keeps
            // Bukkit from printing the command's configured usage line on failure.
            plugin.getLogger().warning("Ely-sky course command failed for " + sender.getName() + ": " + exception.getMessage());
            messages.send(sender, "general.internal-error");
            return true;
        }
    }


    /**
     * Joins every argument after the subcommand, so "create Sky Loop" asks the editor for a course
     * named "Sky Loop".
     */
    private boolean create(CommandSender sender, String[] args)
    {
        Player player = requirePlayer(sender);
        if (player == null) return true;
        if (args.length < 2)
        {
            messages.send(sender, "admin.usage.create");
            return true;
        }

        // A player in a race is taken out of it with a manual-leave reason before an editor
        // session starts, so racing and editing never overlap through this command.
        if (races.isActive(player)) races.leave(player, RaceEndReason.MANUAL_LEAVE);
        editor.create(player, join(args, 1));
        return true;
    }


    /**
     * Same shape as create: needs a player and a name, ends any active race, then hands the joined
     * name to the editor.
     */
    private boolean edit(CommandSender sender, String[] args)
    {
        Player player = requirePlayer(sender);
        if (player == null) return true;
        if (args.length < 2)
        {
            messages.send(sender, "admin.usage.edit");
            return true;
        }

        if (races.isActive(player)) races.leave(player, RaceEndReason.MANUAL_LEAVE);
        editor.edit(player, join(args, 1));
        return true;
    }


    /**
     * "move boost 2" selects boost portal 2; "move 3" goes to ringAction and moves ring 3. "move
     * boost" with no number has only two arguments, so it falls through to ringAction, which
     * rejects "boost" as a ring number with invalid-ring.
     */
    private boolean move(CommandSender sender, String[] args)
    {
        Player player = requirePlayer(sender);
        if (player == null) return true;
        if (args.length >= 3 && args[1].equalsIgnoreCase("boost"))
        {
            Integer number = parsePositive(args[2]);
            if (number == null)
                messages.send(sender, "editor.invalid-boost");
            else
                editor.moveBoostMode(player, number);
            return true;
        }
        return ringAction(sender, args, editor::moveMode);
    }


    /**
     * Mirrors move, except a boost number removes the portal at once through removeBoost, while a
     * ring number goes to editor::removeRing.
     */
    private boolean remove(CommandSender sender, String[] args)
    {
        Player player = requirePlayer(sender);
        if (player == null) return true;
        if (args.length >= 3 && args[1].equalsIgnoreCase("boost"))
        {
            Integer number = parsePositive(args[2]);
            if (number == null)
                messages.send(sender, "editor.invalid-boost");
            else
                editor.removeBoost(player, number);
            return true;
        }
        return ringAction(sender, args, editor::removeRing);
    }


    /**
     * "trail refresh" passes null as the ring and "trail refresh 3" passes 3; a zero, negative or
     * non-numeric third argument stops with invalid-ring before the editor is called.
     */
    private boolean trail(CommandSender sender, String[] args)
    {
        Player player = requirePlayer(sender);
        if (player == null) return true;
        if (args.length >= 2 && args[1].equalsIgnoreCase("refresh"))
        {
            Integer ring = null;
            if (args.length >= 3)
            {
                ring = parsePositive(args[2]);
                if (ring == null)
                {
                    messages.send(sender, "editor.invalid-ring");
                    return true;
                }
            }
            editor.refreshTrail(player, ring);
            return true;
        }
        // Any second argument other than "refresh", or none at all, gets the trail usage message.
        messages.send(sender, "admin.usage.trail");
        return true;
    }


    /**
     * Renames the course in the sender's current editor session; there is no way to rename a
     * course without editing it.
     */
    private boolean rename(CommandSender sender, String[] args)
    {
        Player player = requirePlayer(sender);
        if (player == null) return true;
        if (args.length < 2)
        {
            messages.send(sender, "admin.usage.rename");
            return true;
        }

        ElytraCourse course = editor.course(player).orElse(null);
        if (course == null)
        {
            messages.send(player, "editor.not-editing");
            return true;
        }

        // The old name is read before courses.rename runs, so the success message can show both
        // the old name and the name the course reports afterwards.
        String old = course.name();
        String requested = join(args, 1);
        // When the rename is refused, the reply names the requested name, since the course may
        // still carry its old one.
        if (!courses.rename(course, requested))
        {
            messages.send(player, "editor.rename-failed", Map.of("course", requested));
            return true;
        }

        messages.send(player, "editor.renamed", Map.of("old-course", old, "course", course.name()));
        return true;
    }


    /**
     * The editing session is checked before the argument count, so a player who is not editing
     * sees not-editing even for an incomplete "set" command.
     */
    private boolean setMetadata(CommandSender sender, String[] args)
    {
        Player player = requirePlayer(sender);
        if (player == null) return true;
        ElytraCourse course = editor.course(player).orElse(null);
        if (course == null)
        {
            messages.send(player, "editor.not-editing");
            return true;
        }
        if (args.length < 3)
        {
            messages.send(sender, "admin.usage.set");
            return true;
        }

        String field = args[1].toLowerCase(Locale.ROOT);
        String value = join(args, 2);
        // The field must be one of the five listed names before courses.setMetadata is asked; an
        // unknown field and a value the service rejects both produce the same metadata-invalid
        // reply.
        if (!List.of("description", "icon", "difficulty", "permission", "competition").contains(field)
                || !courses.setMetadata(course, field, value))
        {
            messages.send(player, "editor.metadata-invalid", Map.of("field", field));
            return true;
        }

        messages.send(player, "editor.metadata-set", Map.of("field", field, "value", value));
        return true;
    }


    /**
     * Lists every course, one entry each, with a state and a readiness label.
     */
    private boolean list(CommandSender sender)
    {
        List<ElytraCourse> all = courses.all();
        if (all.isEmpty())
        {
            messages.send(sender, "editor.list-empty");
            return true;
        }

        messages.sendUnprefixed(sender, "editor.list-header", Map.of());
        for (ElytraCourse course : all)
        {
            // Each course is validated again on every listing, so the "Ready" label reflects its
            // current rings and boosts rather than a stored flag.
            CourseService.ValidationResult validation = courses.validate(course);
            // Completeness wins over the active flag: an incomplete course shows "Incomplete" even
            // when active, and only complete courses show "Open" or "Closed".
            String state = !course.complete() ? "Incomplete" : course.active() ? "Open" : "Closed";
            messages.sendUnprefixed(sender, "editor.list-entry", Map.of(
                    "course", course.name(), "state", state, "rings", course.rings().size(),
                    "boosts", course.boostPortals().size(), "revision", course.revision(),
                    "ready", validation.ready() ? "Ready" : "Needs attention"));
        }
        return true;
    }


    private boolean setOpen(CommandSender sender, String[] args, boolean open)
    {
        if (args.length < 2)
        {
            messages.send(sender, open ? "admin.usage.open" : "admin.usage.close");
            return true;
        }

        // The name or key may contain spaces because all remaining arguments are joined.
        ElytraCourse course = courses.findNameOrKey(join(args, 1)).orElse(null);
        if (course == null)
        {
            messages.send(sender, "race.course-missing");
            return true;
        }

        // Only opening is validated; closing is always allowed, so a broken course can still be
        // taken out of play.
        if (open)
        {
            CourseService.ValidationResult result = courses.validate(course);
            if (!result.ready())
            {
                // All validation issues are joined with "; " into one placeholder, so the sender
                // sees every missing item at once.
                messages.send(sender, "editor.cannot-open", Map.of("missing", String.join("; ", result.issues())));
                return true;
            }
        }

        // A false return from setActive is reported as a save failure, and no opened or closed
        // message is sent.
        if (!courses.setActive(course, open))
        {
            messages.send(sender, "general.data-save-failed");
            return true;
        }

        messages.send(sender, open ? "editor.opened" : "editor.closed", Map.of("course", course.name()));
        return true;
    }


    /**
     * Starts a test run on a named course for the sending player, only once validation reports it
     * ready.
     */
    private boolean test(CommandSender sender, String[] args)
    {
        Player player = requirePlayer(sender);
        if (player == null) return true;
        if (args.length < 2)
        {
            messages.send(sender, "admin.usage.test");
            return true;
        }

        ElytraCourse course = courses.findNameOrKey(join(args, 1)).orElse(null);
        if (course == null)
        {
            messages.send(sender, "race.course-missing");
            return true;
        }

        CourseService.ValidationResult validation = courses.validate(course);
        if (!validation.ready())
        {
            messages.send(sender, "editor.validation-failed", Map.of("issues", String.join("; ", validation.issues())));
            return true;
        }

        // The editor's quit handling runs for the player before races.startTest, so the test does
        // not start while the editor still treats them as being in a session.
        editor.handleQuit(player);
        races.startTest(player, course);
        return true;
    }


    /**
     * With a name argument any course can be checked, even from the console; without one, a
     * player's current editor course is used, and a console sender without a name gets the usage
     * text.
     */
    private boolean validate(CommandSender sender, String[] args)
    {
        ElytraCourse course = null;
        if (args.length >= 2)
            course = courses.findNameOrKey(join(args, 1)).orElse(null);
        else if (sender instanceof Player player)
            course = editor.course(player).orElse(null);

        if (course == null)
        {
            messages.send(sender, "admin.usage.validate");
            return true;
        }

        CourseService.ValidationResult result = courses.validate(course);
        messages.sendUnprefixed(sender, "editor.validation-header", Map.of(
                "course", course.name(),
                "revision", course.revision(),
                "rings", course.rings().size(),
                "boosts", course.boostPortals().size(),
                "valid-guidance", result.validGuidanceSegments(),
                "guidance", result.expectedGuidanceSegments(),
                "state", result.ready() ? "Ready" : "Needs attention"));

        // Issues and the ready line are mutually exclusive: the ready line prints only when the
        // issue list is empty.
        if (result.issues().isEmpty())
            messages.sendUnprefixed(sender, "editor.validation-ready", Map.of());
        else for (String issue : result.issues())
            messages.sendUnprefixed(sender, "editor.validation-issue", Map.of("issue", issue));

        // Warnings are printed in both cases, so a ready course can still show warnings.
        for (String warning : result.warnings())
            messages.sendUnprefixed(sender, "editor.validation-warning", Map.of("warning", warning));

        return true;
    }


    /**
     * Deletion needs two identical requests: the first records a pending entry and warns, and the
     * second within ten seconds performs it.
     */
    private boolean delete(CommandSender sender, String[] args)
    {
        if (args.length < 2)
        {
            messages.send(sender, "admin.usage.delete");
            return true;
        }

        ElytraCourse course = courses.findNameOrKey(join(args, 1)).orElse(null);
        if (course == null)
        {
            messages.send(sender, "race.course-missing");
            return true;
        }

        // The key is the sender's lowercased name, so the console and each player have separate
        // pending deletes.
        String key = sender.getName().toLowerCase(Locale.ROOT);
        PendingDelete pending = pendingDeletes.get(key);
        long now = System.currentTimeMillis();
        // Example: a request at t=1000 stores expiry 11000. A repeat for the same course at 9000
        // deletes; a repeat at 12000, or one naming another course, stores a fresh entry expiring
        // 10000 ms later and asks again.
        if (pending == null || !pending.courseId().equals(course.id()) || now > pending.expiresAt())
        {
            pendingDeletes.put(key, new PendingDelete(course.id(), now + 10000L));
            messages.send(sender, "editor.deleted-first", Map.of("course", course.name(), "rings", course.rings().size()));
            return true;
        }

        // The pending entry is removed before deleting, so a failed delete needs a fresh two-step
        // confirmation.
        pendingDeletes.remove(key);
        // Races, editor sessions and record caches for the course are cleared only after
        // courses.delete succeeds; on failure they are left untouched.
        if (courses.delete(course))
        {
            races.stopCourse(course.id());
            editor.stopCourse(course.id());
            records.clearCourseCaches(course.id());
            messages.send(sender, "editor.deleted", Map.of("course", course.name()));
        }
        else messages.send(sender, "general.data-save-failed");
        return true;
    }


    private boolean reload(CommandSender sender)
    {
        // The plugin performs the reload and reports success or failure with a detail text, which
        // is passed on to the sender.
        ElySkyPlugin.ReloadResult result = plugin.reloadRuntime();
        if (result.success())
            messages.send(sender, "admin.reloaded");
        else
            messages.send(sender, "admin.reload-failed", Map.of("detail", result.detail()));
        return true;
    }


    private boolean repairIndex(CommandSender sender)
    {
        try
        {
            // An IOException from rebuilding the index is logged and reported with its message;
            // other exceptions reach the catch in onCommand.
            players.rebuildIndex();
            messages.send(sender, "admin.repair-index-complete");
        }
        catch (IOException exception)
        {
            plugin.getLogger().warning("Could not rebuild ElySky player index: " + exception.getMessage());
            messages.send(sender, "admin.repair-index-failed", Map.of("detail", safeDetail(exception)));
        }
        return true;
    }


    private boolean repairLeaderboard(CommandSender sender, String[] args)
    {
        if (args.length < 2)
        {
            messages.send(sender, "admin.usage.repair-leaderboard");
            return true;
        }

        String target = join(args, 1);
        // "all" is tested before any course lookup, so "repair-leaderboard all" always repairs
        // every course, even if one were named "all".
        if (target.equalsIgnoreCase("all"))
        {
            // Counts only courses whose repair returned true, so the reply shows how many
            // succeeded, not how many were tried.
            int ok = 0;
            for (ElytraCourse course : courses.all())
                if (records.repairLeaderboard(course)) ok++;
            messages.send(sender, "admin.repair-leaderboard-all", Map.of("count", ok));
            return true;
        }

        ElytraCourse course = courses.findNameOrKey(target).orElse(null);
        if (course == null)
        {
            messages.send(sender, "race.course-missing");
            return true;
        }

        if (records.repairLeaderboard(course))
            messages.send(sender, "admin.repair-leaderboard-complete", Map.of("course", course.name()));
        else
            messages.send(sender, "admin.repair-leaderboard-failed", Map.of("course", course.name()));
        return true;
    }


    private boolean diagnostics(CommandSender sender)
    {
        try
        {
            DiagnosticsService.Report report = diagnostics.create();
            messages.send(sender, "admin.diagnostics-created", Map.of("path", report.path().toString()));
            // At most the first nine lines of the report go to the sender, sent raw without
            // message formatting; the report path points to the full output.
            for (String line : report.lines().stream().limit(9).toList()) sender.sendMessage(line);
        }
        catch (IOException exception)
        {
            plugin.getLogger().warning("Could not create Ely-sky diagnostics: " + exception.getMessage());
            messages.send(sender, "admin.diagnostics-failed", Map.of("detail", safeDetail(exception)));
        }
        return true;
    }


    /**
     * Handles "records <action> <course> [player]"; rebuild and reset need three arguments,
     * inspect and remove need four.
     */
    private boolean records(CommandSender sender, String[] args)
    {
        if (args.length < 3)
        {
            messages.send(sender, "admin.usage.records");
            return true;
        }

        String action = args[1].toLowerCase(Locale.ROOT);
        // Only the single word in args[2] is used as the course, unlike other subcommands that
        // join the rest of the line, so tab completion offers course keys here.
        ElytraCourse course = courses.findNameOrKey(args[2]).orElse(null);
        if (course == null)
        {
            messages.send(sender, "race.course-missing");
            return true;
        }

        // Rebuilds through the same repairLeaderboard call as repair-leaderboard, but under the
        // records permission and with its own success message.
        if (action.equals("rebuild"))
        {
            if (records.repairLeaderboard(course))
                messages.send(sender, "admin.records-rebuilt", Map.of("course", course.name()));
            else
                messages.send(sender, "admin.repair-leaderboard-failed", Map.of("course", course.name()));
            return true;
        }

        if (action.equals("reset"))
        {
            // The token includes the revision, so a confirmation given for revision 2 does not
            // carry over if the course moves to revision 3 in between.
            String token = "reset:" + course.id() + ":" + course.revision();
            if (!confirmRecordAction(sender, token))
            {
                messages.send(sender, "admin.records-reset-confirm", Map.of("course", course.name(), "revision", course.revision()));
                return true;
            }
            // A negative count is the service's failure signal; zero is a valid result meaning
            // nothing was removed.
            int removed = records.resetCurrentRevision(course);
            if (removed < 0) messages.send(sender, "general.data-save-failed");
            else messages.send(sender, "admin.records-reset", Map.of("course", course.name(), "revision", course.revision(), "count", removed));
            return true;
        }

        // Any action other than rebuild or reset needs a player argument, so an unknown action
        // with three arguments also gets the usage text.
        if (args.length < 4)
        {
            messages.send(sender, "admin.usage.records");
            return true;
        }
        String playerQuery = args[3];
        // The player is resolved before the action is checked, so an unknown action with four
        // arguments and an unknown player gets player-missing rather than usage.
        UUID playerId = players.resolvePlayer(playerQuery).orElse(null);
        if (playerId == null)
        {
            messages.send(sender, "admin.records-player-missing", Map.of("player", playerQuery));
            return true;
        }

        if (action.equals("inspect"))
        {
            // The lookup uses the raw query text, while the rank below uses the resolved UUID.
            PlayerStorage.PlayerRecordView view = records.inspect(course, playerQuery).orElse(null);
            if (view == null)
            {
                messages.send(sender, "admin.records-entry-missing", Map.of("player", playerQuery, "course", course.name()));
                return true;
            }
            PlayerCourseStats stats = view.stats();
            messages.sendUnprefixed(sender, "admin.records-inspect", Map.of(
                    "player", view.playerName(), "course", course.name(), "revision", course.revision(),
                    "best", TimeUtil.raceTime(stats.bestMillis()), "attempts", stats.attempts(),
                    "finishes", stats.finishes(), "dnfs", stats.dnfs(), "rank", records.rank(course, playerId)));
            return true;
        }

        if (action.equals("remove"))
        {
            // The token names course, revision and player UUID, so confirming removal for one
            // player never removes another.
            String token = "remove:" + course.id() + ":" + course.revision() + ":" + playerId;
            if (!confirmRecordAction(sender, token))
            {
                messages.send(sender, "admin.records-remove-confirm", Map.of("player", playerQuery, "course", course.name()));
                return true;
            }
            if (records.removePlayerRecord(course, playerId))
                messages.send(sender, "admin.records-removed", Map.of("player", playerQuery, "course", course.name()));
            else
                messages.send(sender, "general.data-save-failed");
            return true;
        }

        messages.send(sender, "admin.usage.records");
        return true;
    }


    /**
     * Returns true only when the stored token for this sender equals the new one and has not
     * expired, consuming it. Otherwise it stores the new token with a ten-second expiry and
     * returns false. Example: "reset:<id>:4" at t=0, then the same token at t=8000 confirms; a
     * different token at t=8000 replaces the pending one and asks again.
     */
    private boolean confirmRecordAction(CommandSender sender, String action)
    {
        String key = sender.getName().toLowerCase(Locale.ROOT);
        long now = System.currentTimeMillis();
        PendingRecordAction pending = pendingRecordActions.get(key);
        if (pending != null && pending.action().equals(action) && now <= pending.expiresAt())
        {
            pendingRecordActions.remove(key);
            return true;
        }
        pendingRecordActions.put(key, new PendingRecordAction(action, now + 10_000L));
        return false;
    }


    /**
     * Used for subcommands that take no arguments beyond the subcommand and only need a player,
     * such as start, finish and done.
     */
    private boolean playerAction(CommandSender sender, Consumer<Player> action)
    {
        Player player = requirePlayer(sender);
        if (player != null) action.accept(player);
        return true;
    }

    /**
     * Shared by insert, move and remove for ring numbers: it requires a player and a positive
     * integer in args[1], then calls the given editor method.
     */
    private boolean ringAction(CommandSender sender, String[] args, RingAction action)
    {
        Player player = requirePlayer(sender);
        if (player == null) return true;
        if (args.length < 2)
        {
            messages.send(sender, "admin.ring-required");
            return true;
        }
        Integer ring = parsePositive(args[1]);
        if (ring == null)
        {
            messages.send(sender, "editor.invalid-ring");
            return true;
        }
        action.apply(player, ring);
        return true;
    }


    /**
     * Sends player-only and returns null for the console or other non-player senders; every caller
     * stops when it gets null.
     */
    private Player requirePlayer(CommandSender sender)
    {
        if (sender instanceof Player player) return player;
        messages.send(sender, "general.player-only");
        return null;
    }

    /**
     * Returns null for anything that is not a positive int: "0" and "-3" fail the sign check,
     * while "abc" and "2147483648" (above Integer.MAX_VALUE) throw NumberFormatException.
     */
    private Integer parsePositive(String raw)
    {
        try
        {
            int value = Integer.parseInt(raw);
            return value > 0 ? value : null;
        }
        catch (NumberFormatException exception)
        {
            return null;
        }
    }

    /**
     * Shown for an empty or unknown subcommand. Senders without any admin node get no-permission
     * instead of help.
     */
    private void sendUsage(CommandSender sender)
    {
        if (!hasAnyAdminPermission(sender))
        {
            messages.send(sender, "general.no-permission");
            return;
        }

        // A player in an editor session gets the editor help instead of the general help; if the
        // session has no course, the general help is shown.
        if (sender instanceof Player player && editor.isEditing(player))
        {
            ElytraCourse course = editor.course(player).orElse(null);
            if (course != null)
            {
                messages.sendUnprefixed(sender, "admin.editor-help-header", Map.of(
                        "course", course.name(), "rings", course.rings().size(),
                        "boosts", course.boostPortals().size(), "revision", course.revision()));
                messages.sendUnprefixed(sender, "admin.editor-help-controls", Map.of());
                messages.sendUnprefixed(sender, "admin.editor-help-tools", Map.of());
                return;
            }
        }

        // After the header, each help section is shown only when the sender holds the node it
        // covers, so help lists only usable commands.
        messages.sendUnprefixed(sender, "admin.help-header", Map.of());
        if (sender.hasPermission(AUTHOR)) messages.sendUnprefixed(sender, "admin.help-author", Map.of());
        if (sender.hasPermission(CONTROL)) messages.sendUnprefixed(sender, "admin.help-control", Map.of());
        if (sender.hasPermission(INSPECT)) messages.sendUnprefixed(sender, "admin.help-inspect", Map.of());
        if (sender.hasPermission(DELETE)) messages.sendUnprefixed(sender, "admin.help-delete", Map.of());
        if (sender.hasPermission(RELOAD)) messages.sendUnprefixed(sender, "admin.help-reload", Map.of());
        if (sender.hasPermission(REPAIR)) messages.sendUnprefixed(sender, "admin.help-repair", Map.of());
        if (sender.hasPermission(RECORDS)) messages.sendUnprefixed(sender, "admin.help-records", Map.of());
        if (sender.hasPermission(DIAGNOSTICS)) messages.sendUnprefixed(sender, "admin.help-diagnostics", Map.of());
    }


    /**
     * The single mapping from subcommand to node, used by onCommand, sendUsage's unknown path and
     * both tab-completion levels; a new subcommand must be added here or it is treated as unknown.
     */
    private static String permissionFor(String sub)
    {
        return switch (sub)
        {
            case "create", "edit", "start", "finish", "move", "insert", "remove", "trail", "done", "rename", "set" -> AUTHOR;
            case "open", "close" -> CONTROL;
            case "list", "test", "validate" -> INSPECT;
            case "delete" -> DELETE;
            case "reload" -> RELOAD;
            case "repair-index", "repair-leaderboard" -> REPAIR;
            case "records" -> RECORDS;
            case "diagnostics" -> DIAGNOSTICS;
            default -> null;
        };
    }

    /**
     * True if the sender holds at least one of the eight admin nodes; the checks stop at the first
     * match.
     */
    private static boolean hasAnyAdminPermission(CommandSender sender)
    {
        return sender.hasPermission(AUTHOR) || sender.hasPermission(CONTROL) || sender.hasPermission(INSPECT)
                || sender.hasPermission(DELETE) || sender.hasPermission(RELOAD) || sender.hasPermission(REPAIR)
                || sender.hasPermission(RECORDS) || sender.hasPermission(DIAGNOSTICS);
    }

    /**
     * Joins args from index start to the end with single spaces; trim strips whitespace left at
     * the ends when some joined arguments are empty strings.
     */
    private static String join(String[] args, int start)
    {
        return String.join(" ", Arrays.copyOfRange(args, start, args.length)).trim();
    }

    /**
     * Falls back to the exception's simple class name when its message is null, so the detail
     * placeholder is never null.
     */
    private static String safeDetail(Exception exception)
    {
        return exception.getMessage() == null ? exception.getClass().getSimpleName() : exception.getMessage();
    }


    /**
     * The first argument offers only subcommands the sender is permitted to use; later arguments
     * return nothing unless the sender holds that subcommand's node.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args)
    {
        if (args.length == 1)
        {
            List<String> options = new ArrayList<>();
            // This list must match the subcommands in permissionFor; a name missing here is never
            // offered, even though it still runs.
            for (String sub : List.of("create", "edit", "start", "finish", "move", "insert", "remove", "trail", "done",
                    "rename", "set", "list", "open", "close", "test", "validate", "delete", "reload", "repair-index",
                    "repair-leaderboard", "records", "diagnostics"))
            {
                String permission = permissionFor(sub);
                if (permission != null && sender.hasPermission(permission)) options.add(sub);
            }
            return filter(options, args[0]);
        }

        String sub = args[0].toLowerCase(Locale.ROOT);
        String permission = permissionFor(sub);
        if (permission == null || !sender.hasPermission(permission)) return List.of();

        if (args.length == 2 && sub.equals("trail")) return filter(List.of("refresh"), args[1]);
        if (args.length == 2 && sub.equals("set")) return filter(List.of("description", "icon", "difficulty", "permission", "competition"), args[1]);
        if (args.length == 3 && sub.equals("set") && args[1].equalsIgnoreCase("difficulty"))
            return filter(Arrays.stream(CourseDifficulty.values()).map(v -> v.name().toLowerCase(Locale.ROOT)).toList(), args[2]);
        if (args.length == 3 && sub.equals("set") && args[1].equalsIgnoreCase("icon"))
            return filter(List.of("ELYTRA", "FIREWORK_ROCKET", "FEATHER", "PHANTOM_MEMBRANE"), args[2]);
        if (args.length == 3 && sub.equals("set") && args[1].equalsIgnoreCase("competition"))
            return filter(List.of("inherit", "casual", "competitive"), args[2]);
        // Checked before the generic course-name branch, so records completes course keys at
        // position three rather than names at position two.
        if (sub.equals("records"))
        {
            if (args.length == 2) return filter(List.of("inspect", "remove", "reset", "rebuild"), args[1]);
            if (args.length == 3) return filter(courses.all().stream().map(ElytraCourse::key).toList(), args[2]);
        }
        // These subcommands take a course name as their second argument and get every course's
        // name as a suggestion.
        if (args.length == 2 && List.of("edit", "open", "close", "test", "validate", "delete").contains(sub))
            return filter(courses.all().stream().map(ElytraCourse::name).toList(), args[1]);
        if (args.length == 2 && sub.equals("repair-leaderboard"))
        {
            List<String> values = new ArrayList<>();
            values.add("all");
            values.addAll(courses.all().stream().map(ElytraCourse::name).toList());
            return filter(values, args[1]);
        }
        // Offers "boost" plus ring numbers 1 to n for the player's editor course; the console, or
        // a player with no course, gets only "boost".
        if (args.length == 2 && List.of("move", "remove").contains(sub))
        {
            List<String> values = new ArrayList<>();
            values.add("boost");
            if (sender instanceof Player player)
            {
                int count = editor.course(player).map(c -> c.rings().size()).orElse(0);
                for (int i = 1; i <= count; i++) values.add(Integer.toString(i));
            }
            return filter(values, args[1]);
        }
        // Boost portal numbers are offered only to a player whose editor course has portals;
        // otherwise the list is empty.
        if (args.length == 3 && List.of("move", "remove").contains(sub) && args[1].equalsIgnoreCase("boost") && sender instanceof Player player)
        {
            int count = editor.course(player).map(c -> c.boostPortals().size()).orElse(0);
            List<String> values = new ArrayList<>();
            for (int i = 1; i <= count; i++) values.add(Integer.toString(i));
            return filter(values, args[2]);
        }
        // Offers one position past the last ring, so with 4 rings the choices are 1 to 5, letting
        // a ring be added at the end.
        if (args.length == 2 && sub.equals("insert") && sender instanceof Player player)
        {
            int count = editor.course(player).map(c -> c.rings().size()).orElse(0);
            List<String> values = new ArrayList<>();
            for (int i = 1; i <= count + 1; i++) values.add(Integer.toString(i));
            return filter(values, args[1]);
        }

        return List.of();
    }

    /**
     * Case-insensitive prefix match, so "Fi" matches both "finish" and "FIREWORK_ROCKET", and an
     * empty partial keeps every value.
     */
    private static List<String> filter(List<String> values, String partial)
    {
        String lower = partial.toLowerCase(Locale.ROOT);
        return values.stream().filter(value -> value.toLowerCase(Locale.ROOT).startsWith(lower)).toList();
    }

    /**
     * Takes the ring number as a primitive int, so editor methods such as insertMode, moveMode and
     * removeRing can be passed as method references.
     */
    @FunctionalInterface
    private interface RingAction {
        void apply(Player player, int ring);
    }

    /**
     * Expiry is absolute epoch milliseconds from System.currentTimeMillis, compared with the time
     * of the next delete request.
     */
    private record PendingDelete(UUID courseId, long expiresAt)
    {
    }

    /**
     * Holds the full action token built in records, so a confirmation only matches the same
     * action, course, revision and player.
     */
    private record PendingRecordAction(String action, long expiresAt)
    {
    }
}
