package com.quanetra.elysky;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;

import standin.StandInPlayer;
import standin.StandInServer;

/**
 * Boots the Paper stand-in with the real ElySky plugin from its plugin.yml and drives it the way
 * players and the console do.
 */
final class ServerHarness implements AutoCloseable {
    /** The course built by {@link #buildCourse}: start at z 0 facing +z, a ring every 20 blocks. */
    static final double SPACING = 20.0D;
    static final double Y = 100.0D;

    final Path dir;
    final StandInServer server;

    private ServerHarness(Path dir, StandInServer server) {
        this.dir = dir;
        this.server = server;
    }

    static ServerHarness boot(Path dir, String... presentPlugins) throws Exception {
        return new ServerHarness(dir, StandInServer.boot(dir, ServerHarness.class.getClassLoader(), List.of(presentPlugins)));
    }

    ElySkyPlugin plugin() { return (ElySkyPlugin) server.plugin(); }

    Path data() { return server.plugin().getDataFolder().toPath(); }

    StandInPlayer join(String name, boolean op) { return server.join(name, op); }

    boolean run(CommandSender sender, String line) { return server.dispatch(sender, line); }

    /** Creates, shapes, finishes and opens a course of {@code rings} rings, ending the editor. */
    void buildCourse(StandInPlayer admin, String name, int rings) {
        run(admin, "/elyskyadmin create " + name);
        admin.teleport(new org.bukkit.Location(admin.getWorld(), 0.5D, Y, 0.5D, 0F, 0F));
        admin.leftClick();
        for (int i = 1; i <= rings; i++) {
            admin.teleport(new org.bukkit.Location(admin.getWorld(), 0.5D, Y, i * SPACING, 0F, 0F));
            admin.leftClick();
        }
        run(admin, "/elyskyadmin finish");
        admin.teleport(new org.bukkit.Location(admin.getWorld(), 0.5D, Y, (rings + 1) * SPACING, 0F, 0F));
        admin.leftClick();
        run(admin, "/elyskyadmin done");
        run(admin, "/elyskyadmin open " + name);
        admin.clearShown();
    }

    /** Starts the course by command and ticks through the freeze and the countdown up to GO. */
    void startRace(StandInPlayer racer, String course) {
        run(racer, "/elysky start " + course);
        ticksToGo();
    }

    /** Freeze before the teleport, freeze after it, countdown seconds, one spare tick. */
    void ticksToGo() {
        server.tick(10 + 10 + 3 * 20 + 1);
    }

    /** Glides from the start through every ring and the finish of a {@link #buildCourse} course. */
    void flyCourse(StandInPlayer racer, int rings) {
        racer.setGliding(true);
        racer.fly(0.5D, Y, (rings + 1) * SPACING + 2.0D, (rings + 1) * 10);
    }

    /** Starts the course, flies it and ticks nothing more. */
    void race(StandInPlayer racer, String course, int rings) {
        startRace(racer, course);
        flyCourse(racer, rings);
        racer.clearShown();
    }

    UUID courseId(String key) throws Exception {
        return UUID.fromString(yaml(data().resolve("courses/" + key + ".yml")).getString("id"));
    }

    /** Replaces text that must be there in a data-folder file. */
    void edit(String file, String from, String to) throws IOException {
        Path path = data().resolve(file);
        String text = Files.readString(path);
        assertTrue(text.contains(from), from);
        Files.writeString(path, text.replace(from, to));
    }

    static YamlConfiguration yaml(Path file) throws Exception {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.load(file.toFile());
        return yaml;
    }

    /** Each text appears in the player's chat, in this order; then the chat is cleared. */
    static void assertShown(StandInPlayer player, String... texts) {
        String all = String.join("\n", player.messages());
        int from = 0;
        for (String text : texts) {
            int at = all.indexOf(text, from);
            assertTrue(at >= 0, "missing \"" + text + "\" after position " + from + " in:\n" + all);
            from = at + text.length();
        }
        player.clearShown();
    }

    @Override
    public void close() {
        server.stop();
    }
}
