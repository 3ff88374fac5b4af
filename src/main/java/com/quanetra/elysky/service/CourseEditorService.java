/*
 * Keeps one in-game editing session per player for elytra courses and turns that player's clicks
 * into changes to a course held by CourseService. create or edit opens a session, the mode methods
 * arm a pending action, handleLeftClick applies it at the player's position and look direction,
 * and handleRightClick cancels the armed mode or, in ADD mode, undoes the last change. Every
 * change edits a copy of the live course and commits it through commitGeometry; only after a
 * successful rebuild is the pre-change copy pushed onto the session's bounded undo stack and the
 * editor view refreshed. tick must be called repeatedly: it drops sessions of players who went
 * offline or changed world, draws the preview ring and redraws trails every fourth call.
 */
package com.quanetra.elysky.service;

import com.quanetra.elysky.config.ElytraConfigService;
import com.quanetra.elysky.model.BoostPortal;
import com.quanetra.elysky.model.CourseRing;
import com.quanetra.elysky.model.CourseStart;
import com.quanetra.elysky.model.EditorMode;
import com.quanetra.elysky.model.EditorSession;
import com.quanetra.elysky.model.ElytraCourse;
import com.quanetra.elysky.model.RingSize;
import com.quanetra.elysky.util.MessageService;
import com.quanetra.elysky.util.Vec3d;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class CourseEditorService {
    private final JavaPlugin plugin;
    private final ElytraConfigService config;
    private final CourseService courses;
    private final RingRenderService render;
    private final RingStyleService styles;
    private final MessageService messages;
    /**
     * Keyed by player UUID, so a player holds at most one session; create and edit call
     * exitSilently first, replacing any earlier session.
     */
    private final Map<UUID, EditorSession> sessions = new HashMap<>();
    /**
     * Counts tick calls; only its value modulo 4 is used, to throttle trail rendering.
     */
    private long tickCounter;

    public CourseEditorService(JavaPlugin plugin, ElytraConfigService config, CourseService courses,
                               RingRenderService render, RingStyleService styles, MessageService messages) {
        this.plugin=plugin; this.config=config; this.courses=courses; this.render=render; this.styles=styles; this.messages=messages;
    }
    public boolean isEditing(Player player) { return sessions.containsKey(player.getUniqueId()); }
    public Optional<EditorSession> session(Player player) { return Optional.ofNullable(sessions.get(player.getUniqueId())); }
    /**
     * Looks the course up by the session's course id on every call, so it turns empty once the
     * course is gone; tick ends the session in that case.
     */
    public Optional<ElytraCourse> course(Player player) { EditorSession s=sessions.get(player.getUniqueId()); return s==null ? Optional.empty() : courses.find(s.courseId()); }

    /**
     * Fails with a message, leaving any current session untouched, when the name exists, is
     * rejected by courses.create, or the save throws IOException.
     */
    public boolean create(Player player, String requestedName) {
        if (courses.find(requestedName).isPresent()) { messages.send(player,"editor.create-exists", Map.of("course",requestedName)); return false; }
        ElytraCourse course; try { course=courses.create(requestedName,player.getWorld()); }
        catch(IllegalArgumentException ex) { messages.send(player,"editor.invalid-name"); return false; }
        catch(IOException ex) { plugin.getLogger().severe("Could not create Ely-sky course '"+requestedName+"': "+ex.getMessage()); messages.send(player,"general.data-save-failed"); return false; }
        // Runs only after the course exists, so a failed create never discards the player's
        // previous session.
        exitSilently(player);
        EditorSession s=new EditorSession(course.id());
        s.creating(true);
        // New courses open in SET_START because addRing and addBoost refuse to place anything
        // until a start exists.
        s.previewBoostStrength(config.current().boostDefaultStrength()); s.mode(EditorMode.SET_START); sessions.put(player.getUniqueId(),s);
        render.refreshEditor(player,course);
        messages.send(player,"editor.create-begin",Map.of("course",course.name()));
        messages.send(player,"editor.start-mode-create");
        messages.send(player,"editor.controls");
        return true;
    }

    /**
     * Accepts a name or key and refuses courses in another world, since tick would end such a
     * session straight away.
     */
    public boolean edit(Player player, String key) {
        ElytraCourse course=courses.findNameOrKey(key).orElse(null);
        if (course==null) { messages.send(player,"editor.edit-missing",Map.of("course",key)); return false; }
        if (!course.worldId().equals(player.getWorld().getUID())) { messages.send(player,"editor.wrong-world",Map.of("world",course.worldName())); return false; }
        exitSilently(player);
        EditorSession s=new EditorSession(course.id());
        s.previewBoostStrength(config.current().boostDefaultStrength());
        // Seeds the preview size from the finish ring when there is one, so new pieces match it
        // until the player changes size.
        if (course.finish()!=null) s.previewSize(course.finish().size());
        if (course.start()==null) s.mode(EditorMode.SET_START);
        sessions.put(player.getUniqueId(),s);
        render.refreshEditor(player,course);
        messages.send(player,"editor.entered-existing",Map.of("course",course.name(),"rings",course.rings().size()));
        if (course.start()==null) messages.send(player,"editor.start-mode");
        messages.send(player,"editor.controls");
        return true;
    }

    /**
     * While in SET_START, tick draws no preview ring and size and strength changes are ignored.
     */
    public void setStartMode(Player player) { EditorSession s=require(player); if (s==null) return; s.mode(EditorMode.SET_START); s.targetRingIndex(-1); s.targetBoostIndex(-1); render.clearEditorPreview(player); messages.send(player,"editor.start-mode"); }
    /**
     * Preview size comes from the existing finish, or from the style default when the course has
     * no finish yet.
     */
    public void setFinishMode(Player player) { EditorSession s=require(player); if (s==null) return; ElytraCourse c=course(player).orElseThrow(); s.mode(EditorMode.SET_FINISH); s.targetRingIndex(-1); s.targetBoostIndex(-1); s.previewSize(c.finish()==null?styles.defaultFinishSize():c.finish().size()); messages.send(player,"editor.finish-mode"); }
    /**
     * Converts the 1-based number and accepts 1..rings.size(); with 3 rings, 4 is rejected. The
     * preview adopts the target ring's size so a move keeps it unless changed.
     */
    public void moveMode(Player player, int oneBased) { EditorSession s=require(player); ElytraCourse c=course(player).orElse(null); if (s==null || c==null) return; int i=oneBased-1; if (i<0 || i>=c.rings().size()) { messages.send(player,"editor.invalid-ring"); return; } s.mode(EditorMode.MOVE_RING); s.targetRingIndex(i); s.targetBoostIndex(-1); s.previewSize(c.rings().get(i).size()); messages.send(player,"editor.ring-move-mode",Map.of("ring",oneBased)); }
    /**
     * Copies both size and strength of the chosen portal into the preview, so moving it keeps
     * those values by default.
     */
    public void moveBoostMode(Player player, int oneBased) { EditorSession s=require(player); ElytraCourse c=course(player).orElse(null); if (s==null || c==null) return; int i=oneBased-1; if (i<0 || i>=c.boostPortals().size()) { messages.send(player,"editor.invalid-boost"); return; } BoostPortal pad=c.boostPortals().get(i); s.mode(EditorMode.MOVE_BOOST); s.targetBoostIndex(i); s.targetRingIndex(-1); s.previewSize(pad.size()); s.previewBoostStrength(pad.strength()); messages.send(player,"editor.boost-move-mode",Map.of("boost",oneBased)); }
    /**
     * Allows i equal to rings.size(): with 3 rings, 1..4 are accepted and 4 places the new ring
     * after the last one.
     */
    public void insertMode(Player player, int oneBased) { EditorSession s=require(player); ElytraCourse course=course(player).orElse(null); if (s==null || course==null) return; int i=oneBased-1; if (i<0 || i>course.rings().size()) { messages.send(player,"editor.invalid-ring"); return; } s.mode(EditorMode.INSERT_RING); s.targetRingIndex(i); s.targetBoostIndex(-1); messages.send(player,"editor.ring-insert-mode",Map.of("ring",oneBased)); }

    /**
     * Anchors above the removed index move down by one so each portal keeps following the same
     * ring; removing ring 2 (i=1) turns afterRingIndex 3 into 2 and leaves 1 alone.
     */
    public void removeRing(Player player, int oneBased) {
        EditorSession s=require(player); ElytraCourse live=course(player).orElse(null); if (s==null || live==null) return; int i=oneBased-1;
        if (i<0 || i>=live.rings().size()) { messages.send(player,"editor.invalid-ring"); return; }
        // previous is copied before candidate changes and is pushed to undo only after the commit
        // succeeds, so a failed save leaves the undo stack as it was.
        ElytraCourse previous=live.copy(); ElytraCourse candidate=live.copy(); candidate.rings().remove(i);
        for (int j=0;j<candidate.boostPortals().size();j++) { BoostPortal old=candidate.boostPortals().get(j); if (old.afterRingIndex()>i) candidate.boostPortals().set(j,withAfter(old,old.afterRingIndex()-1)); }
        CourseService.RebuildResult rebuild=commitGeometry(player,s,live,candidate); if (!rebuild.rebuilt()) { messages.send(player,"general.data-save-failed"); return; } pushUndo(s,previous); render.refreshEditor(player,live); messages.send(player,"editor.ring-removed",Map.of("ring",oneBased)); warnGuidance(player,rebuild);
    }

    public void removeBoost(Player player, int oneBased) {
        EditorSession s=require(player); ElytraCourse live=course(player).orElse(null); if (s==null || live==null) return; int i=oneBased-1;
        if (i<0 || i>=live.boostPortals().size()) { messages.send(player,"editor.invalid-boost"); return; }
        ElytraCourse previous=live.copy(); ElytraCourse candidate=live.copy(); candidate.boostPortals().remove(i);
        CourseService.RebuildResult rebuild=commitGeometry(player,s,live,candidate); if (!rebuild.rebuilt()) { messages.send(player,"general.data-save-failed"); return; } pushUndo(s,previous); render.refreshEditor(player,live); messages.send(player,"editor.boost-removed",Map.of("boost",oneBased)); warnGuidance(player,rebuild);
    }

    /**
     * A null segment rebuilds all guidance; otherwise the 1-based number is checked against
     * guidance().size(). Failures return an all-false result, for which warnGuidance prints
     * nothing.
     */
    public CourseService.RebuildResult refreshTrail(Player player, Integer oneBasedSegment) {
        EditorSession s=require(player); ElytraCourse course=course(player).orElse(null); if (s==null || course==null) return new CourseService.RebuildResult(false,false,false);
        CourseService.RebuildResult result;
        if (oneBasedSegment==null) result=courses.rebuildGuidance(course);
        else { int index=oneBasedSegment-1; if (index<0 || index>=course.guidance().size()) { messages.send(player,"editor.invalid-ring"); return new CourseService.RebuildResult(false,false,false); } result=courses.rebuildSegment(course,index); }
        render.refreshEditor(player,course);
        if (result.rebuilt()) messages.send(player,"editor.trail-refreshed"); else messages.send(player,"general.data-save-failed");
        warnGuidance(player,result);
        return result;
    }

    /**
     * Steps through RingSize via larger() or smaller(); ignored without a session or in SET_START.
     */
    public void changePreviewSize(Player player, boolean larger) {
        EditorSession s=sessions.get(player.getUniqueId()); if (s==null || s.mode()==EditorMode.SET_START) return;
        RingSize next=larger ? s.previewSize().larger() : s.previewSize().smaller(); s.previewSize(next);
        messages.send(player,"editor.size",Map.of("size", messages.parse(next.color()+next.displayName())));
    }

    public void changeBoostStrength(Player player, boolean larger) {
        EditorSession s=sessions.get(player.getUniqueId()); if (s==null || s.mode()==EditorMode.SET_START) return;
        // Adds or subtracts the configured step, clamps to 1.0..4.0, then rounds to two decimals;
        // from 3.95 with step 0.1 the result is 4.05, clamped to 4.0.
        double step=config.current().boostStrengthStep(); double value=s.previewBoostStrength()+(larger?step:-step);
        value=Math.max(1.0d, Math.min(4.0d,value)); s.previewBoostStrength(Math.round(value*100.0d)/100.0d);
        messages.send(player,"editor.boost-strength",Map.of("strength",String.format(Locale.ROOT,"%.2f",s.previewBoostStrength())));
    }

    /**
     * The boostPortal flag only matters in ADD mode, choosing a portal instead of a ring.
     */
    public void handleLeftClick(Player player, boolean boostPortal) {
        EditorSession s=sessions.get(player.getUniqueId()); ElytraCourse course=course(player).orElse(null); if (s==null || course==null) return;
        switch(s.mode()) {
            case SET_START -> setStart(player,s,course);
            case SET_FINISH -> setFinish(player,s,course);
            case MOVE_RING -> moveRing(player,s,course);
            case INSERT_RING -> insertRing(player,s,course);
            case MOVE_BOOST -> moveBoost(player,s,course);
            case ADD -> { if (boostPortal) addBoost(player,s,course); else addRing(player,s,course); }
            default -> { }
        }
    }

    /**
     * Right click has three outcomes: blocked in SET_START until a start exists, a cancel back to
     * ADD from any other mode, or in ADD an undo of the newest snapshot.
     */
    public void handleRightClick(Player player) {
        EditorSession s=sessions.get(player.getUniqueId()); ElytraCourse course=course(player).orElse(null); if (s==null || course==null) return;
        if (s.mode()==EditorMode.SET_START && course.start()==null) { messages.send(player,"editor.start-required"); return; }
        if (s.mode()!=EditorMode.ADD) { s.mode(EditorMode.ADD); s.targetRingIndex(-1); s.targetBoostIndex(-1); render.clearEditorPreview(player); messages.send(player,"editor.cancelled"); return; }
        ElytraCourse previous=s.undo().pollLast(); if (previous==null) { messages.send(player,"editor.undo-empty"); return; }
        // The restored copy keeps the current revision and publishedOnce flag, so undo never rolls
        // the revision back, and on a published course the restored state is made inactive.
        ElytraCourse candidate=previous.copy(); candidate.revision(course.revision()); candidate.publishedOnce(course.publishedOnce()); if (course.publishedOnce()) candidate.active(false);
        // On a failed commit the snapshot goes back to the end of the stack so the undo can be
        // retried; a successful undo pushes nothing, so there is no redo.
        if (!courses.commit(course,candidate)) { s.undo().addLast(previous); messages.send(player,"general.data-save-failed"); return; }
        render.refreshEditor(player,course); messages.send(player,"editor.undone");
    }

    /**
     * Iterates over a copied key array because sessions are removed inside the loop.
     */
    public void tick() {
        tickCounter++;
        for (UUID id : sessions.keySet().toArray(UUID[]::new)) {
            // Offline players are dropped without clearEditor, since there is no player object to
            // clear.
            Player player=plugin.getServer().getPlayer(id); if (player==null || !player.isOnline()) { sessions.remove(id); continue; }
            ElytraCourse course=course(player).orElse(null); EditorSession s=sessions.get(id);
            if (course==null || s==null || !player.getWorld().getUID().equals(course.worldId())) { exitSilently(player); continue; }
            if (s.mode()!=EditorMode.SET_START) {
                // The boost preview shows while moving a boost, or while sprinting in ADD mode.
                boolean boostPreview=s.mode()==EditorMode.MOVE_BOOST || (s.mode()==EditorMode.ADD && player.getCurrentInput().isSprint()); render.updateEditorPreview(player,previewRing(player,s),s.mode()==EditorMode.SET_FINISH,boostPreview);
            }
            // Trails redraw when tickCounter is 4, 8, 12 and so on.
            if (tickCounter % 4L==0L) render.renderEditorTrails(player,course);
        }
    }

    /**
     * Reads the course before exitSilently, because once the session is removed course(player)
     * returns empty.
     */
    public void done(Player player) { ElytraCourse course=course(player).orElse(null); exitSilently(player); if (course!=null) messages.send(player,"editor.done",Map.of("course",course.name())); }
    public void handleQuit(Player player) { sessions.remove(player.getUniqueId()); render.clearEditor(player); }

    /**
     * Ends, without any message, every session editing the given course, clearing the editor view
     * of players still found by the server.
     */
    public void stopCourse(UUID courseId) {
        for (UUID id : sessions.keySet().toArray(UUID[]::new)) {
            EditorSession s=sessions.get(id); if (s==null || !s.courseId().equals(courseId)) continue;
            Player player=plugin.getServer().getPlayer(id); sessions.remove(id); if (player!=null) render.clearEditor(player);
        }
    }

    /**
     * Players the server no longer returns are removed by the final clear rather than
     * exitSilently.
     */
    public void shutdown() { for (UUID id : sessions.keySet().toArray(UUID[]::new)) { Player p=plugin.getServer().getPlayer(id); if (p!=null) exitSilently(p); } sessions.clear(); }

    /**
     * The start uses the player's feet location plus yaw and pitch, not the height-offset
     * editorCenter. Success switches to ADD; the first-ring hint appears only while creating a
     * course that has no rings.
     */
    private void setStart(Player player, EditorSession s, ElytraCourse live) {
        ElytraCourse previous=live.copy(); ElytraCourse candidate=live.copy(); Location l=player.getLocation();
        candidate.start(new CourseStart(Vec3d.from(l),l.getYaw(),l.getPitch())); CourseService.RebuildResult result=commitGeometry(player,s,live,candidate);
        if (!result.rebuilt()) { messages.send(player,"general.data-save-failed"); return; }
        pushUndo(s,previous); s.mode(EditorMode.ADD); render.refreshEditor(player,live); if (s.creating() && live.rings().isEmpty()) messages.send(player,"editor.start-set-first-ring"); else messages.send(player,"editor.start-set"); warnGuidance(player,result);
    }

    private void setFinish(Player player, EditorSession s, ElytraCourse live) {
        ElytraCourse previous=live.copy(); ElytraCourse candidate=live.copy();
        // Reuses the existing finish id so its identity survives a move; a new random id only when
        // there was no finish.
        candidate.finish(new CourseRing(candidate.finish()==null?UUID.randomUUID():candidate.finish().id(),editorCenter(player),editorDirection(player),s.previewSize()));
        CourseService.RebuildResult result=commitGeometry(player,s,live,candidate); if (!result.rebuilt()) { messages.send(player,"general.data-save-failed"); return; }
        pushUndo(s,previous); s.mode(EditorMode.ADD); render.refreshEditor(player,live); messages.send(player,"editor.finish-set");
        // The summary is sent only once the course is complete, marking guidance Ready or Needs
        // review from courses.validate.
        CourseService.ValidationResult validation = courses.validate(live); if (live.complete()) messages.sendUnprefixed(player,"editor.course-complete",Map.of("course",live.name(),"rings",live.rings().size(),"boosts",live.boostPortals().size(),"revision",live.revision(),"guidance",validation.ready()?"Ready":"Needs review")); warnGuidance(player,result);
    }

    private void addRing(Player player, EditorSession s, ElytraCourse live) {
        if (live.start()==null) { s.mode(EditorMode.SET_START); messages.send(player,"editor.start-required"); return; }
        // index is the old ring count, the position the new ring takes; the message shows index+1.
        ElytraCourse previous=live.copy(); ElytraCourse candidate=live.copy(); int index=candidate.rings().size();
        candidate.rings().add(new CourseRing(UUID.randomUUID(),editorCenter(player),editorDirection(player),s.previewSize()));
        CourseService.RebuildResult result=commitGeometry(player,s,live,candidate); if (!result.rebuilt()) { messages.send(player,"general.data-save-failed"); return; }
        pushUndo(s,previous); render.refreshEditor(player,live); messages.send(player,"editor.ring-added",Map.of("ring",index+1,"size",s.previewSize().displayName())); warnGuidance(player,result);
    }

    private void addBoost(Player player, EditorSession s, ElytraCourse live) {
        if (live.start()==null) { s.mode(EditorMode.SET_START); messages.send(player,"editor.start-required"); return; }
        ElytraCourse previous=live.copy(); ElytraCourse candidate=live.copy(); Vec3d center=editorCenter(player);
        // While building, boosts follow the last ring; on a finished course they attach to the nearest segment.
        int anchor=s.creating()||!candidate.complete()?candidate.rings().size():nearestTimedSegment(candidate,center);
        candidate.boostPortals().add(new BoostPortal(UUID.randomUUID(),center,editorDirection(player),s.previewSize(),s.previewBoostStrength(),anchor));
        CourseService.RebuildResult result=commitGeometry(player,s,live,candidate); if (!result.rebuilt()) { messages.send(player,"general.data-save-failed"); return; }
        // The reported portal number is the new portal count, which is the added portal's 1-based
        // position.
        pushUndo(s,previous); render.refreshEditor(player,live); messages.send(player,"editor.boost-added",Map.of("boost",candidate.boostPortals().size(),"size",s.previewSize().displayName(),"strength",String.format(Locale.ROOT,"%.2f",s.previewBoostStrength()))); warnGuidance(player,result);
    }

    private void moveRing(Player player, EditorSession s, ElytraCourse live) {
        // The armed index is checked again because the course may have changed since the mode was
        // set, for example by an undo; an invalid target falls back to ADD.
        int index=s.targetRingIndex(); if (index<0 || index>=live.rings().size()) { messages.send(player,"editor.invalid-ring"); s.mode(EditorMode.ADD); return; }
        // withGeometry is called on the existing ring so the moved ring keeps its identity.
        ElytraCourse previous=live.copy(); ElytraCourse candidate=live.copy(); CourseRing old=candidate.rings().get(index); candidate.rings().set(index,old.withGeometry(editorCenter(player),editorDirection(player),s.previewSize()));
        CourseService.RebuildResult result=commitGeometry(player,s,live,candidate); if (!result.rebuilt()) { messages.send(player,"general.data-save-failed"); return; }
        pushUndo(s,previous); s.mode(EditorMode.ADD); s.targetRingIndex(-1); render.refreshEditor(player,live); messages.send(player,"editor.ring-moved",Map.of("ring",index+1)); warnGuidance(player,result);
    }

    private void moveBoost(Player player, EditorSession s, ElytraCourse live) {
        int index=s.targetBoostIndex(); if (index<0 || index>=live.boostPortals().size()) { messages.send(player,"editor.invalid-boost"); s.mode(EditorMode.ADD); return; }
        ElytraCourse previous=live.copy(); ElytraCourse candidate=live.copy(); BoostPortal old=candidate.boostPortals().get(index);
        // Keeps the portal id and afterRingIndex, so a move changes only geometry, size and
        // strength.
        candidate.boostPortals().set(index,new BoostPortal(old.id(),editorCenter(player),editorDirection(player),s.previewSize(),s.previewBoostStrength(),old.afterRingIndex()));
        CourseService.RebuildResult result=commitGeometry(player,s,live,candidate); if (!result.rebuilt()) { messages.send(player,"general.data-save-failed"); return; }
        pushUndo(s,previous); s.mode(EditorMode.ADD); s.targetBoostIndex(-1); render.refreshEditor(player,live); messages.send(player,"editor.boost-moved",Map.of("boost",index+1)); warnGuidance(player,result);
    }

    private void insertRing(Player player, EditorSession s, ElytraCourse live) {
        int index=s.targetRingIndex(); if (index<0 || index>live.rings().size()) { messages.send(player,"editor.invalid-ring"); s.mode(EditorMode.ADD); return; }
        ElytraCourse previous=live.copy(); ElytraCourse candidate=live.copy(); candidate.rings().add(index,new CourseRing(UUID.randomUUID(),editorCenter(player),editorDirection(player),s.previewSize()));
        // Anchors above the insert index move up by one; inserting at index 1 turns afterRingIndex
        // 2 into 3 and leaves 1 alone.
        for (int i=0;i<candidate.boostPortals().size();i++){BoostPortal b=candidate.boostPortals().get(i); if (b.afterRingIndex()>index) candidate.boostPortals().set(i,withAfter(b,b.afterRingIndex()+1));}
        CourseService.RebuildResult result=commitGeometry(player,s,live,candidate); if (!result.rebuilt()) { messages.send(player,"general.data-save-failed"); return; }
        pushUndo(s,previous); s.mode(EditorMode.ADD); s.targetRingIndex(-1); render.refreshEditor(player,live); messages.send(player,"editor.ring-inserted",Map.of("ring",index+1)); warnGuidance(player,result);
    }

    // A published course gets its revision bumped once per editing session, on the first geometry change.
    private CourseService.RebuildResult commitGeometry(Player player, EditorSession s, ElytraCourse live, ElytraCourse candidate) {
        // Requests a bump only for courses published at least once and only if this session has
        // not bumped yet.
        boolean bump=live.publishedOnce() && !s.competitiveRevisionBumped();
        CourseService.RebuildResult result=courses.commitGeometry(live,candidate,bump);
        // The flag is set only after a successful rebuild, so a failed commit requests the bump
        // again on the next change.
        if (result.rebuilt() && bump) { s.competitiveRevisionBumped(true); messages.send(player,"editor.revision-bumped",Map.of("course",live.name(),"revision",live.revision())); }
        return result;
    }

    /**
     * A name-based UUID from the player's UUID gives the preview ring the same id on every tick
     * for that player.
     */
    private CourseRing previewRing(Player player, EditorSession s) { return new CourseRing(UUID.nameUUIDFromBytes(("preview:"+player.getUniqueId()).getBytes(StandardCharsets.UTF_8)),editorCenter(player),editorDirection(player),s.previewSize()); }
    /**
     * Raises the player's feet Y by the configured reference height offset.
     */
    private Vec3d editorCenter(Player player) { double height=config.current().playerReferenceHeightOffset(); Location l=player.getLocation(); return new Vec3d(l.getX(),l.getY()+height,l.getZ()); }
    private Vec3d editorDirection(Player player) { return Vec3d.from(player.getEyeLocation().getDirection()).normalize(); }
    /**
     * Drops the oldest snapshots until there is room, then appends a copy; with a limit of 3 and 3
     * held, one is dropped, leaving 3.
     */
    private void pushUndo(EditorSession s, ElytraCourse course) { int max=config.current().editorMaxUndoSteps(); while (s.undo().size()>=max) s.undo().pollFirst(); s.undo().addLast(course.copy()); }
    /**
     * Silent when nothing was rebuilt; the unverified-terrain and blocked-trail warnings are
     * independent and can both appear.
     */
    private void warnGuidance(Player player, CourseService.RebuildResult result) { if (!result.rebuilt()) return; if (!result.terrainVerified()) messages.send(player,"editor.trail-unverified"); if (!result.clear()) messages.send(player,"editor.trail-failed"); }
    /**
     * Sends the not-editing message and returns null, so callers must check the result.
     */
    private EditorSession require(Player player) { EditorSession s=sessions.get(player.getUniqueId()); if (s==null) messages.send(player,"editor.not-editing"); return s; }

    // Index of the start/ring/finish segment whose line lies closest to the point.
    private static int nearestTimedSegment(ElytraCourse course, Vec3d point) {
        // Without a start or rings it returns rings.size(), the same after-last-ring anchor used
        // while building.
        if (course.start()==null || course.rings().isEmpty()) return course.rings().size();
        // Segment i runs from the start (i=0) or ring i-1 to ring i, plus one last segment to the
        // finish when it exists; 3 rings with a finish give segments 0..3, without one 0..2.
        int segments=course.rings().size()+(course.finish()==null?0:1); int best=Math.max(0,Math.min(course.rings().size(),segments-1)); double bestDistance=Double.POSITIVE_INFINITY;
        for (int i=0;i<segments;i++) {
            Vec3d a=i==0?course.start().position():course.rings().get(i-1).center();
            Vec3d b=i<course.rings().size()?course.rings().get(i).center():course.finish().center();
            // The strict comparison keeps the earlier segment on a tie.
            double d=distancePointToSegment(point,a,b); if (d<bestDistance) { bestDistance=d; best=i; }
        }
        return best;
    }
    /**
     * Projects p onto the line and clamps t to 0..1; a=(0,0,0), b=(10,0,0), p=(15,2,0) gives
     * t=1.5, clamped to 1, distance sqrt(29)≈5.39. Near-zero segments use the distance to a.
     */
    private static double distancePointToSegment(Vec3d p, Vec3d a, Vec3d b) { Vec3d ab=b.subtract(a); double lengthSquared=ab.lengthSquared(); if (lengthSquared<1.0e-9d) return p.distance(a); double t=Math.max(0.0d,Math.min(1.0d,p.subtract(a).dot(ab)/lengthSquared)); return p.distance(a.add(ab.multiply(t))); }
    /**
     * Copies the portal with a new anchor clamped to at least 0.
     */
    private static BoostPortal withAfter(BoostPortal b, int after) { return new BoostPortal(b.id(),b.center(),b.normal(),b.size(),b.strength(),Math.max(0,after)); }
    /**
     * Removes the session and clears the editor view without any message.
     */
    private void exitSilently(Player player) { sessions.remove(player.getUniqueId()); render.clearEditor(player); }
}
