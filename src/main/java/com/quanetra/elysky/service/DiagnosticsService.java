/*
 * Builds a plain-text diagnostics report of course counts, platform versions, integration status
 * and one summary line per course. The lines go to a file in the diagnostics folder under the
 * plugin data folder, and the path and the same lines are returned together. Course modes come
 * from CompetitionService, so inherited courses show the configured default.
 */
package com.quanetra.elysky.service;

import com.quanetra.elysky.ElySkyPlugin;
import com.quanetra.elysky.integration.IntegrationService;
import com.quanetra.elysky.model.CompetitionMode;
import com.quanetra.elysky.model.ElytraCourse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;

public final class DiagnosticsService {
    private final ElySkyPlugin plugin;
    private final CourseService courses;
    private final CompetitionService competition;
    private final IntegrationService integrations;

    public DiagnosticsService(
            ElySkyPlugin plugin,
            CourseService courses,
            CompetitionService competition,
            IntegrationService integrations
    ) {
        this.plugin = plugin;
        this.courses = courses;
        this.competition = competition;
        this.integrations = integrations;
    }

    public Report create() throws IOException {
        List<ElytraCourse> all = courses.all();
        // Counts the open flag alone, unlike CourseService.activeCourses, which also requires a
        // complete course in a loaded world.
        long open = all.stream().filter(ElytraCourse::active).count();
        long complete = all.stream().filter(ElytraCourse::complete).count();
        long casual = all.stream().filter(course -> competition.mode(course) == CompetitionMode.CASUAL).count();
        // Derived as total minus casual, so every non-casual course counts here, e.g. 5 courses
        // with 2 casual gives competitive=3.
        long competitive = all.size() - casual;
        List<String> lines = new ArrayList<>();
        lines.add("Ely-sky Diagnostics");
        lines.add("Generated: " + Instant.now());
        lines.add("Ely-sky: " + plugin.getPluginMeta().getVersion());
        lines.add("Java: " + System.getProperty("java.version"));
        lines.add("Server: " + Bukkit.getName() + " " + Bukkit.getVersion());
        lines.add("Bukkit API: " + Bukkit.getBukkitVersion());
        lines.add("Courses: " + all.size() + " (open=" + open + ", complete=" + complete + ", casual=" + casual + ", competitive=" + competitive + ")");
        lines.add("Integrations:");
        for (Map.Entry<String, String> entry : integrations.status().entrySet()) {
            lines.add("  " + entry.getKey() + ": " + entry.getValue());
        }
        lines.add("Course summaries:");
        for (ElytraCourse course : all) {
            lines.add("  " + course.key()
                    + " | rev=" + course.revision()
                    + " | " + (course.active() ? "open" : "closed")
                    + " | rings=" + course.rings().size()
                    + " | boosts=" + course.boostPortals().size()
                    + " | mode=" + competition.mode(course));
        }
        Path folder = plugin.getDataFolder().toPath().resolve("diagnostics");
        // Does nothing if the folder exists; IO failures here or on write propagate to the caller.
        Files.createDirectories(folder);
        // Named by millisecond timestamp; Files.write with no options creates the file or
        // truncates an existing one.
        Path path = folder.resolve("elysky-" + System.currentTimeMillis() + ".txt");
        Files.write(path, lines, StandardCharsets.UTF_8);
        return new Report(path, List.copyOf(lines));
    }

    public record Report(Path path, List<String> lines) {}
}
