/*
 * Runs one elytra race per player. It validates a start request, freezes the player and teleports
 * them to the course start, counts down, and then on each tick tests the segment from the last
 * position to the current one against the target ring. Along the way it records splits and flight
 * samples, applies boost portals, and finishes or ends the run. Per-player state lives in the
 * sessions map. Exits usually go through finalizeUnfinishedAttempt, fireEnd and cleanup in that
 * order. Delayed scheduler callbacks re-check same() because by the time they run, the session
 * they captured may have been replaced or removed.
 */
package com.quanetra.elysky.service;

import com.quanetra.elysky.api.event.RaceEndEvent;
import com.quanetra.elysky.api.event.RaceFinishEvent;
import com.quanetra.elysky.api.event.RacePrepareEvent;
import com.quanetra.elysky.api.event.RaceStartEvent;
import com.quanetra.elysky.api.event.RecordSubmitEvent;
import com.quanetra.elysky.api.event.RingPassEvent;
import com.quanetra.elysky.api.event.ServerRecordEvent;
import com.quanetra.elysky.config.ElytraConfigService;
import com.quanetra.elysky.model.BoostPortal;
import com.quanetra.elysky.model.CourseRing;
import com.quanetra.elysky.model.ElytraCourse;
import com.quanetra.elysky.model.FlightRecord;
import com.quanetra.elysky.model.FlightSample;
import com.quanetra.elysky.model.PlayerCourseStats;
import com.quanetra.elysky.model.PlayerElytraData;
import com.quanetra.elysky.model.RaceEndReason;
import com.quanetra.elysky.model.RaceGhost;
import com.quanetra.elysky.model.RacePhase;
import com.quanetra.elysky.model.RaceSession;
import com.quanetra.elysky.model.RingStyle;
import com.quanetra.elysky.model.RocketPolicy;
import com.quanetra.elysky.storage.PlayerStorage;
import com.quanetra.elysky.util.MessageService;
import com.quanetra.elysky.util.RingMath;
import com.quanetra.elysky.util.TimeUtil;
import com.quanetra.elysky.util.Vec3d;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;

/**
 * All state sits in plain HashMaps and a counter with no synchronization. It is touched from
 * tick() and from Bukkit runTaskLater callbacks, which run on the main server thread.
 */
public final class RaceService {

    private final JavaPlugin plugin;
    private final ElytraConfigService config;
    private final CourseService courses;
    private final RingStyleService ringStyles;
    private final RingRenderService render;
    private final GhostService ghosts;
    private final RecordService records;
    private final PlayerStorage players;
    private final MessageService messages;
    private final EquipmentService equipment;

    private final RewardService rewards;

    private final CompetitionService competition;

    /**
     * Holds at most one live session per player. Callbacks and cleanup compare entries by identity
     * (==) so that a stale session object never acts on, or removes, a newer one.
     */
    private final Map<UUID, RaceSession> sessions = new HashMap<>();

    /**
     * An entry exists only while prepare() is inside player.teleport. This lets the teleport
     * listener, through isExpectedTeleport, tell the plugin's own start teleport apart from an
     * outside one.
     */
    private final Map<UUID, ExpectedTeleport> expectedTeleports = new HashMap<>();

    /**
     * Incremented once per tick(). It is only used to throttle trail rendering to every
     * trailRenderEveryTicks ticks.
     */
    private long tickCounter;

    public RaceService(
            JavaPlugin plugin,
            ElytraConfigService config,
            CourseService courses,
            RingStyleService ringStyles,
            RingRenderService render,
            GhostService ghosts,
            RecordService records,
            PlayerStorage players,
            MessageService messages,
            EquipmentService equipment,
            RewardService rewards,
            CompetitionService competition
    ) {
        this.plugin = plugin;
        this.config = config;
        this.courses = courses;
        this.ringStyles = ringStyles;
        this.render = render;
        this.ghosts = ghosts;
        this.records = records;
        this.players = players;
        this.messages = messages;
        this.equipment = equipment;
        this.rewards = rewards;
        this.competition = competition;
    }

    public boolean isActive(Player player) {
        return sessions.containsKey(player.getUniqueId());
    }

    /**
     * Returns false when there is no session or the session is a test run, so test runs can never
     * be invalidated from outside. A null or blank reason is replaced with a default text.
     * finish() later consults recordEligible() before saving anything.
     */
    public boolean invalidate(UUID playerId, String reason) {
        RaceSession session = sessions.get(playerId);
        if (session == null || session.testMode()) {
            return false;
        }
        session.invalidate(reason == null || reason.isBlank() ? "External validation" : reason);
        return true;
    }

    public Optional<RaceSession> session(Player player) {
        return Optional.ofNullable(sessions.get(player.getUniqueId()));
    }

    public Optional<ElytraCourse> activeCourse(Player player) {
        return session(player).map(RaceSession::course);
    }

    /**
     * Returns -1 both when there is no session and when the clock has not started; the clock
     * starts only once the first ring is crossed. Otherwise it converts nanoseconds to whole
     * milliseconds, clamped at 0; for example, a start 1_500_000_000 ns ago gives 1500.
     */
    public long elapsedMillis(Player player) {
        RaceSession session = sessions.get(player.getUniqueId());
        if (session == null || session.raceStartNanos() < 0L) {
            return -1L;
        }
        return Math.max(0L, (System.nanoTime() - session.raceStartNanos()) / 1_000_000L);
    }

