/*
 * Runs the whole arcade shooter on a SurfaceView. A background thread redraws about every 33 ms
 * and, depending on the static game state, draws a fading splash logo, the title screen, one step
 * of play or the game-over screen. The touch handler and the render loop share these fields, and
 * startGame runs under the holder lock that the loop holds while drawing. Sizes and images live in
 * static fields of the sprite classes: the constructor scales the sizes to the screen, and
 * startGame picks one of two art sets. The state moves from SPLASH to TITLE to PLAY to OVER and
 * back to TITLE.
 */
package com.mimetix.galaxia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Random;

public class SpaceView extends SurfaceView implements SurfaceHolder.Callback {

    static Vibrator vibrator;
    /**
     * Screen size is copied from Galaxia when this class loads, so it must already be set there by
     * then; every layout value below derives from it.
     */
    static int width = Galaxia.width;
    static int height = Galaxia.height;
    static int mwidth = width /2;
    static int mheight = height /2;
    /**
     * Game states; showTitle never returns to SPLASH, so SPLASH only occurs after construction.
     */
    final static int SPLASH = 0, TITLE = 1, PLAY = 2, OVER = 3;
    /**
     * Target frame time in milliseconds, about 30 frames a second.
     */
    final static int DELAY = 33;
    /**
     * Countdown for the splash logo; the constructor sets it to 1000 and drawSplash subtracts 12
     * per frame.
     */
    static int splash = 0;
    static Random rnd = new Random();
    /**
     * Scale from a 320-pixel-high reference screen; a 640-pixel-high screen gives 2.0 and doubles
     * every sprite size.
     */
    static float factor = height/320f;
    /**
     * Toggled by taps on the title screen; startGame reads it to pick the images, and every frame
     * reads it to pick the background.
     */
    static boolean retroMode = false;
    /**
     * When set, taps during play neither steer nor fire.
     */
    static boolean wristControl = false;
    /**
     * Cleared by a tap during play or by startGame; while it is set, the loop draws PAUSED instead
     * of advancing play.
     */
    static boolean pause = false;

    /**
     * Unscaled sprite sizes, captured when this class loads and before the constructor overwrites
     * the sprite classes' sizes, so a second SpaceView scales from the same base and not twice.
     */
    static float shipWidth = Spaceship.width;
    static float shipHeight = Spaceship.height;
    static float alienWidth = Alien.width;
    static float alienHeight = Alien.height;
    static float ufoWidth = UFO.width;
    static float ufoHeight = UFO.height;

    static int game = TITLE;
    static int level=1;
    /**
     * Static, so the best score survives new games and new views for the life of the process; it
     * is not stored anywhere.
     */
    static int hiscore = 0;
    /**
     * Set once the running score passes hiscore and kept until the next startGame; it decides
     * which game-over text is shown.
     */
    static boolean win = false;

    SurfaceHolder holder;
    Paint paint = new Paint();
    Paint textPaint = new Paint();
    Paint ctextPaint = new Paint();
    Paint overPaint = new Paint();
    Paint splashPaint = new Paint();
    /**
     * Three rows of six, matching the loops in setupAliens.
     */
    final static int ALIEN_COUNT = 18;

    Alien[] aliens = new Alien[ALIEN_COUNT];
    Star[] stars = new Star[24];
    Spaceship ship = new Spaceship(height/40);
    UFO ufo = new UFO(3);

    /**
     * Volatile because the UI thread clears it in surfaceDestroyed while SpaceThread reads it on
     * every pass.
     */
    volatile boolean running = false;
    SpaceThread thread;
    /**
     * Left edge of a 280-pixel-wide block centred on the screen; a width of 480 gives 100. It is
     * negative on screens narrower than 280.
     */
    int border = (width-280)/2;
    /**
     * Screen thirds used for tap steering.
     */
    int leftBorder = width/3;
    int rightBorder = width - leftBorder;

    int score=0;
    int scoreX = mwidth;
    int scoreY = height/12;
    String ins = "Tap to insert coin. Long press to quit game.";
    /**
     * Rough pixel length of the scrolling line; once insX falls below its negative, the line
     * restarts at the right edge.
     */
    int insSize = width * 2;
    int insX = width + 10;
    int insY = height - 30;

