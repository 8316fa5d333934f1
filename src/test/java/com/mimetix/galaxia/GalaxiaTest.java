/*
 * Robolectric tests of the watch game. Each test launches Galaxia through Screen's shadow, which
 * gives SpaceView a Bitmap-backed surface and its own drawing thread, then drives it with taps,
 * holds and tilts from the test thread. Game state lives in SpaceView statics and in fields the
 * game thread changes every frame, so tests poll with await() and take view.holder's lock when
 * they plant shots or move aliens. Random events are steered through happens, which the
 * replacement SpaceView.rnd consults. @After destroys the surfaces so each test's drawing thread
 * ends before the next test starts.
 */
package com.mimetix.galaxia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Vibrator;
import android.view.View;

import java.security.Permission;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.function.IntPredicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h320dp", shadows = Screen.class)
public class GalaxiaTest {

    /** The game's chances: nextInt(n) gives 0, the event, where this says so, else n - 1. */
    static IntPredicate happens;
    ActivityController<? extends Galaxia> controller;
    Galaxia galaxia;
    SpaceView view;

    @Before
    public void launch() throws Exception {
        // SpaceView's sizes are read from Galaxia's when the class loads, at the first launch.
        launchAgain();
        // happens is static, so it is reset here; otherwise one test's setting would carry into
        // the next.
        happens = n -> false;
        // With happens false, nextInt(n) returns n - 1, the far end of the range (nextInt(50)
        // gives 49), so no random event happens unless a test asks for it.
        SpaceView.rnd = new Random() {
            @Override
            public int nextInt(int n) {
                return happens.test(n) ? 0 : n - 1;
            }
        };
    }

    void launchAgain() throws Exception {
        controller = Screen.launch();
        galaxia = controller.get();
        view = (SpaceView) galaxia.findViewById(R.id.space);
    }

    @After
    public void stop() {
        Screen.stop();
    }

    /**
     * Polls every 10 ms for up to 1000 tries, about ten seconds, because the game thread changes
     * state on its own schedule; the final assert fails on a condition that never came true.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++)
            Thread.sleep(10);
        assertTrue(condition.getAsBoolean());
    }

    /** Cuts the splash short (the launch test sees it whole) and waits for the title. */
    void title() throws InterruptedException {
        SpaceView.splash = 0;
        await(() -> SpaceView.game == SpaceView.TITLE);
    }

    void play() throws InterruptedException {
        title();
        // From the title, a tap at (160, 200) starts a game, as otherTapStartsAGame shows for a
        // tap outside the top third and the control band.
        Screen.tap(galaxia, 160, 200);
    }

    /** An alien's shot placed just above the ship, where the next frame finds it hitting. */
    void shootShip(Alien a) {
        // SpaceView draws each frame under this lock, so both coordinates change between frames
        // and no frame sees one without the other.
        synchronized (view.holder) {
            a.fireX = view.ship.x + 10;
            a.fireY = view.ship.y - 10;
        }
    }

    /** A ship's shot placed on the alien, as if it had flown there. */
    void shoot(Alien a) {
        synchronized (view.holder) {
            view.ship.fireX = a.x + 10;
            view.ship.fireY = a.y + 4;
        }
    }