    public boolean isFrozen(Player player) {
        RaceSession session = sessions.get(player.getUniqueId());
        return session != null && session.frozen();
    }

    public boolean isPreparing(Player player) {
        RaceSession session = sessions.get(player.getUniqueId());
        return session != null && session.phase() == RacePhase.PREPARING;
    }

    public boolean preventFallDamage() {
        return config.current().preventFallDamage();
    }

    public boolean preventCollisionDamage() {
        return config.current().preventCollisionDamage();
    }

    /**
     * A true result means the rocket use should be blocked. With a policy other than ALLOW or
     * DISABLE, each allowed use is counted. With a limit of 3, the first three uses pass and raise
     * the count to 3, and the fourth is refused because 3 >= 3. Refused uses are not counted, and
     * counting happens in every phase while a session exists.
     */
    public boolean handleRocketUse(Player player) {
        RaceSession session = sessions.get(player.getUniqueId());
        if (session == null) return false;
        RocketPolicy policy = config.current().rocketPolicy();
        if (policy == RocketPolicy.ALLOW) return false;
        if (policy == RocketPolicy.DISABLE) {
            messages.send(player, "race.rockets-disabled");
            return true;
        }
        if (session.rocketsUsed() >= config.current().rocketLimit()) {
            messages.send(player, "race.rocket-limit", Map.of("limit", config.current().rocketLimit()));
            return true;
        }
        session.incrementRocketsUsed();
        return false;
    }

    /**
     * Returns true only when a session exists and a pending entry matches it. The entry must carry
     * the session's token and the same world, and the destination must lie within 1e-4 blocks of
     * the stored point.
     */
    public boolean isExpectedTeleport(Player player, Location destination) {
        if (destination == null) return false;
        UUID playerId = player.getUniqueId();
        RaceSession session = sessions.get(playerId);
        ExpectedTeleport expected = expectedTeleports.get(playerId);
        return session != null && expected != null && expected.matches(session, destination);
    }

    /**
     * Outside teleports are ignored while PREPARING, since that phase performs its own teleport to
     * the start. In any other phase the race ends as MANUAL_LEAVE, which leave() counts as a DNF.
     */
    public void handleUnexpectedTeleport(Player player) {
        RaceSession session = sessions.get(player.getUniqueId());
        if (session == null) {
            return;
        }
        if (session.phase() == RacePhase.PREPARING) {
            return;
        }
        leave(player, RaceEndReason.MANUAL_LEAVE);
    }

    /**
     * Ignored while PREPARING, because the start teleport may legitimately cross worlds.
     * Afterwards, being in any world other than the course world ends the race as LEFT_WORLD.
     */
    public void handleWorldChange(Player player) {
        RaceSession session = sessions.get(player.getUniqueId());
        if (session == null) {
            return;
        }
        if (session.phase() == RacePhase.PREPARING) {
            return;
        }
        if (!player.getWorld().getUID().equals(session.course().worldId())) {
            leave(player, RaceEndReason.LEFT_WORLD);
        }
    }

    /**
     * Iterates over a snapshot of the keys because leave() removes entries while the loop runs.
     * Offline players are dropped from the map directly, with no stats update and no end event.
     */
    public void stopCourse(UUID courseId) {
        for (UUID playerId : sessions.keySet().toArray(UUID[]::new)) {
            RaceSession session = sessions.get(playerId);
            if (session == null || !session.course().id().equals(courseId)) {
                continue;
            }
            Player player = Bukkit.getPlayer(playerId);
            if (player != null) {
                leave(player, RaceEndReason.MANUAL_LEAVE);
            } else {
                sessions.remove(playerId);
            }
        }
    }

    /**
     * Refuses a second concurrent race instead of replacing it. Checks run in order: course
     * complete and active, access, player data loaded, world loaded. prepare() then receives a
     * copy() of the course, not the source instance.
     */
    public void startCourse(Player player, ElytraCourse source) {
        if (isActive(player)) {
            messages.send(player, "race.already-active");
            return;
        }
        if (!source.complete() || !source.active()) {
            messages.send(player, "race.course-incomplete");
            return;
        }
        if (!courses.canAccess(player, source)) {
            messages.send(player, "race.course-no-access");
            return;
        }
        if (!players.ensureLoaded(player)) {
            messages.send(player, "general.data-unavailable");
            return;
        }
        World world = Bukkit.getWorld(source.worldId());
        if (world == null) {
            messages.send(player, "race.course-incomplete");
            return;
        }
        prepare(player, source.copy(), false, false);
    }

    /**
     * Unlike startCourse, an existing race is ended rather than refused, and the active flag and
     * access checks are skipped. The new session is created with testMode true, so no stats or
     * records are written for it.
     */
    public void startTest(Player player, ElytraCourse source) {
        if (isActive(player)) {
            leave(player, RaceEndReason.MANUAL_LEAVE);
        }
        if (!source.complete() || Bukkit.getWorld(source.worldId()) == null) {
            messages.send(player, "race.course-incomplete");
            return;
        }
        if (!players.ensureLoaded(player)) {
            messages.send(player, "general.data-unavailable");
            return;
        }
        prepare(player, source.copy(), false, true);
    }

