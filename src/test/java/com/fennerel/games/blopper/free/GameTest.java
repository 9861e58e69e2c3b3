/*
 * Robolectric tests that play levels through GameActivity and its BlopperThread without a real
 * screen. play builds the activity, reads the thread out of the view by reflection, gives it a
 * BitmapHolder, and calls surfaceCreated so the thread runs and draws into bitmaps. Tests then
 * drive the game with swipes, d-pad keys and menu items, and poll thread fields through waitFor.
 * After each test the thread is stopped through its running flag. Other tests check the level text
 * parser, World's edges and the editor's launch path without a running thread.
 */
package com.fennerel.games.blopper.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

    /**
     * Raw resources of the story packs; each holds an id line followed by one level per line.
     */
    static final int[] STORY = {R.raw.pack_0, R.raw.easy, R.raw.moderate, R.raw.pack_1, R.raw.hard, R.raw.imp};

    /** Plays the host's part of the surface: a canvas on a bitmap for every frame. */
    static class BitmapHolder implements SurfaceHolder {
        int frames;
        /**
         * Every frame gets a new 480x800 canvas, the same size that getSurfaceFrame reports.
         */
        public Canvas lockCanvas() { return new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)); }
        /**
         * Only this overload counts frames, so play's frame check depends on the thread locking
         * with a dirty rect.
         */
        public Canvas lockCanvas(Rect dirty) { frames++; return lockCanvas(); }
        public void unlockCanvasAndPost(Canvas canvas) { }
        public void addCallback(Callback callback) { }
        public void removeCallback(Callback callback) { }
        public boolean isCreating() { return false; }
        public void setType(int type) { }
        public void setFixedSize(int width, int height) { }
        public void setSizeFromLayout() { }
        public void setFormat(int format) { }
        public void setKeepScreenOn(boolean screenOn) { }
        public Rect getSurfaceFrame() { return new Rect(0, 0, 480, 800); }
        public Surface getSurface() { return null; }
    }

    GameActivity game;
    BlopperThread thread;

    @After
    public void stopThread() throws InterruptedException {
        if (thread != null) {
            // Clearing running lets the thread's loop end; join then waits up to 20 seconds for
            // it.
            thread.running = false;
            thread.join(20000);
        }
    }

    /** Starts GameActivity with the level, then the game thread as surfaceCreated does. */
    BlopperThread play(String level) throws Exception {
        // Stops a thread left from an earlier play in the same test before starting a new game.
        stopThread();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class).putExtra("LEVEL", level);
        game = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
        // The thread sits in a private field of BlopperView, so reflection is used to read it.
        Field field = BlopperView.class.getDeclaredField("thread");
        field.setAccessible(true);
        thread = (BlopperThread) field.get(game.GAME);
        BitmapHolder holder = new BitmapHolder();
        // The holder is set before surfaceCreated, so the first frames already go to bitmaps.
        thread.mSurfaceHolder = holder;
        game.GAME.surfaceCreated(holder);
        waitFor(() -> thread.STATE == BlopperThread.GAME);
        // the start animation plays whole, about 67 frames, when nothing is touched
        assertTrue(holder.frames > 60);
        return thread;
    }

    interface Condition { boolean holds(); }

    static void waitFor(Condition condition) throws InterruptedException {
        // Polls every 2 ms and fails the test after 20 seconds instead of hanging.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(2);
        }
    }

    void swipe(char dir, int length) {
        // Screen y grows downward, so 'U' gives a negative dy. For example, swipe('L', 200) goes
        // from (240, 400) to (40, 400).
        int dx = dir == 'R' ? length : dir == 'L' ? -length : 0;
        int dy = dir == 'D' ? length : dir == 'U' ? -length : 0;
        long now = SystemClock.uptimeMillis();
        game.GAME.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 240, 400, 0));
        // Only ACTION_DOWN and ACTION_UP are sent, with no ACTION_MOVE between them.
        game.GAME.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 240 + dx, 400 + dy, 0));
    }

    /** Swipes and waits until the player stops again or the game ends. */
    void move(char dir) throws InterruptedException {
        // The count is taken before the swipe, so the wait ends on this swipe's move or on a win
        // or loss that leaves GAME.
        final int moves = thread.NUMBER_OF_MOVES;
        swipe(dir, 200);
        waitFor(() -> thread.NUMBER_OF_MOVES > moves || thread.STATE != BlopperThread.GAME);
    }

    /** Opens the game's menu and picks the item with that title. */
    void menu(String title) {
        RoboMenu menu = new RoboMenu(game);
        // onPrepareOptionsMenu fills the menu, so the titles reflect the current mute state,
        // "Mute" or "unMute".
        game.onPrepareOptionsMenu(menu);
        assertTrue(game.onOptionsItemSelected(menu.findMenuItem(title)));
    }

    static String readRaw(int id) throws Exception {
        return new String(RuntimeEnvironment.getApplication().getResources().openRawResource(id).readAllBytes());
    }

    @Test
    public void winsEveryStoryLevelWithItsFewestMoves() throws Exception {
        for (int pack : STORY) {
            String[] lines = readRaw(pack).split("\n");
            for (int i = 1; i < lines.length; i++) {
                Level level = new Level(lines[i]);
                play(level.level);
                // the banner leaves the game's view room on the screen
                assertTrue(game.GAME.getHeight() > 0);
                // solution holds one direction letter per move, and move turns each letter into a
                // swipe.
                for (char dir : level.solution.toCharArray()) {
                    move(dir);
                }
                assertEquals(lines[0] + " " + i, BlopperThread.WON, thread.STATE);
                // Joining first makes sure the thread has ended before the looper runs what it
                // posted.
                thread.join(20000);
                shadowOf(Looper.getMainLooper()).idle();
                ShadowActivity shadow = shadowOf(game);
                assertEquals(Activity.RESULT_OK, shadow.getResultCode());
                assertEquals(BlopperThread.WON, shadow.getResultIntent().getIntExtra("state", 0));
                // The returned moves equal the level's count, which LoadedPackActivity scores as
                // OPTIMAL.
                assertEquals(level.moves, shadow.getResultIntent().getIntExtra("moves", 0));
                assertTrue(game.isFinishing());
            }
        }
    }

    @Test
    public void editorLevelPlaysAtOnceAndReturnsWhenTheGameEnds() {
        // A LEVEL extra makes BlopperActivity start that level at once with request code INGAME.
        // The activity then finishes when the result comes back.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BlopperActivity.class)
                .putExtra("LEVEL", "1,3,0,0,,,C:3:1:0,");
        BlopperActivity editor = Robolectric.buildActivity(BlopperActivity.class, intent).setup().get();
        ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(GameActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("1,3,0,0,,,C:3:1:0,", started.intent.getStringExtra("LEVEL"));
        assertEquals(BlopperActivity.INGAME, started.requestCode);
        shadowOf(editor).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertTrue(editor.isFinishing());
    }

    @Test
    public void levelTextParsesAndCompresses() {
        // The thread here is used only for parsing and is never started.
        BlopperThread t = new BlopperThread(RuntimeEnvironment.getApplication());
        t.Level = "2,4,1,2,c:0:0:0,*2,,C:3:1:0,,*2,";
        // Rows 2 and columns 4 give 8 cells. Row 0 gets the platform three times and then an empty
        // cell; row 1 gets the C token, an empty cell, and then two more empty cells from the
        // second "*2".
        t.parseLevel();
        assertEquals(2, t.world.ROWS);
        assertEquals(4, t.world.COLUMS);
        // "*2" repeats the platform twice more, an empty token leaves its cell empty
        assertTrue(t.world.isBlocking(0, 2));
        assertNull(t.world.WorldElements[0][3]);
        assertEquals(Action.WINNS, t.world.getAction(1, 0));
        assertNull(t.world.WorldElements[1][3]);
        // getRawLevel writes all 8 cells uncompressed, and getRawToKomp folds repeats back into
        // "*n".
        String raw = t.getRawLevel();
        assertEquals("c:0:0:0,c:0:0:0,c:0:0:0,,C:3:1:0,,,,", raw);
        assertEquals("c:0:0:0,*2,,C:3:1:0,,*2,", t.getRawToKomp(raw));
        assertEquals("", t.getRawToKomp(""));
    }

    @Test
    public void worldAtAndPastItsEdges() {
        // 2 rows by 3 columns, so valid cells are rows 0..1 and columns 0..2.
        World world = new World(2, 3);
        WorldElement box = new WorldElement("c:0:0:0");
        assertTrue(world.setWorldElement(box, 1, 2));
        // Placing outside the grid, past either edge, returns false.
        assertFalse(world.setWorldElement(box, 2, 0));
        assertFalse(world.setWorldElement(box, 0, -1));
        assertTrue(world.isBlocking(1, 2));
        // Outside the grid, isBlocking gives false, while getAction gives KILLS_OUT.
        assertFalse(world.isBlocking(1, 3));
        assertEquals(Action.KILLS_OUT, world.getAction(-1, 0));
        assertEquals(Action.NONE, world.getAction(0, 0));
        assertTrue(world.moveWorldElement(1, 2, 0, 2));
        assertTrue(world.isBlocking(0, 2));
        // moved past the edge, the element is gone
        assertFalse(world.moveWorldElement(0, 2, 0, 3));
        assertNull(world.WorldElements[0][2]);
    }

    @Test
    public void platformsStopMovingBoxesPushGhostsLetThroughOnce() throws Exception {
        // platform: the d-pad moves right until the platform is next
        play("1,6,0,0,,,,c:0:0:0,,,");
        game.GAME.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        waitFor(() -> thread.NUMBER_OF_MOVES == 1);
        // The platform is in column 3, so the player stops in column 2, whose centre is 2.5 cell
        // widths.
        assertEquals(thread.world.W * 2.5, thread.player.x, 0.01);

        // moving box: the player stops in its cell and it moves one on, as a platform
        play("1,6,0,0,,,C:1:2:0,,,,");
        move('R');
        assertEquals(1, thread.NUMBER_OF_MOVES);
        // The box starts in column 2. The player ends in that cell at 2.5 widths, and the box sits
        // one cell on, in column 3.
        assertEquals(thread.world.W * 2.5, thread.player.x, 0.01);
        assertNull(thread.world.WorldElements[0][2]);
        assertTrue(thread.world.isBlocking(0, 3));

        // ghost: passed once, then it blocks
        play("1,5,0,0,,C:2:4:0,,c:0:0:0,,");
        move('R');
        assertEquals(thread.world.W * 2.5, thread.player.x, 0.01);
        assertTrue(thread.world.isBlocking(0, 1));
        move('L');
        // Moving left into the ghost that now blocks column 1 still counts as a move, though the
        // player stays in column 2.
        assertEquals(2, thread.NUMBER_OF_MOVES);
        assertEquals(thread.world.W * 2.5, thread.player.x, 0.01);
    }

    @Test
    public void killerAndTheEdgeLoseAndTheLevelRestarts() throws Exception {
        // a killer below the first stop with a platform under it, the edge above
        play("3,4,0,0,,,c:0:0:0,,,C:4:3:0,,,,c:0:0:0,,,");
        // Each pass first stops the player in column 1, next to the platform in column 2. 'D' then
        // runs into the killer and 'U' runs off the edge.
        for (char dir : new char[]{'D', 'U'}) {
            move('R');
            assertEquals(1, thread.NUMBER_OF_MOVES);
            swipe(dir, 200);
            // A loss restarts the level: the wait ends once the state is back to GAME with the
            // count reset to 0, and the player is again at cell (0, 0).
            waitFor(() -> thread.STATE == BlopperThread.GAME && thread.NUMBER_OF_MOVES == 0);
            assertEquals(thread.world.W * 0.5, thread.player.x, 0.01);
            assertEquals(thread.world.H * 0.5, thread.player.y, 0.01);
        }
    }

    @Test
    public void shortSwipeRestartMuteAndBack() throws Exception {
        play("1,6,0,0,,,,c:0:0:0,,,");
        // A swipe 10 pixels short of TOUCH_TOLERANCE must not start a move.
        swipe('R', BlopperThread.TOUCH_TOLERANCE - 10);
        // The 200 ms sleep gives the thread time in which a move would have started.
        Thread.sleep(200);
        assertEquals(0, thread.NUMBER_OF_MOVES);
        assertEquals(thread.world.W * 0.5, thread.player.x, 0.01);

        menu("Mute");
        assertFalse(thread.playSound);
        // Mute updates the running thread and stores USE_SOUND as false, which the next play picks
        // up.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(game).getBoolean("USE_SOUND", true));
        play("1,6,0,0,,,,c:0:0:0,,,");
        assertFalse(game.playSound);
        assertFalse(thread.playSound);
        menu("unMute");
        assertTrue(thread.playSound);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(game).getBoolean("USE_SOUND", false));

        move('R');
        assertEquals(thread.world.W * 2.5, thread.player.x, 0.01);
        menu("Restart");
        // Restart resets the count at once; the wait lets the thread return to GAME before the
        // position is checked.
        assertEquals(0, thread.NUMBER_OF_MOVES);
        waitFor(() -> thread.STATE == BlopperThread.GAME);
        assertEquals(thread.world.W * 0.5, thread.player.x, 0.01);

        game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back stops the thread and finishes with RESULT_OK and no extras, which
        // LoadedPackActivity treats as no change.
        assertFalse(thread.isAlive());
        assertEquals(Activity.RESULT_OK, shadowOf(game).getResultCode());
        assertNull(shadowOf(game).getResultIntent().getExtras());
        assertTrue(game.isFinishing());
    }
}