    /** Pauses the activity and returns the status that Galaxia's onPause exits with. */
    @SuppressWarnings("removal")
    int pauseTrappingExit() {
        // Stays -1 when onPause never calls System.exit.
        int[] status = {-1};
        // An empty checkPermission lets every other check pass, so the runner keeps working; only
        // checkExit records the code and throws, which stops the JVM from ending.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit " + code);
            }
        });
        try {
            // The trapped exit's SecurityException surfaces here as a RuntimeException and is
            // dropped; the array carries the code out of the anonymous class.
            controller.pause();
        } catch (RuntimeException e) {
        } finally {
            // Removed in finally so that later code can exit normally.
            System.setSecurityManager(null);
        }
        return status[0];
    }

    // One test a job (../shared/JOBS.md).

    @Test
    public void launchShowsTheSplashThenTheTitle() throws Exception {
        assertEquals(SpaceView.SPLASH, SpaceView.game);
        assertEquals(320, view.background.getWidth());
        assertNotNull(view.invader3b);
        assertEquals(View.GONE, galaxia.findViewById(R.id.dismiss_overlay).getVisibility());
        assertTrue(shadowOf(Galaxia.sensorManager).hasListener(galaxia));
        await(() -> SpaceView.game == SpaceView.TITLE);
        // the title picture's colour at the centre
        await(() -> Screen.shot(view).getPixel(SpaceView.mwidth, SpaceView.mheight) == 0xff00695c);

        // a surface made again at once leaves one thread drawing
        view.surfaceDestroyed(view.holder);
        view.surfaceCreated(view.holder);
        // getAllStackTraces lists only live threads, so a count of one shows that the destroyed
        // surface's thread has ended.
        assertEquals(1, Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof SpaceView.SpaceThread).count());
    }

    @Test
    public void topThirdTogglesRetroMode() throws Exception {
        title();
        // y = 20 is in the top third of the 320-pixel screen; in retro mode the title frame is
        // black at (5, 300).
        Screen.tap(galaxia, 160, 20);
        assertTrue(SpaceView.retroMode);
        await(() -> Screen.shot(view).getPixel(5, 300) == Color.BLACK);
        // Starting a game in retro mode points the shared sprite images of Spaceship, UFO and
        // Alien at the view's retro bitmaps.
        Screen.tap(galaxia, 160, 200);
        assertSame(view.canon, Spaceship.image);
        assertSame(view.saucer, UFO.images[0]);
        assertSame(view.invader1a, Alien.images[0]);
        assertSame(view.dots1, Alien.fireImages[0]);
    }

    @Test
    public void controlBandTogglesWristControl() throws Exception {
        title();
        Screen.tap(galaxia, 160, SpaceView.mheight + 80);
        assertTrue(SpaceView.wristControl);
        // A second tap on the same spot turns the setting off again, and neither tap leaves the
        // title.
        Screen.tap(galaxia, 160, SpaceView.mheight + 80);
        assertFalse(SpaceView.wristControl);
        assertEquals(SpaceView.TITLE, SpaceView.game);
    }

    @Test
    public void otherTapStartsAGame() throws Exception {
        title();
        // the control band's edge is outside it
        Screen.tap(galaxia, SpaceView.mwidth, SpaceView.mheight + 60);
        // Read under the lock so that the whole starting state comes from one moment between
        // frames. Every shot is at -1, which means none is in flight.
        synchronized (view.holder) {
            assertEquals(SpaceView.PLAY, SpaceView.game);
            assertEquals(0, view.score);
            assertEquals(1, SpaceView.level);
            assertEquals(3, view.ship.life);
            assertEquals(18, Screen.alive(view));
            assertEquals(140, view.ship.x);
            assertEquals(250, view.ship.y);
            assertEquals(-1, view.ship.fireY);
            for (Alien a : view.aliens)
                assertEquals(-1, a.fireY);
            assertFalse(view.ufo.alive);
        }
    }

    @Test
    public void tapsSteerAndFire() throws Exception {
        play();
        // A tap in the middle stops the ship and fires. The following tap at the left edge steers
        // at -6 but can't fire while that shot still rises, so fireY can only have shrunk.
        Screen.tap(galaxia, 160, 200);
        assertEquals(0, view.ship.dir, 0);
        int fireY = view.ship.fireY;
        assertTrue(fireY >= 0);
        Screen.tap(galaxia, 10, 200);
        assertEquals(-6, view.ship.dir, 0);
        assertTrue(view.ship.fireY <= fireY);
        // the shot from the middle meets the fourth column
        await(() -> view.score == 10);
        assertEquals(17, Screen.alive(view));
        // A tap at the right edge steers at +6, the mirror of the left.
        Screen.tap(galaxia, 310, 200);
        assertEquals(6, view.ship.dir, 0);
    }

    @Test
    public void aliensMarchDiveFireAndTheUfoCrosses() throws Exception {
        play();
        // The formation turns as one: every alien's dir is -1 at the same frame, and columns stay
        // Alien.width + 6 apart.
        await(() -> view.aliens[0].dir == -1);
        for (Alien a : view.aliens)
            assertEquals(-1, a.dir);
        assertEquals(Alien.width + 6, view.aliens[1].x - view.aliens[0].x);

        // With every roll an event, the UFO appears and every alien dives with speedY 3 - type and
        // speedX -1 and fires; the rolls are turned off again right after.
        happens = n -> true;
        await(() -> view.ufo.alive);
        happens = n -> false;
        for (Alien a : view.aliens) {
            assertEquals(3 - a.type, a.speedY);
            assertEquals(-1, a.speedX);
            assertTrue(a.fireY >= 0);
        }
        // The UFO flies at a fifth of the screen height less its own height, and moves right.
        assertEquals(SpaceView.height / 5 - UFO.height, view.ufo.y);
        int x = view.ufo.x;
        await(() -> view.ufo.x > x);

        synchronized (view.holder) {
            for (Alien a : view.aliens)
                a.alive = false;
        }
        await(() -> SpaceView.level == 2);
        assertEquals(18, Screen.alive(view));
    }

    @Test
    public void hitsCostLivesThenShieldTheShip() throws Exception {
        play();
        Vibrator vibrator = SpaceView.vibrator;
        // The first hit costs a life, vibrates for 100 ms and raises a shield; a shot that lands
        // under the shield costs nothing, so life is still 2 once the shield is gone.
        shootShip(view.aliens[0]);
        await(() -> view.ship.life == 2);
        assertEquals(100, shadowOf(vibrator).getMilliseconds());
        assertTrue(view.ship.hasShield());
        shootShip(view.aliens[1]);
        await(() -> !view.ship.hasShield());
        assertEquals(2, view.ship.life);

        // a diving alien rams the ship
        synchronized (view.holder) {
            // An alien set on the ship with speedY 1 counts as a diver; the ram kills it, costs a
            // life and vibrates for 50 ms.
            Alien a = view.aliens[2];
            a.x = view.ship.x;
            a.y = view.ship.y;
            a.speedY = 1;
        }
        await(() -> view.ship.life == 1);
        assertFalse(view.aliens[2].alive);
        assertEquals(50, shadowOf(vibrator).getMilliseconds());

        // Only after the ram's shield has gone can the last shot take the last life and end the
        // game.
        await(() -> !view.ship.hasShield());
        shootShip(view.aliens[3]);
        await(() -> SpaceView.game == SpaceView.OVER);
        assertFalse(view.ship.alive);
    }

    @Test
    public void wristControlSteersAndFiresByTilt() throws Exception {
        title();
        // Tilt does nothing until wrist control is on. Once it is, an x tilt of 2 sets dir to -2,
        // of opposite sign, and a tap at the left edge no longer steers.
        Screen.tilt(2, 0);
        assertEquals(0, view.ship.dir, 0);
        Screen.tap(galaxia, 160, SpaceView.mheight + 80);
        Screen.tap(galaxia, 160, 200);
        Screen.tilt(2, 0);
        assertEquals(-2, view.ship.dir, 0);
        assertTrue(view.ship.fireY >= 0);
        Screen.tap(galaxia, 10, 200);
        assertEquals(-2, view.ship.dir, 0);
    }

    @Test
    @Config(qualifiers = "w320dp-h320dp-round")
    public void roundScreenCurvesTheShipsTrack() throws Exception {
        // The round qualifier makes Galaxia report a round display; steering left to view.border
        // lifts the ship above its start height of 250.
        assertTrue(Galaxia.roundDisplay);
        play();
        Screen.tap(galaxia, 10, 200);
        await(() -> view.ship.x <= view.border);
        assertTrue(view.ship.y < 250);
    }

    @Test
    public void longPressPausesAndTheOverlayQuits() throws Exception {
        play();
        View overlay = galaxia.findViewById(R.id.dismiss_overlay);
        // A long press pauses the game and shows the overlay; an alien's x, read under the lock,
        // is unchanged 200 ms later.
        Screen.hold(galaxia, 160, 200);
        assertTrue(SpaceView.pause);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        int x;
        synchronized (view.holder) {
            x = view.aliens[0].x;
        }
        Thread.sleep(200);
        assertEquals(x, view.aliens[0].x);

        // The overlay's exit area starts at getHeight() * 2 / 3, 213 on 320 pixels; y = 50 is
        // above it, so this tap only hides the overlay and resumes the game.
        Screen.tap(galaxia, 160, 50);
        assertFalse(SpaceView.pause);
        assertEquals(View.GONE, overlay.getVisibility());

        Screen.hold(galaxia, 160, 200);
        // y = 300 is inside the exit area, so this tap finishes the activity, and onPause then
        // exits with status 0.
        Screen.tap(galaxia, 160, 300);
        assertTrue(galaxia.isFinishing());
        assertEquals(0, pauseTrappingExit());
    }

    @Test
    public void gameOverIgnoresTapsFor40Frames() throws Exception {
        play();
        synchronized (view.holder) {
            view.ship.life = 1;
        }
        shootShip(view.aliens[0]);
        await(() -> SpaceView.game == SpaceView.OVER);
        // Taps are ignored while gameOverCount is under 40; once it reaches 40, a tap goes back to
        // the title.
        assertTrue(view.gameOverCount < 40);
        Screen.tap(galaxia, 160, 200);
        assertEquals(SpaceView.OVER, SpaceView.game);
        await(() -> view.gameOverCount >= 40);
        Screen.tap(galaxia, 160, 200);
        assertEquals(SpaceView.TITLE, SpaceView.game);
    }

    @Test
    public void pauseSavesTheSettingsAndTheNextLaunchReadsThem() throws Exception {
        SpaceView.hiscore = 50;
        SpaceView.retroMode = true;
        SpaceView.wristControl = true;
        pauseTrappingExit();
        // The statics are cleared after the trapped onPause has saved them, so a matching value
        // after relaunch must have been read back from storage.
        SpaceView.hiscore = 0;
        SpaceView.retroMode = false;
        SpaceView.wristControl = false;
        launchAgain();
        assertEquals(50, SpaceView.hiscore);
        assertTrue(SpaceView.retroMode);
        assertTrue(SpaceView.wristControl);
    }

    // The rules the jobs rest on.

    @Test
    public void shotsMeetTheUfoAndAliensShotsButNotWhatIsGone() throws Exception {
        play();
        synchronized (view.holder) {
            // dir 0 keeps the UFO still at (140, 40), and the ship's shot at (150, 45) lies inside
            // it; the hit scores 100.
            view.ufo.show(140, 40, 0);
            view.ship.fireX = 150;
            view.ship.fireY = 45;
        }
        await(() -> !view.ufo.alive);
        assertEquals(100, view.score);

        // an alien's shot on its way to the ship meets the ship's shot: both go
        Alien a = view.aliens[0];
        // The alien's shot falls near the ship's column while the tap fires a shot upward; when
        // they meet both are cleared, and the ship keeps its three lives.
        synchronized (view.holder) {
            a.fireX = view.ship.x + 15;
            a.fireY = 160;
        }
        Screen.tap(galaxia, 160, 200);
        await(() -> a.fireY < 0);
        assertTrue(view.ship.fireY < 0);
        assertEquals(3, view.ship.life);

        // a shot that left the top hits nothing that comes in there after it
        Alien diver = view.aliens[17];
        // A shot at y = 2 leaves the top on the next frame, and the diver falls in from y = -60 at
        // 3 pixels a frame; it passes that spot unhit, so the score stays 100.
        synchronized (view.holder) {
            view.ship.fireX = 150;
            view.ship.fireY = 2;
            diver.x = 140;
            diver.y = -60;
            diver.speedX = 0;
            diver.speedY = 3;
        }
        await(() -> diver.y > 40);
        assertTrue(diver.alive);
        assertEquals(100, view.score);
    }

    @Test
    public void formationHoldsFireUntilOneIsGoneAndDiversReenterFaster() throws Exception {
        play();
        // the fire odds here are multiples of 50, the dive odds are not
        happens = n -> n % 50 == 0;
        // For 300 ms the formation is full and no alien fires, even though every fire roll
        // succeeds.
        Thread.sleep(300);
        for (Alien a : view.aliens)
            assertEquals(-1, a.fireY);
        synchronized (view.holder) {
            // With one alien gone, aliens[5] opens fire on the same rolls.
            view.aliens[0].alive = false;
        }
        await(() -> view.aliens[5].fireY >= 0);
        happens = n -> false;

        // An alien that leaves the bottom at speedY 1 comes back above the top at speedY 2, within
        // one alien width of the centre.
        Alien a = view.aliens[17];
        synchronized (view.holder) {
            a.y = SpaceView.height - 1;
            a.speedY = 1;
        }
        await(() -> a.y < 0);
        assertEquals(2, a.speedY);
        assertTrue(Math.abs(a.x - SpaceView.mwidth) <= Alien.width);
    }

    @Test
    public void scoreBeatsTheHiscoreOnlyAboveIt() throws Exception {
        play();
        // A score of 10, below a hiscore of 1000, neither wins nor changes it; with the hiscore at
        // 15, a score of 20 sets win and becomes the hiscore.
        SpaceView.hiscore = 1000;
        shoot(view.aliens[12]);
        await(() -> view.score == 10);
        assertFalse(SpaceView.win);
        assertEquals(1000, SpaceView.hiscore);

        SpaceView.hiscore = 15;
        shoot(view.aliens[13]);
        await(() -> view.score == 20);
        assertTrue(SpaceView.win);
        assertEquals(20, SpaceView.hiscore);
    }

    @Test
    public void spaceshipRules() {
        // Runs without the game thread. Life goes 3, then 2 with a shield, so the second hit costs
        // nothing; with the shield cleared by hand, the last two hits take the last lives.
        Spaceship ship = new Spaceship(8);
        ship.show(140, 250);
        ship.hit();
        ship.hit();
        assertEquals(2, ship.life);
        ship.shield = 0;
        ship.hit();
        ship.shield = 0;
        ship.hit();
        assertFalse(ship.alive);

        ship.show(140, 250);
        // On a move, a speed of -6 eases by 0.5 to -5.5, while a speed of 3 is kept as it is.
        ship.dir = -6;
        ship.move();
        assertEquals(-5.5, ship.dir, 0);
        ship.dir = 3;
        ship.move();
        assertEquals(3, ship.dir, 0);

        // A second fire doesn't restart a shot in flight, so after one moveFire the shot is 8
        // pixels higher, the 8 given to the constructor.
        ship.fire();
        int fireY = ship.fireY;
        ship.moveFire();
        ship.fire();
        assertEquals(fireY - 8, ship.fireY);

        // On a round display, y stays at 250 while the ship is centred and rises by
        // Spaceship.height at the right edge; finally restores the static for later tests.
        Galaxia.roundDisplay = true;
        try {
            ship.x = SpaceView.mwidth - Spaceship.mwidth;
            ship.dir = 0;
            ship.move();
            assertEquals(250, ship.y);
            ship.x = SpaceView.width - Spaceship.mwidth;
            ship.move();
            assertEquals(250 - Spaceship.height, ship.y);
        } finally {
            Galaxia.roundDisplay = false;
        }
    }

    @Test
    public void alienAndUfoRules() {
        // Shown at (100, 50) with dir -1, the alien moves to x 99; with speedX 1 and speedY 2 set,
        // the next move reaches (100, 52).
        Alien alien = new Alien(0);
        alien.show(100, 50, -1);
        alien.move();
        assertEquals(99, alien.x);
        alien.speedX = 1;
        alien.speedY = 2;
        alien.move();
        assertEquals(100, alien.x);
        assertEquals(52, alien.y);

        // The shot starts at y + Alien.height, and a second fire doesn't restart it, so one
        // moveFire leaves it fireSpeed lower.
        alien.resetFire();
        alien.fire();
        alien.moveFire();
        alien.fire();
        assertEquals(52 + Alien.height + Alien.fireSpeed, alien.fireY);

        // Shown one width off the left edge and heading right at speed 3, the UFO is at 3 -
        // UFO.width after one move.
        UFO ufo = new UFO(3);
        ufo.show(-UFO.width, 44, 1);
        assertTrue(ufo.alive);
        ufo.move();
        assertEquals(3 - UFO.width, ufo.x);
        ufo.remove();
        assertFalse(ufo.alive);
    }
}