    /**
     * The course copy is taken before cleanup. The attempt is finalized with dnf false, so the
     * elapsed time is added but no DNF is counted. targetLabel(old) still works after cleanup
     * because the old session keeps its targetIndex. Passing restart=true suppresses the preparing
     * message, and the test-mode flag carries over to the new session.
     */
    public void quickRestart(Player player, RaceEndReason reason) {
        RaceSession old = sessions.get(player.getUniqueId());
        if (old == null) {
            return;
        }
        ElytraCourse course = old.course().copy();
        finalizeUnfinishedAttempt(player, old, false);
        fireEnd(player, old, reason);
        cleanup(player, old);
        messages.send(player, reason == RaceEndReason.MISSED_RING_RESTART ? "race.missed-restart" : "race.restarted", Map.of("course", course.name(), "ring", targetLabel(old)));
        prepare(player, course, true, old.testMode());
    }

    /**
     * Reasons listed in the switch count as DNF; any other reason, such as MISSED_RING_RESTART,
     * RELOAD or PLUGIN_DISABLE, only adds race time. DISCONNECTED and PLUGIN_DISABLE send no
     * message because the player may no longer be able to receive one.
     */
    public void leave(Player player, RaceEndReason reason) {
        RaceSession session = sessions.get(player.getUniqueId());
        if (session == null) {
            return;
        }
        boolean dnf = switch (reason) {
            case ABANDONED, LEFT_WORLD, MANUAL_LEAVE, DISCONNECTED -> true;
            default -> false;
        };
        finalizeUnfinishedAttempt(player, session, dnf);
        fireEnd(player, session, reason);
        cleanup(player, session);
        switch (reason) {
            case ABANDONED -> messages.send(player, "race.abandoned");
            case LEFT_WORLD -> messages.send(player, "race.world-left");
            case MANUAL_LEAVE -> messages.send(player, "race.left");
            case DISCONNECTED -> {
            }
            case PLUGIN_DISABLE -> {
            }
            default -> messages.send(player, "race.left");
        }
    }

    /**
     * Called once per server tick. Each session is advanced through its phase-dependent checks,
     * and ring detection runs only in APPROACHING_FIRST_RING, RACING and MISSED_RING.
     */
    public void tick() {
        tickCounter++;
        long now = System.nanoTime();
        // Loops over a snapshot of the keys because leave, quickRestart and cleanup all remove or
        // replace map entries during the loop.
        for (UUID playerId : sessions.keySet().toArray(UUID[]::new)) {
            RaceSession session = sessions.get(playerId);
            Player player = Bukkit.getPlayer(playerId);
            if (session == null) {
                continue;
            }
            // Players who went offline are dropped silently here, with no stats finalization and
            // no end event.
            if (player == null || !player.isOnline()) {
                sessions.remove(playerId);
                expectedTeleports.remove(playerId);
                continue;
            }
            // While PREPARING, a frozen player is held still, and the previous position and time
            // are kept current. This stops the first racing tick from seeing a jump from the
            // pre-teleport location and registering a false crossing.
            if (session.phase() == RacePhase.PREPARING) {
                if (session.frozen()) {
                    player.setVelocity(new Vector(0, 0, 0));
                    player.setFallDistance(0F);
                }
                session.previousPosition(position(player));
                session.previousTickNanos(now);
                continue;
            }
            // The world check comes after the PREPARING branch, because the player may only reach
            // the course world through the start teleport.
            if (!player.getWorld().getUID().equals(session.course().worldId())) {
                leave(player, RaceEndReason.LEFT_WORLD);
                continue;
            }
            if (session.frozen()) {
                player.setVelocity(new Vector(0, 0, 0));
                player.setFallDistance(0F);
                session.previousPosition(position(player));
                session.previousTickNanos(now);
                continue;
            }
            // No crossings are tested during COUNTDOWN or FINISHED. The stale previous position
            // does not matter, because go() resets it before racing begins.
            if (session.phase() == RacePhase.COUNTDOWN || session.phase() == RacePhase.FINISHED) {
                continue;
            }

            Vec3d current = position(player);
            Vec3d previous = session.previousPosition();
            if (previous == null) {
                previous = current;
            }
            // A zero timestamp means no earlier tick was recorded. Falling back to now makes the
            // interpolated crossing time equal to now.
            long previousNanos = session.previousTickNanos() == 0L ? now : session.previousTickNanos();

            // Boosts are checked before the ring. Both tests use the same previous-to-current
            // segment, so a velocity change made by a boost only affects the next tick.
            handleBoostPortals(player, session, previous, current);
            CourseRing target = targetRing(session.course(), session.targetIndex());
            if (target == null) {
                cleanup(player, session);
                continue;
            }
            RingStyle style = ringStyles.style(target.size());
            // The crossing is computed against the target ring using the aperture radius of the
            // ring style chosen for the ring's size.
            RingMath.Crossing crossing = RingMath.crossing(previous, current, target, style.apertureRadius());
            // Interpolation example: previous tick at 0 ns, now at 50_000_000 ns, and fraction 0.4
            // give a crossing time of 20_000_000 ns, so the timing is finer than the tick length.
            if (crossing.crossedPlaneForward()) {
                // Interpolate the crossing moment between the previous and current tick.
                long crossingNanos = previousNanos + (long) ((now - previousNanos) * crossing.fraction());
                boolean requireGliding = config.current().requireGlidingAtRings();
                // A forward plane crossing counts as valid only inside the aperture, and only
                // while gliding when requireGlidingAtRings is set. A valid crossing in MISSED_RING
                // recovers the run, because handleCheckpoint sets the phase to RACING.
                boolean valid = crossing.insideAperture() && (!requireGliding || player.isGliding());
                if (valid) {
                    handleCheckpoint(player, session, target, crossing, crossingNanos);
                    // handleCheckpoint can remove the session, either on finishing or on a failed
                    // attempt save, so the rest of this tick must not touch it.
                    if (!sessions.containsKey(playerId)) {
                        continue;
                    }
                } else {
                    // Each invalid forward crossing restarts the recovery window. With 3.0
                    // recovery seconds, the deadline becomes now + 3_000_000_000 ns.
                    session.phase(RacePhase.MISSED_RING);
                    session.missDeadlineNanos(now + (long) (missRecoverySeconds() * 1_000_000_000D));
                }
            }

            // If the player does not pass the ring validly before the deadline, the race restarts
            // from the beginning.
            if (session.phase() == RacePhase.MISSED_RING && now >= session.missDeadlineNanos()) {
                quickRestart(player, RaceEndReason.MISSED_RING_RESTART);
                continue;
            }

            // lastCheckpointNanos is set by go() and by every ring, so the abandon timer also runs
            // before the first ring. With 60 seconds configured, 60_000_000_000 ns without
            // progress ends the race.
            if (session.lastCheckpointNanos() > 0L && now - session.lastCheckpointNanos() >= (long) (abandonSeconds() * 1_000_000_000D)) {
                leave(player, RaceEndReason.ABANDONED);
                continue;
            }

            // Samples and ghost playback only run once the clock has started. With
            // recordEveryTicks of 2, a sample is taken on every second racing tick, counted from
            // the first ring.
            if (session.raceStartNanos() >= 0L) {
                long elapsed = Math.max(0L, (now - session.raceStartNanos()) / 1_000_000L);
                int every = config.current().recordEveryTicks();
                if (session.incrementRecordTickCounter() % every == 0) {
                    addSample(session, player, elapsed, current);
                }
                ghosts.tick(player, elapsed);
            }

            PlayerElytraData data = players.get(player);

            int trailEvery = config.current().trailRenderEveryTicks();
            if (data.guidanceTrail() && tickCounter % trailEvery == 0L) {
                // While recovering from a missed ring, the trail points back to the missed target
                // instead of along the course.
                if (session.phase() == RacePhase.MISSED_RING) {
                    render.renderRecoveryTrail(player, target);
                } else {
                    render.renderRaceTrails(player, session.course(), session.targetIndex());
                }
            }
            sendHud(player, session, now);

            // Previous position and time are only advanced on ticks that reach this point. Early
            // exits above handle their own state.
            session.previousPosition(current);
            session.previousTickNanos(now);
        }
    }