    String credits = "If you like our game, please check out Invaders Watch - Space Invaders watch faces for Android Wear!";
    int creditsSize = width * 4;
    int creditsX = 0;
    int creditsY = height - 30;

    /**
     * Frames drawn since game over; it gates the restart tap, the explosion and the letter reveal.
     */
    int gameOverCount = 0;

    Bitmap background;
    Bitmap title;
    Bitmap logo;
    Bitmap alienExplode;
    Bitmap ufoExplode;
    Bitmap spaceship;
    Bitmap ufo1;
    Bitmap ufo2;
    Bitmap alien1a;
    Bitmap alien1b;
    Bitmap alien2a;
    Bitmap alien2b;
    Bitmap alien3a;
    Bitmap alien3b;
    Bitmap laser1;
    Bitmap laser2;
    Bitmap canon;
    Bitmap saucer;
    Bitmap invader1a;
    Bitmap invader1b;
    Bitmap invader2a;
    Bitmap invader2b;
    Bitmap invader3a;
    Bitmap invader3b;
    Bitmap dots1;
    Bitmap dots2;

    public SpaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Start at the splash screen; with 12 subtracted per frame, the logo shows for 84 frames
        // and stays fully opaque until the count drops below 256.
        splash = 1000;
        game = SPLASH;

        holder = getHolder();
        holder.addCallback(this);
        vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        // Scale sprite sizes to the screen height
        Spaceship.width = (int)(shipWidth * factor);
        Spaceship.height = (int)(shipHeight * factor);
        Alien.width = (int)(alienWidth * factor);
        Alien.height = (int)(alienHeight * factor);
        UFO.width = (int)(ufoWidth * factor);
        UFO.height = (int)(ufoHeight * factor);

