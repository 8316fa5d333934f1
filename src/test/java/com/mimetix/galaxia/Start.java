/*
 * Plays a scripted session as a JUnit test. The kept preferences are copied into the app's data
 * directory before launch, and a listener copies the file back on every change. Each move line
 * then goes through Screen's helpers, and the game state is printed after it. Lines whose first
 * word isn't a known move, blank ones included, are skipped without output.
 */
package com.mimetix.galaxia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The start: plays the game on a 320 x 320 px watch (round with -Dround=true) with the moves read
 * from the file named by -Dmoves, one a line: tap X Y, hold X Y, tilt X Y, wait MS, shot NAME.
 * The preferences file is kept as target/galaxia.xml from one run to the next.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h320dp", shadows = Screen.class)
public class Start {

    /**
     * state() indexes this by SpaceView.game, so the order must match those constants' values.
     */
    static final String[] SCREENS = {"SPLASH", "TITLE", "PLAY", "OVER"};
    /**
     * Held in a field because SharedPreferences keeps its listeners only weakly; a local lambda
     * could be collected and stop copying.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener saved;

    @Test
    public void play() throws Exception {
        // Boolean.getBoolean is true only when the system property round is the string true.
        if (Boolean.getBoolean("round"))
            RuntimeEnvironment.setQualifiers("+round");
        Context context = RuntimeEnvironment.getApplication();
        Path kept = Paths.get("target", "galaxia.xml").toAbsolutePath();
        Path prefs = new File(context.getDataDir(), "shared_prefs/galaxia.xml").toPath();
        // Copied before launch, so the game reads the last run's hiscore and settings.
        if (Files.exists(kept)) {
            Files.createDirectories(prefs.getParent());
            Files.copy(kept, prefs, StandardCopyOption.REPLACE_EXISTING);
        }
        // Each change copies the whole preferences file back, so target/galaxia.xml stays current
        // even if the run ends abruptly.
        saved = (p, key) -> {
            try {
                Files.copy(prefs, kept, StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        };
        context.getSharedPreferences("galaxia", Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(saved);

        ActivityController<? extends Galaxia> controller = Screen.launch();
        Galaxia galaxia = controller.get();
        SpaceView view = (SpaceView) galaxia.findViewById(R.id.space);
        System.out.println("start " + state(galaxia, view));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("moves")))) {
            // A blank line splits to a single empty word, which falls to default and is skipped.
            String[] move = line.trim().split("\\s+");
            switch (move[0]) {
                case "tap":
                    Screen.tap(galaxia, Integer.parseInt(move[1]), Integer.parseInt(move[2]));
                    break;
                case "hold":
                    Screen.hold(galaxia, Integer.parseInt(move[1]), Integer.parseInt(move[2]));
                    break;
                case "tilt":
                    Screen.tilt(Float.parseFloat(move[1]), Float.parseFloat(move[2]));
                    break;
                case "wait":
                    // Real time passes for the game thread, then the main looper runs what was
                    // posted meanwhile.
                    Thread.sleep(Long.parseLong(move[1]));
                    shadowOf(Looper.getMainLooper()).idle();
                    break;
                case "shot":
                    // The frame is copied, then the layout's views, the overlay among them, are
                    // drawn over the copy.
                    Bitmap shot = Screen.shot(view);
                    galaxia.findViewById(R.id.watch_view_stub).draw(new Canvas(shot));
                    // Written as target/NAME.png; PNG is lossless, so the quality of 100 has no
                    // effect.
                    try (OutputStream out = new FileOutputStream(new File("target", move[1] + ".png"))) {
                        shot.compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                    break;
                default:
                    continue;
            }
            System.out.println(line.trim() + ": " + state(galaxia, view));
            // The system takes a finishing activity through its lifecycle: Galaxia's onPause
            // saves the settings and ends the process.
            if (galaxia.isFinishing())
                controller.pause().stop().destroy();
        }
    }

    /**
     * Reads the fields without the holder lock, so a value can come from the middle of a frame.
     */
    static String state(Activity galaxia, SpaceView view) {
        return String.format("screen=%s score=%d hiscore=%d level=%d lives=%d aliens=%d paused=%b retro=%b wrist=%b overlay=%s",
                SCREENS[SpaceView.game], view.score, SpaceView.hiscore, SpaceView.level, view.ship.life, Screen.alive(view),
                SpaceView.pause, SpaceView.retroMode, SpaceView.wristControl,
                galaxia.findViewById(R.id.dismiss_overlay).getVisibility() == View.VISIBLE ? "shown" : "hidden");
    }
}