    /**
     * Offline players' sessions are discarded without finalization. Online players get time added
     * without a DNF, a RELOAD end event, cleanup and a notice. All ghosts are cleared afterwards.
     */
    public void cancelForReload() {
        for (UUID uuid : sessions.keySet().toArray(UUID[]::new)) {
            Player player = Bukkit.getPlayer(uuid);
            RaceSession session = sessions.get(uuid);
            if (player != null && session != null) {
                finalizeUnfinishedAttempt(player, session, false);
                fireEnd(player, session, RaceEndReason.RELOAD);
                cleanup(player, session);
                messages.send(player, "race.reload-ended");
            }
        }
        sessions.clear();
        expectedTeleports.clear();
        ghosts.clearAll();
    }

    /**
     * Same as cancelForReload, but it reports PLUGIN_DISABLE and sends no messages.
     */
    public void shutdown() {
        for (UUID uuid : sessions.keySet().toArray(UUID[]::new)) {
            Player player = Bukkit.getPlayer(uuid);
            RaceSession session = sessions.get(uuid);
            if (player != null && session != null) {
                finalizeUnfinishedAttempt(player, session, false);
                fireEnd(player, session, RaceEndReason.PLUGIN_DISABLE);
                cleanup(player, session);
            }
        }
        sessions.clear();
        expectedTeleports.clear();
        ghosts.clearAll();
    }