        // Each image is decoded and scaled once here to the size it is drawn at, so the render
        // loop only blits; background, title and logo use fixed pixel sizes that do not follow
        // factor.
        background = getBitmap(R.drawable.space, 320, 320);
        title = getBitmap(R.drawable.title, 280, 140);
        logo = getBitmap(R.drawable.logo, 280, 60);
        // Explosion frames are 20 pixels larger each way, and drawGameOver draws them 10 pixels up
        // and left of the ship to centre them on it.
        Spaceship.explodeImages[0] = getBitmap(R.drawable.explosion1, Spaceship.width + 20, Spaceship.height + 20);
        Spaceship.explodeImages[1] = getBitmap(R.drawable.explosion2, Spaceship.width + 20, Spaceship.height + 20);
        alienExplode = getBitmap(R.drawable.explode, Alien.width, Alien.height);
        ufoExplode = getBitmap(R.drawable.ufoexplode, UFO.width, UFO.height);
        spaceship = getBitmap(R.drawable.ship, Spaceship.width, Spaceship.height);
        ufo1 = getBitmap(R.drawable.ufo1, UFO.width, UFO.height);
        ufo2 = getBitmap(R.drawable.ufo2, UFO.width, UFO.height);
        alien1a = getBitmap(R.drawable.alien1a, Alien.width, Alien.height);
        alien1b = getBitmap(R.drawable.alien1b, Alien.width, Alien.height);
        alien2a = getBitmap(R.drawable.alien2a, Alien.width, Alien.height);
        alien2b = getBitmap(R.drawable.alien2b, Alien.width, Alien.height);
        alien3a = getBitmap(R.drawable.alien3a, Alien.width, Alien.height);
        alien3b = getBitmap(R.drawable.alien3b, Alien.width, Alien.height);
        laser1 = getBitmap(R.drawable.laser1, Alien.fireWidth, Alien.fireHeight);
        laser2 = getBitmap(R.drawable.laser2, Alien.fireWidth, Alien.fireHeight);        
        canon = getBitmap(R.drawable.canon, Spaceship.width, Spaceship.height);
        saucer = getBitmap(R.drawable.saucer, UFO.width, UFO.height);
        invader1a = getBitmap(R.drawable.invader1a, Alien.width, Alien.height);
        invader1b = getBitmap(R.drawable.invader1b, Alien.width, Alien.height);
        invader2a = getBitmap(R.drawable.invader2a, Alien.width, Alien.height);
        invader2b = getBitmap(R.drawable.invader2b, Alien.width, Alien.height);
        invader3a = getBitmap(R.drawable.invader3a, Alien.width, Alien.height);
        invader3b = getBitmap(R.drawable.invader3b, Alien.width, Alien.height);
        dots1 = getBitmap(R.drawable.dots1, Alien.fireWidth, Alien.fireHeight);
        dots2 = getBitmap(R.drawable.dots2, Alien.fireWidth, Alien.fireHeight);        

        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "printchar.ttf");
        
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(width/21);
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(typeface);

        ctextPaint.setAntiAlias(true);
        ctextPaint.setTextSize(width/21);
        ctextPaint.setColor(Color.WHITE);
        ctextPaint.setTypeface(typeface);
        ctextPaint.setTextAlign(Paint.Align.CENTER);

        overPaint.setAntiAlias(true);
        overPaint.setColor(Color.RED);
        overPaint.setTextSize(width/11);
        overPaint.setTextAlign(Paint.Align.CENTER);
        overPaint.setTypeface(typeface);

        // Alien type is i/6, so indices 0-5 are type 0, 6-11 type 1 and 12-17 type 2, the same
        // rows that setupAliens places them in.
        for (int i=0; i<aliens.length; i++)
            aliens[i] = new Alien(i/6);

        // Stars get a random position, a fall speed of 2 or 3 pixels per frame and a light colour
        // with each channel in 128..255.
        for (int i=0; i<stars.length; i++) {
            int color = Color.rgb(rnd.nextInt(128) + 128, rnd.nextInt(128) + 128, rnd.nextInt(128) + 128);
            stars[i] = new Star(rnd.nextInt(width), rnd.nextInt(height), rnd.nextInt(2) + 2, color);
        }
    }

    private final Bitmap getBitmap(int id, int w) {
        return getBitmap(id, w, w);
    }
    /**
     * Decodes the full resource, then scales it with filtering; this class keeps only the scaled
     * bitmap.
     */
    private final Bitmap getBitmap(int id, int w, int h) {
        return Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), id), w, h, true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        int x = (int)event.getX();
        int y = (int)event.getY();
        // What a touch means depends on the state; any state other than TITLE and OVER goes to the
        // default branch.
        switch (game) {
            case TITLE:
                if (action == MotionEvent.ACTION_DOWN) {
                    // The top third toggles the art set, and the band around the control label
                    // drawn at mheight+90 toggles wrist control; any other tap starts a game.
                    if (y < height / 3)
                        retroMode = !retroMode;
                    else if (y > mheight + 60 && y < mheight + 100 && x > width / 4 && x < width * 3/4) {
                        wristControl = !wristControl;
                    } else {
                        // startGame rebuilds the aliens, ship and images, so it takes the holder
                        // lock that SpaceThread holds while drawing and never runs in the middle
                        // of a frame.
                        synchronized (holder) {
                            startGame();
                        }
                    }
                }
                break;

            case OVER:
                // Taps are ignored for the first 40 game-over frames, about 1.3 seconds.
                if (gameOverCount >= 40) {
                    if (action == MotionEvent.ACTION_DOWN)
                        showTitle();
                }
                break;

            default:
                if (action == MotionEvent.ACTION_DOWN) {
                    // A tap while paused only unpauses; the method returns before any steering or
                    // firing.
                    if (pause) {
                        pause = !pause;
                        return super.onTouchEvent(event);
                    }

                    // With wrist control on, taps during play do nothing here.
                    if (!wristControl) {
                        // Left third steers left, right third steers right, middle stops
                        if (x < leftBorder)
                            ship.dir = -6;
                        else if (x > rightBorder)
                            ship.dir = 6;
                        else
                            ship.dir = 0;
                        // Every such tap also calls fire; whether a new shot starts is up to
                        // Spaceship.fire.
                        ship.fire();

                    }
                }
                break;
        }

        return super.onTouchEvent(event);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A new thread starts for each surface; surfaceDestroyed clears running and waits for
        // its loop to end.
        running = true;
        thread = new SpaceThread();
        thread.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing running makes the loop exit after its current frame, and join blocks the UI
        // thread until that happens; an interrupted join is swallowed.
        running = false;
        try {
            thread.join();
        } catch (Exception e) {
        }
    }

    private void showTitle() {
        // Restarts the hint scroll just off the right edge each time the title appears.
        game = TITLE;
        insX = width + 10;
    }

    /**
     * Resets score, level and flags, restores all 18 aliens and clears their shots, places the
     * ship centred 70 pixels above the bottom and hides the UFO.
     */
    private void startGame() {
        game = PLAY;
        level = 1;
        score = 0;
        win = false;
        pause = false;
        setupAliens();
        for (Alien a:aliens)
            a.resetFire();
        ship.show((width - Spaceship.width)/2, height - 70);
        ufo.remove();

        // The images are static on the sprite classes, so this choice applies to every instance
        // until the next game; retro mode uses one saucer image for both UFO frames.
        if (retroMode) {
            Spaceship.image = canon;
            UFO.images[0] = saucer;
            UFO.images[1] = saucer;
            Alien.images[0] = invader1a;
            Alien.images[1] = invader1b;
            Alien.images[2] = invader2a;
            Alien.images[3] = invader2b;
            Alien.images[4] = invader3a;
            Alien.images[5] = invader3b;
            Alien.fireImages[0] = dots1;
            Alien.fireImages[1] = dots2;
        } else {
            Spaceship.image = spaceship;
            UFO.images[0] = ufo1;
            UFO.images[1] = ufo2;
            Alien.images[0] = alien1a;
            Alien.images[1] = alien1b;
            Alien.images[2] = alien2a;
            Alien.images[3] = alien2b;
            Alien.images[4] = alien3a;
            Alien.images[5] = alien3b;
            Alien.fireImages[0] = laser1;
            Alien.fireImages[1] = laser2;
        }
    }

    private void stopGame() {
        vibrator.vibrate(200);
        gameOverCount = 0;
        game = OVER;
        creditsX = width + 50;
    }

    private void setupAliens() {
        // Alien i*6+j sits in row i, column j, with 6-pixel gaps; for example, index 13 is row 2,
        // column 1, at x = Alien.width + 6 + border and y = height/5 + 2*(Alien.height + 6).
        for (int i=0; i<3; i++) {
            for (int j=0; j<6; j++) {
                aliens[i*6+j].show(j*(Alien.width+6)+border, i*(Alien.height+6)+height/5, 1);
            }
        }
    }

    private void addScore(int points) {
        // hiscore follows the score upward during play, so a new record already appears on the
        // title's HI line after the game.
        score += points;
        if (hiscore < score) {
            win = true;
            hiscore = score;
        }
    }

    private void drawSplash(Canvas canvas) {
        if (splash > 0) {
            // Alpha is clamped to 255 while the counter is above it, then follows the counter
            // down, which fades the logo out.
            splashPaint.setAlpha((splash <= 255) ? splash : 255);
            canvas.drawBitmap(logo, (width-280)/2, mheight-30, splashPaint);
            splash -= 12;
        } else {
            // Once the counter passes zero, the title takes over; the counter is not reset.
            game = TITLE;
        }
    }

    private void drawTitle(Canvas canvas) {
        canvas.drawBitmap(title, (width-280)/2, mheight-70, null);
        canvas.drawText("Nova Arcade Presents", mwidth, mheight - 75, ctextPaint);
        canvas.drawText(wristControl ? "WRIST CONTROL" : "TAP CONTROL", mwidth, mheight + 90, ctextPaint);

        // The hint scrolls left 3 pixels per frame and wraps to the right edge once it is insSize
        // pixels past the left edge.
        canvas.drawText(ins, insX, insY, textPaint);
        insX -= 3;
        if (insX < -insSize)
            insX = width;
    }

    private void drawGame(Canvas canvas) {
        // changeDir records whether any formation alien touched a side this frame; alive counts
        // the aliens still alive after this frame's hits.
        boolean changeDir = false;
        int alive = 0;

        // The ship's shot is checked against the UFO first: a hit scores 100, draws the blast for
        // this frame only, removes the UFO and clears the shot before the aliens are tested.
        if (ufo.alive) {
            if (ship.fireRect.intersect(ufo.x, ufo.y, ufo.x + UFO.width, ufo.y + UFO.height)) {
                vibrator.vibrate(100);
                addScore(100);
                canvas.drawBitmap(ufoExplode, ufo.x, ufo.y, null);
                ufo.remove();
                ship.resetFire();
            }
        }

        for (int i = 0; i < aliens.length; i++) {
            Alien a = aliens[i];
            // A shot that hits an alien scores 10 and ends the shot, and the alien's explosion is
            // drawn for this frame.
            if (a.alive && !ship.fireRect.isEmpty()) {
                if  (ship.fireRect.intersect(a.x, a.y, a.x + Alien.width, a.y + Alien.height)) {
                    a.alive = false;
                    canvas.drawBitmap(alienExplode, a.x, a.y, null);
                    ship.resetFire();
                    addScore(10);
                } else
                    a.draw(canvas);
            } else 
                a.draw(canvas);

            // A player shot and an alien shot that overlap cancel each other.
            if (!a.fireRect.isEmpty() && !ship.fireRect.isEmpty()) {
                if (ship.fireRect.intersect(a.fireRect)) {
                    ship.resetFire();
                    a.resetFire();
                }
            }
            
            // Only a diving alien (speedY > 0) can ram the ship, and only while the shield is
            // down; the alien dies and the ship takes a hit, which ends the game if the ship is no
            // longer alive.
            if (a.alive && a.speedY > 0 && !ship.hasShield() ) {
                Rect r = new Rect(a.x, a.y, a.x + Alien.width, a.y + Alien.height);
                if (r.intersect(ship.x, ship.y, ship.x + Spaceship.width, ship.y + Spaceship.height)) {
                    vibrator.vibrate(50);
                    ship.hit();
                    a.alive = false;
                    canvas.drawBitmap(alienExplode, a.x, a.y, null);

                    if (!ship.alive)
                        stopGame();
                }
            }

            // Formation aliens have speedY 0 and check the side borders; diving ones follow their
            // own path instead.
            if (a.alive) {
                alive++;
                a.move();
                if (a.speedY > 0) {
                    // Diving alien: may swerve once past mid-screen
                    if (!a.flipped && a.y > mheight && rnd.nextInt(25) == 0) {
                        a.flipped = true;
                        // speedX becomes -1, 0 or 1; a straight drop at speed 2 becomes 3, the cap
                        // used here.
                        a.speedX = rnd.nextInt(3) - 1;
                        if (a.speedX == 0 && a.speedY < 3)
                            a.speedY++;
                    }
                    // Off screen: re-enter from the top centre, a little faster
                    if (a.y > height || (a.x < -Alien.width || a.x > width)) { 
                        // The re-entry x lies within half an alien width of the centre; speedY
                        // grows by one per pass up to 3, so each lap falls faster.
                        a.x = mwidth - (Alien.width / 2) + rnd.nextInt(Alien.width); 
                        a.y = -Alien.height; 
                        a.flipped = false;
                        a.speedX = rnd.nextBoolean() ? 1 : -1;
                        if (a.speedY < 3)
                            a.speedY++;
                    }
                } else {
                    // Touching either border only flags the turn; all directions flip after the
                    // loop, so the formation turns together.
                    if (a.x <= border || a.x >= width - Alien.width - border)
                        changeDir = true;
                }
            }
        }

        // Clearing the wave advances the level and restores the formation; dives and firing resume
        // on the next frame.
        if (alive <= 0) {
            level++;
            setupAliens();
        } else {
            for (Alien a:aliens) {
                if (a.alive) {
                    // Chance per frame that each live alien starts a dive, floored at 1 in 100;
                    // with 18 alive on level 1 it is 1 in 18*30+1500-100 = 1940, and it rises as
                    // aliens die and levels climb.
                    int odds = alive * 30 + 1500 - level * 100;
                    if (rnd.nextInt((odds > 100) ? odds : 100) == 0) {
                        a.speedX = a.dir;
                        // A diver keeps its formation direction sideways; type 0 falls at 3 pixels
                        // per frame and type 2 at 1.
                        a.speedY = 3 - a.type;
                    }
                    if (a.speedY > 0) {
                        // Divers fire with a chance per frame of 1 in 100 for type 0 up to 1 in
                        // 300 for type 2.
                        if (rnd.nextInt((a.type+1)*100) == 0)
                            a.fire();
                    } else {
                            // Formation aliens hold fire until the first alien is destroyed. With
                            // 3 alive the chance is 1 in 150; with 12 alive on level 2 it is 1 in
                            // 600+1000-200 = 1400.
                            if (alive < ALIEN_COUNT) {
                                if (alive <= 5) {
                                    if (rnd.nextInt(alive * 50) == 0)
                                        a.fire();
                                } else {
                                    odds = alive * 50 + 1000 - level * 100;
                                    if (rnd.nextInt((odds > 100) ? odds : 100) == 0)
                                        a.fire();
                                }
                            }
                    }
                }

                // Shots advance for every alien, alive or not, so a shot in flight keeps going
                // after its alien dies.
                a.moveFire();
                // An alien shot hurts the ship only when the shield is down; the shot is cleared
                // on impact or once it is below the screen.
                if (!ship.hasShield() && !a.fireRect.isEmpty() && a.fireRect.intersect(ship.x, ship.y, ship.x + Spaceship.width, ship.y + Spaceship.height)) {
                    vibrator.vibrate(100);
                    ship.hit();
                    a.resetFire();

                    if (!ship.alive)
                        stopGame();
                }

                if (a.fireY > height)
                    a.resetFire();
            }

            // Every alien's dir is negated, dead and diving ones included, which keeps the
            // formation moving in step.
            if (changeDir)
                for (Alien a:aliens)
                    a.dir = a.dir * -1 ;

            // While aliens remain and no UFO is out, one appears on average every 500 frames,
            // entering from a random side just above the top row and heading inward.
            if (!ufo.alive && rnd.nextInt(500) == 0) {
                if (rnd.nextInt(2) == 0)
                    ufo.show(-UFO.width, height / 5 - UFO.height, 1);
                else
                    ufo.show(width, height / 5 - UFO.height, -1);
            }
        }

        // The ship moves only while it has not reached the border on the side it is heading to. It
        // is then clamped to the screen, which matters when border is negative or a step
        // overshoots.
        if ((ship.x > border && ship.dir < 0) || (ship.x < width - Spaceship.width - border && ship.dir > 0)) {
            ship.move();
            if (ship.x < 0)
                ship.x = 0;
            else if (ship.x > width - Spaceship.width)
                ship.x = width - Spaceship.width;
        }
        // A shot that left the top last frame is no longer in flight.
        if (ship.fireY < 0)
            ship.resetFire();
        ship.draw(canvas); 
        ship.moveFire();

        // The UFO is drawn, then moved, and removed once it is wholly past either edge.
        if (ufo.alive) {
            ufo.draw(canvas);
            ufo.move();
            if (ufo.x < -UFO.width || ufo.x > width)
                ufo.remove();
        }            
    }

    private void drawGameOver(Canvas canvas) {
        // For the first 30 frames, one of the two explosion frames is picked at random each frame,
        // so the blast flickers.
        if (gameOverCount < 30)
            canvas.drawBitmap(Spaceship.explodeImages[rnd.nextInt(2)], ship.x-10, ship.y-10, null);

        // In the reveal, gameOverCount 45 shows "GAME" (45/10 = 4 letters), and all nine letters
        // show from 90 on.
        if (win) {
            canvas.drawText("High Score!", mwidth, mheight - 20, overPaint);
            canvas.drawText("New high score: " + hiscore, mwidth, mheight + 20, ctextPaint);
        } else {
            // Reveal "GAME OVER" one letter every 10 frames
            canvas.drawText("GAME OVER".substring(0, (gameOverCount >= 100) ? 9 : (gameOverCount / 10)), mwidth, mheight + 10, overPaint);
        }
        gameOverCount++;

        // The credits line scrolls 2 pixels per frame and wraps to the right edge after
        // creditsSize pixels.
        canvas.drawText(credits, creditsX, creditsY, textPaint);
        creditsX -= 2;
        if (creditsX < -creditsSize)
            creditsX = width;
    }

    /**
     * Each pass of the render loop locks the canvas, draws one frame under the holder lock and
     * sleeps out the rest of DELAY before posting.
     */
    class SpaceThread extends Thread {
        @Override
        public void run() {

            while (running) {
                Canvas canvas = null;
                try {
                    long start;
                    long end;
                    try {
                        start = System.currentTimeMillis();
                        canvas = holder.lockCanvas();
                        synchronized (holder) {
                            // Retro mode clears to black; otherwise the 320x320 background is
                            // drawn at the origin, covering the previous frame.
                            if (retroMode)
                                canvas.drawColor(Color.BLACK);
                            else
                                canvas.drawBitmap(background, 0, 0, null);
                            // A visible star hides with a chance of 1 in 50 per frame and a hidden
                            // one reappears with a chance of 1 in 10, so stars twinkle; hidden
                            // stars still fall and wrap to the top at a new random x.
                            for (Star s : stars) {
                                if (s.show) {
                                    paint.setColor(s.color);
                                    canvas.drawCircle(s.x, s.y, 2, paint);
                                    if (rnd.nextInt(50) == 0)
                                        s.show = false;
                                } else if (rnd.nextInt(10) == 0) {
                                    s.show = true;
                                }
                                s.y += s.speed;
                                if (s.y > height) {
                                    s.x = rnd.nextInt(width);
                                    s.y = 0;
                                }
                            }

                            // The title shows the high score, play and game over show the current
                            // score, and the splash shows neither.
                            if (game == TITLE)
                                canvas.drawText("HI:" + hiscore, scoreX, scoreY, ctextPaint);
                            else if (game != SPLASH)
                                canvas.drawText("Score:" + score, scoreX, scoreY, ctextPaint);

                            switch (game) {
                                case SPLASH:
                                    drawSplash(canvas);
                                    break;
                                case TITLE:
                                    drawTitle(canvas);
                                    break;
                                case OVER:
                                    drawGameOver(canvas);
                                    break;
                                default:
                                    // While paused, no state advances; only the label is drawn.
                                    if (pause)
                                        canvas.drawText("PAUSED", mwidth, mheight, overPaint);
                                    else
                                        drawGame(canvas);
                                    break;
                            }
                        }
                        end = System.currentTimeMillis();
                    } catch (Exception e) {
                        // On any exception, the frame is abandoned without sleeping; the finally
                        // block below still runs and posts the canvas if it was locked.
                        continue;
                    }
                    // Keep a steady frame rate
                    long time = DELAY - (end - start);
                    // For example, a frame drawn in 20 ms sleeps for 13 ms; a frame that took
                    // longer than 33 ms is not delayed further.
                    if (time > 0) {
                        try {
                            Thread.sleep(time);
                        } catch (Exception e) { 
                        }
                    }
                } finally {
                    // Runs on every exit from the try, including the continue, so a locked canvas
                    // is released on each path; it is posted after the sleep.
                    if (canvas != null)
                        holder.unlockCanvasAndPost(canvas);
                }
            }

        }
    }

    /**
     * One background star: position, fall speed in pixels per frame, colour, and whether it is
     * drawn this frame.
     */
    private class Star {
        int x, y, speed;
        int color;
        boolean show;

        public Star(int ax, int ay, int aspeed, int acolor) {
            x = ax;
            y = ay;
            speed = aspeed;
            color = acolor;
            show = true;
        }

    }
}