    /**
     * Uses two delays of teleportFreezeTicks each: one before the teleport, and one after it
     * before unfreezing and starting the countdown. With 10 ticks each, the countdown starts about
     * 20 ticks (1 second) after the call. The session is put in the map before RacePrepareEvent
     * fires, so listeners already see the player as active.
     */
    private void prepare(Player player, ElytraCourse course, boolean restart, boolean testMode) {
        equipment.prepare(player);
        PlayerElytraData data = players.get(player);
        RecordService.ResolvedGhosts resolved = records.resolveGhosts(player, course, data);
        RaceSession session = new RaceSession(course, resolved.primary(), resolved.secondary(), testMode);
        session.phase(RacePhase.PREPARING);
        session.frozen(true);
        sessions.put(player.getUniqueId(), session);
        Bukkit.getPluginManager().callEvent(new RacePrepareEvent(player, course.id(), course.key(), course.name(), course.revision(), testMode));
        if (!restart) {
            messages.send(player, testMode ? "race.test-preparing" : "race.preparing", Map.of("course", course.name()));
        }

        player.setVelocity(new Vector(0, 0, 0));
        player.setFallDistance(0F);
        if (player.isGliding()) {
            player.setGliding(false);
        }
        session.previousPosition(position(player));
        session.previousTickNanos(System.nanoTime());

        int freezeTicks = config.current().teleportFreezeTicks();
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // The player may have left, restarted or disconnected during the delay. In that case
            // this callback belongs to a dead session and must do nothing.
            if (!same(player, session)) {
                return;
            }
            World world = Bukkit.getWorld(course.worldId());
            if (world == null || course.start() == null) {
                leave(player, RaceEndReason.MANUAL_LEAVE);
                return;
            }
            var destination = course.start().toLocation(world);
            player.setVelocity(new Vector(0, 0, 0));
            player.setFallDistance(0F);
            if (player.isGliding()) {
                player.setGliding(false);
            }
            // Mark this teleport as our own so the teleport listener does not end the race.
            ExpectedTeleport expected = new ExpectedTeleport(session.token(), world.getUID(), destination.getX(), destination.getY(), destination.getZ());
            // The entry is registered only for the duration of the teleport call. remove(key,
            // value) in the finally block deletes only this exact entry, even if the teleport
            // throws.
            expectedTeleports.put(player.getUniqueId(), expected);
            boolean teleported;
            try {
                teleported = player.teleport(destination);
            } finally {
                expectedTeleports.remove(player.getUniqueId(), expected);
            }
            // Re-checked because the teleport runs event listeners, and those can end or replace
            // the session before execution returns here.
            if (!same(player, session)) {
                return;
            }
            if (!teleported) {
                leave(player, RaceEndReason.MANUAL_LEAVE);
                return;
            }
            player.setVelocity(new Vector(0, 0, 0));
            player.setFallDistance(0F);
            session.previousPosition(position(player));
            session.previousTickNanos(System.nanoTime());
            // Rings are drawn starting from index 0, which is the first target.
            render.refreshRaceRings(player, course, 0);
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (!same(player, session)) return;
                session.frozen(false);
                beginCountdown(player, session, config.current().countdownSeconds());
            }, freezeTicks);
        }, freezeTicks);
    }

    /**
     * Shows one title per second by rescheduling itself every 20 ticks. With seconds = 3, titles
     * 3, 2 and 1 appear at ticks 0, 20 and 40, and go() runs at tick 60. Each step re-checks
     * same() so that an ended session stops the chain.
     */
    private void beginCountdown(Player player, RaceSession session, int seconds) {
        if (!same(player, session)) {
            return;
        }
        session.phase(RacePhase.COUNTDOWN);
        if (seconds <= 0) {
            go(player, session);
            return;
        }
        showTitle(player, "titles.countdown.title", "titles.countdown.subtitle", Map.of("seconds", seconds));
        Bukkit.getScheduler().runTaskLater(plugin, () -> beginCountdown(player, session, seconds - 1), 20L);
    }

    /**
     * Does not start the clock; raceStartNanos stays negative until the first ring is crossed.
     * Setting lastCheckpointNanos starts the abandon timer, and resetting the previous position
     * discards any movement made during the countdown.
     */
    private void go(Player player, RaceSession session) {
        if (!same(player, session)) {
            return;
        }
        long now = System.nanoTime();
        session.phase(RacePhase.APPROACHING_FIRST_RING);
        session.goNanos(now);
        session.lastCheckpointNanos(now);
        session.previousPosition(position(player));
        session.previousTickNanos(now);
        showTitle(player, "titles.go.title", "titles.go.subtitle", Map.of());
    }

    /**
     * Crossing ring 0 starts the clock at the interpolated crossing time and stores split 0.
     * Outside test mode it also records an attempt in the player's stats; if that save fails, the
     * session is cleaned up with no end event. Samples restart with the crossing point at 0 ms.
     */
    private void handleCheckpoint(Player player, RaceSession session, CourseRing target, RingMath.Crossing crossing, long crossingNanos) {
        int index = session.targetIndex();
        int regularCount = session.course().rings().size();
        if (index == 0 && session.raceStartNanos() < 0L) {
            session.raceStartNanos(crossingNanos);
            session.attemptStarted(true);
            session.splits().add(0L);
            if (!session.testMode() && !players.update(player, data -> data.stats(session.course().id(), session.course().revision()).recordAttempt())) {
                messages.send(player, "race.result-not-saved");
                cleanup(player, session);
                return;
            }
            session.samples().clear();
            session.samples().add(new FlightSample(0L, crossing.point().x(), crossing.point().y(), crossing.point().z(), player.getLocation().getYaw(), player.getLocation().getPitch()));
            session.resetRecordTickCounter();
            ghosts.start(player, session.primaryGhost(), session.secondaryGhost());
            Bukkit.getPluginManager().callEvent(new RaceStartEvent(player, session.course().id(), session.course().key(), session.course().revision(), session.testMode()));
            Bukkit.getPluginManager().callEvent(new RingPassEvent(player, session.course().id(), session.course().key(), session.course().revision(), 1, 0L));
        }

        // An index equal to the ring count means the target was the finish gate, which targetRing
        // returns for that index.
        if (index == regularCount) {
            finish(player, session, crossing, crossingNanos);
            return;
        }

        // Later rings get a split in whole milliseconds; a crossing 12_345_678_901 ns after the
        // start gives 12345. Because split 0 was stored at ring 0, the list position matches the
        // ring index. Events report ring numbers starting at 1.
        if (session.raceStartNanos() >= 0L && index > 0) {
            long split = Math.max(0L, (crossingNanos - session.raceStartNanos()) / 1_000_000L);
            session.splits().add(split);
            updateSplitStatus(session, index, split, crossingNanos);
            Bukkit.getPluginManager().callEvent(new RingPassEvent(player, session.course().id(), session.course().key(), session.course().revision(), index + 1, split));
        }
        session.targetIndex(index + 1);
        session.phase(RacePhase.RACING);
        session.lastCheckpointNanos(crossingNanos);
        render.refreshRaceRings(player, session.course(), session.targetIndex());
    }

    /**
     * Total time is measured to the interpolated finish crossing, and a final sample is added at
     * the crossing point. Test runs skip RecordSubmitEvent and the record store entirely. A
     * cancelled submit invalidates the run. Ineligible runs finish without saving. In every
     * branch, the end event and cleanup happen before titles and messages.
     */
    private void finish(Player player, RaceSession session, RingMath.Crossing crossing, long crossingNanos) {
        long totalMillis = Math.max(0L, (crossingNanos - session.raceStartNanos()) / 1_000_000L);
        session.samples().add(new FlightSample(totalMillis, crossing.point().x(), crossing.point().y(), crossing.point().z(), player.getLocation().getYaw(), player.getLocation().getPitch()));

        FlightRecord record = new FlightRecord(totalMillis, List.copyOf(session.samples()));
        if (session.testMode()) {
            session.phase(RacePhase.FINISHED);
            Bukkit.getPluginManager().callEvent(new RaceFinishEvent(player, session.course().id(), session.course().key(), session.course().revision(), totalMillis, true, false, false));
            fireEnd(player, session, RaceEndReason.FINISHED);
            cleanup(player, session);
            showTitle(player, "titles.test-finish.title", "titles.test-finish.subtitle", Map.of("time", TimeUtil.raceTime(totalMillis)));
            messages.send(player, "race.test-finished", Map.of("course", session.course().name(), "time", TimeUtil.raceTime(totalMillis)));
            return;
        }

        RecordSubmitEvent submit = new RecordSubmitEvent(player, session.course().id(), session.course().key(), session.course().revision(), totalMillis);
        Bukkit.getPluginManager().callEvent(submit);
        if (submit.isCancelled()) {
            session.invalidate("Record submission cancelled by an integration");
        }

        if (!session.recordEligible()) {
            session.phase(RacePhase.FINISHED);
            Bukkit.getPluginManager().callEvent(new RaceFinishEvent(player, session.course().id(), session.course().key(), session.course().revision(), totalMillis, false, false, false));
            fireEnd(player, session, RaceEndReason.FINISHED);
            cleanup(player, session);
            showTitle(player, "titles.finish.title", "titles.finish.subtitle", Map.of("time", TimeUtil.raceTime(totalMillis)));
            messages.send(player, "race.finished", Map.of("course", session.course().name(), "time", TimeUtil.raceTime(totalMillis)));
            messages.send(player, "race.record-invalidated", Map.of("reason", session.invalidationReason()));
            return;
        }

        // The outcome carries the save results, personal best and server record flags, rank data
        // and passed players that drive the messages below.
        RecordService.FinishOutcome outcome = records.finish(player, session.course(), totalMillis, session.splits(), record);
        session.phase(RacePhase.FINISHED);
        Bukkit.getPluginManager().callEvent(new RaceFinishEvent(
                player,
                session.course().id(),
                session.course().key(),
                session.course().revision(),
                totalMillis,
                false,
                outcome.personalBest(),
                outcome.serverRecord()
        ));
        if (outcome.serverRecord()) {
            Bukkit.getPluginManager().callEvent(new ServerRecordEvent(player, session.course().id(), session.course().key(), session.course().revision(), totalMillis));
        }
        rewards.onFinish(player, session.course(), totalMillis, outcome);
        fireEnd(player, session, RaceEndReason.FINISHED);
        cleanup(player, session);
        showTitle(player, "titles.finish.title", "titles.finish.subtitle", Map.of("time", TimeUtil.raceTime(totalMillis)));
        messages.send(player, "race.finished", Map.of("course", session.course().name(), "time", TimeUtil.raceTime(totalMillis)));
        // If the stats save failed, the only remaining message is the not-saved notice; personal
        // best, rank and leaderboard messages are skipped.
        if (!outcome.statsSaved()) {
            messages.send(player, "race.result-not-saved");
            return;
        }

        if (outcome.personalBest()) {
            // A negative previous best means there was no earlier time. Otherwise the improvement
            // is the difference; a previous 65_000 ms against 62_500 ms shows 2500 ms.
            String improvement = outcome.previousPersonalBest() < 0L
                    ? "first recorded time"
                    : TimeUtil.raceTime(Math.max(0L, outcome.previousPersonalBest() - totalMillis));
            messages.send(player, "race.personal-best", Map.of("time", TimeUtil.raceTime(totalMillis), "improvement", improvement));
            if (!outcome.personalReplaySaved()) messages.send(player, "race.ghost-not-saved");
        }
        if (!outcome.leaderboardSaved()) {
            messages.send(player, "race.leaderboard-not-saved");
        }
        if (outcome.serverRecord()) {
            messages.send(player, "race.server-record", Map.of("time", TimeUtil.raceTime(totalMillis)));
        }
        // The rank change is shown only for rank-eligible results on courses that enable both
        // ranks and rank changes, and only with a positive new rank. A previous rank of 0 or less
        // is shown as "Unranked".
        if (outcome.rankEligible()
                && competition.showRanks(session.course())
                && competition.showRankChange(session.course())
                && outcome.newRank() > 0) {
            String previous = outcome.previousRank() > 0 ? "#" + outcome.previousRank() : "Unranked";
            messages.send(player, "race.rank-result", Map.of("previous-rank", previous, "new-rank", "#" + outcome.newRank()));
        }
        if (outcome.rankEligible()
                && competition.showRanks(session.course())
                && competition.showPlayersPassed(session.course())
                && !outcome.passedPlayers().isEmpty()) {
            messages.send(player, "race.players-passed", Map.of("players", String.join(", ", outcome.passedPlayers())));
        }
    }

    /**
     * Skips a sample whose millisecond equals the last one. This avoids a duplicate entry when a
     * tick sample lands at the same time as the sample taken at a ring crossing.
     */
    private void addSample(RaceSession session, Player player, long elapsedMillis, Vec3d position) {
        if (!session.samples().isEmpty() && session.samples().getLast().millis() == elapsedMillis) {
            return;
        }
        Location location = player.getLocation();
        session.samples().add(new FlightSample(elapsedMillis, position.x(), position.y(), position.z(), location.getYaw(), location.getPitch()));
    }

    /**
     * Acts only for non-test sessions whose clock has started. It adds the elapsed milliseconds to
     * the course stats for the course's current revision and also counts a DNF when dnf is true.
     */
    private void finalizeUnfinishedAttempt(Player player, RaceSession session, boolean dnf) {
        if (session.testMode() || !session.attemptStarted() || session.raceStartNanos() < 0L) {
            return;
        }
        long elapsed = Math.max(0L, (System.nanoTime() - session.raceStartNanos()) / 1_000_000L);
        boolean saved = players.update(player, data -> {
            PlayerCourseStats stats = data.stats(session.course().id(), session.course().revision());
            stats.addRaceTime(elapsed);
            if (dnf) {
                stats.recordDnf();
            }
        });
        // The failure notice is sent only if the player is still online, since this also runs when
        // players disconnect.
        if (!saved && player.isOnline()) {
            messages.send(player, "race.result-not-saved");
        }
    }

    private void fireEnd(Player player, RaceSession session, RaceEndReason reason) {
        Bukkit.getPluginManager().callEvent(new RaceEndEvent(player, session.course().id(), session.course().key(), session.course().revision(), reason.name()));
    }

    /**
     * The map entry is removed only if it is still this exact session, so cleanup of an old
     * session cannot drop a newer one. Visual, ghost and equipment state is cleared either way. A
     * pending teleport entry is removed only when its token matches this session.
     */
    private void cleanup(Player player, RaceSession session) {
        if (sessions.get(player.getUniqueId()) == session) {
            sessions.remove(player.getUniqueId());
        }
        render.clearRace(player);
        ghosts.clear(player);
        player.sendActionBar(Component.empty());
        session.frozen(false);
        equipment.restore(player);
        ExpectedTeleport expected = expectedTeleports.get(player.getUniqueId());
        if (expected != null && expected.sessionToken().equals(session.token())) {
            expectedTeleports.remove(player.getUniqueId(), expected);
        }
    }

    /**
     * Shows an approach message before the first ring, a countdown of remaining recovery seconds
     * while in MISSED_RING, and otherwise elapsed time with rings passed. A split line is added
     * for as long as its display window lasts. The passed count is capped at the ring count
     * because targetIndex reaches that value while heading to the finish.
     */
    private void sendHud(Player player, RaceSession session, long now) {
        if (session.phase() == RacePhase.APPROACHING_FIRST_RING) {
            player.sendActionBar(messages.component("hud.approach", Map.of("course", session.course().name())));
            return;
        }
        if (session.phase() == RacePhase.MISSED_RING) {
            double remaining = Math.max(0D, (session.missDeadlineNanos() - now) / 1_000_000_000D);
            player.sendActionBar(messages.component("hud.missed", Map.of("ring", targetLabel(session), "seconds", String.format(Locale.ROOT, "%.1f", remaining))));
            return;
        }
        if (session.raceStartNanos() >= 0L) {
            long elapsed = Math.max(0L, (now - session.raceStartNanos()) / 1_000_000L);
            int passed = Math.min(session.targetIndex(), session.course().rings().size());
            if (!session.splitStatus().isBlank() && now < session.splitStatusUntilNanos()) {
                player.sendActionBar(messages.component("hud.racing-split", Map.of(
                        "course", session.course().name(),
                        "time", TimeUtil.raceTime(elapsed),
                        "passed", passed,
                        "rings", session.course().rings().size(),
                        "split", session.splitStatus()
                )));
            } else {
                player.sendActionBar(messages.component("hud.racing", Map.of(
                        "course", session.course().name(),
                        "time", TimeUtil.raceTime(elapsed),
                        "passed", passed,
                        "rings", session.course().rings().size()
                )));
            }
        }
    }

    /**
     * Works only while gliding. A portal applies only when its afterRingIndex equals the current
     * target, and at most once per session. Speed is max(current, minimum) × strength, capped at
     * the maximum. For example, speed 1.2, minimum 1.5, strength 2 and maximum 2.5 give 3.0,
     * capped to 2.5, applied along the portal's normalized normal.
     */
    private void handleBoostPortals(Player player, RaceSession session, Vec3d previous, Vec3d current) {
        if (!player.isGliding()) {
            return;
        }
        for (BoostPortal boost : session.course().boostPortals()) {
            if (boost.afterRingIndex() != session.targetIndex() || session.triggeredBoosts().contains(boost.id())) {
                continue;
            }
            RingStyle style = ringStyles.style(boost.size());
            RingMath.Crossing crossing = RingMath.crossing(previous, current, boost.asRing(), style.apertureRadius());
            if (crossing.crossedPlaneForward() && crossing.insideAperture()) {
                session.triggeredBoosts().add(boost.id());
                double speed = Math.max(player.getVelocity().length(), config.current().boostMinimumSpeed());
                speed = Math.min(config.current().boostMaximumSpeed(), speed * boost.strength());
                player.setVelocity(boost.normal().normalize().toVector().multiply(speed));
                messages.send(player, "race.boost", Map.of("strength", String.format(Locale.ROOT, "%.2f", boost.strength())));
            }
        }
    }

    /**
     * Joins the primary and secondary ghost deltas when both exist, otherwise uses whichever is
     * non-blank. Any status is shown for 2.5 seconds from the crossing time, and nothing is stored
     * when both are blank.
     */
    private void updateSplitStatus(RaceSession session, int splitIndex, long splitMillis, long nowNanos) {
        String primary = splitDelta(session.primaryGhost(), splitIndex, splitMillis);
        String secondary = splitDelta(session.secondaryGhost(), splitIndex, splitMillis);
        String status;
        if (!primary.isBlank() && !secondary.isBlank()) {
            status = primary + "  •  " + secondary;
        } else {
            status = !primary.isBlank() ? primary : secondary;
        }
        if (!status.isBlank()) {
            session.splitStatus(status, nowNanos + 2_500_000_000L);
        }
    }

    /**
     * Compares against the ghost's split at the same ring index and returns blank when either is
     * missing. A player at 30_200 ms against a ghost at 31_000 ms gives -800, shown as the label
     * followed by "-0.800s". A tie is shown with "-".
     */
    private String splitDelta(RaceGhost ghost, int splitIndex, long splitMillis) {
        if (ghost == null || splitIndex < 0 || splitIndex >= ghost.splits().size()) {
            return "";
        }
        long delta = splitMillis - ghost.splits().get(splitIndex);
        String sign = delta <= 0 ? "-" : "+";
        return ghost.label() + ' ' + sign + compactDelta(Math.abs(delta));
    }

    /**
     * Formats milliseconds as seconds with three decimals: 1234 becomes "1.234s" and 5 becomes
     * "0.005s".
     */
    private static String compactDelta(long millis) {
        long seconds = millis / 1000L;
        long ms = millis % 1000L;
        return seconds + "." + String.format(Locale.ROOT, "%03d", ms) + "s";
    }

    /**
     * Indexes below the ring count return regular rings, and the index equal to the count returns
     * the finish gate. Anything else returns null, which makes tick() clean up the session.
     */
    private CourseRing targetRing(ElytraCourse course, int index) {
        if (index < 0) {
            return null;
        }
        if (index < course.rings().size()) {
            return course.rings().get(index);
        }
        if (index == course.rings().size()) {
            return course.finish();
        }
        return null;
    }

    /**
     * Ring numbers shown to players start at 1, and the finish target is labelled "Finish".
     */
    private String targetLabel(RaceSession session) {
        return session.targetIndex() == session.course().rings().size() ? "Finish" : Integer.toString(session.targetIndex() + 1);
    }

    /**
     * Every crossing test uses this point: the player's location raised by the configured
     * reference height offset.
     */
    private Vec3d position(Player player) {
        double offset = config.current().playerReferenceHeightOffset();
        Location location = player.getLocation();
        return new Vec3d(location.getX(), location.getY() + offset, location.getZ());
    }

    /**
     * Guards delayed callbacks by requiring the player to be online and their map entry to be this
     * exact session object.
     */
    private boolean same(Player player, RaceSession session) {
        return player.isOnline() && sessions.get(player.getUniqueId()) == session;
    }

    private double missRecoverySeconds() {
        return config.current().missedRingRecoverySeconds();
    }

    private double abandonSeconds() {
        return config.current().noRingAbandonSeconds();
    }

    private void showTitle(Player player, String titlePath, String subtitlePath, Map<String, ?> placeholders) {
        Title.Times times = Title.Times.times(
                Duration.ofMillis(config.current().titleFadeInMillis()),
                Duration.ofMillis(config.current().titleStayMillis()),
                Duration.ofMillis(config.current().titleFadeOutMillis())
        );
        player.showTitle(Title.title(
                messages.component(titlePath, placeholders),
                messages.component(subtitlePath, placeholders),
                times
        ));
    }

    /**
     * Snapshot of the start teleport. matches() requires the same session token and world, and a
     * squared distance of at most 1e-8, which means within 1e-4 blocks of the stored point.
     */
    private record ExpectedTeleport(UUID sessionToken, UUID worldId, double x, double y, double z) {
        private boolean matches(RaceSession session, Location destination) {
            if (!sessionToken.equals(session.token())) return false;
            if (destination.getWorld() == null || !worldId.equals(destination.getWorld().getUID())) return false;
            double dx = destination.getX() - x;
            double dy = destination.getY() - y;
            double dz = destination.getZ() - z;
            return dx * dx + dy * dy + dz * dz <= 1.0E-8D;
        }
    }

}
