/*
 * Runs one level of a tile-based sliding game on its own thread, drawing into a SurfaceHolder. The
 * main constructor turns a comma-separated level string into a World grid and a Player, and loads
 * sounds and drawables; run() then loops, and on each frame it consumes buffered input under the
 * holder's lock and dispatches on STATE from START to GAME and then to WON or LOST. LOST re-parses
 * the level, and WON ends the loop. Input arrives from other threads through doDownTouch,
 * doUpTouch and doKeyDown into fields that handleTouch reads. The draw methods share the
 * ROTANI/SCALI animation counters, the Tx/Ty grid offset and the tile size world.W/world.H, which
 * is computed on the first drawn frame. The drawing-only constructor together with getPreImage
 * renders a level preview bitmap.
 */
package com.fennerel.games.blopper.free;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.Hashtable;

public class BlopperThread extends Thread {
    /**
     * Values held in STATE; run() acts on GAME, WON, LOST and START.
     */
    public static final int GAME = 1;

    public static final int LOST = 3;

    public static final int EXITED = 4;

    public static final int LOST_ANIMATION = 4;

    public static final int START = 5;

    public static final int WON = 2;

    /*
     * Animation flags, checked in doDraw()
     */

    public static final byte ANIMATION_NONE = 0;

    /**
     * Bit flags combined into one byte and tested with isAnimation, against both this thread's
     * ANIMATION and each element's ANIMATION; for example, ROTATE|ZOOM is 6.
     */
    public static final byte ANIMATION_ROTATE = 2;

    public static final byte ANIMATION_ZOOM = 4;

    public static final byte ANIMATION_ROTATE_FAST = 8;

    public static final byte ANIMATION_BOUNCH = 16;

    public static final byte ANIMATION_ROTATE_LEFT = 32;

    public static final byte ANIMATION_ROTATE_RIGHT = 64;

    /**
     * Milliseconds between animation ticks in update(); TICK runs through 0..10, so one full cycle
     * takes about 11 ticks, or just over a second.
     */
    private static final long TICK_DELAY = 100;

    /**
     * Minimum drag in pixels along either axis for a swipe to count as a direction; shorter drags
     * are discarded as taps.
     */
    public static final int TOUCH_TOLERANCE = 100;

    private static int sound_change;

    private static int sound_bump;

    private static int sound_killed;

    private static int sound_killed_out;

    private static int sound_winn;

    private static int sound_blopp;

    /**
     * Static pool shared by all instances; the main constructor replaces it, and run() releases it
     * and sets it to null after its loop, so the sound_ ids above are only valid for the pool that
     * loaded them.
     */
    private static SoundPool sounds;

    /**
     * Indexed by WorldElement.image; elements with a negative image draw themselves through
     * drawBack instead.
     */
    Drawable[] icons;

    public SurfaceHolder mSurfaceHolder;

    long TickTime = 0;

    Paint paintText;

    private Bitmap backgroundImage;

    int hW;

    /*
     * Rotation animation value
     */

    float ROTANI = 0;

    /*
     * Scale animation value
     */

    float SCALI = 0;

    /**
     * Thread-wide flags that doDraw applies to every tile in addition to each element's own flags.
     */
    byte ANIMATION = ANIMATION_NONE;

    /**
     * Current phase; parseAndStartLevel sets START, run() moves START to GAME, and handleActions
     * sets WON or LOST.
     */
    int STATE;

    /**
     * Set by input during START or LOST to cut the running animation short; the START branch of
     * run() clears it when switching to GAME.
     */
    boolean FAST = false;

    boolean playSound = true;

    /**
     * Time of the previous update(); starting at 0 makes the first elapsed time huge, but
     * updatePlayer clamps the resulting speed.
     */
    long mLastTime = 0;

    /**
     * Time of the last animation tick, compared against TICK_DELAY.
     */
    long lastTick;

    boolean surfaceready = false;

    private Handler handler;

    /**
     * A point equal to (-1, -1) means nothing is pending; doDownTouch and doUpTouch fill these in,
     * and handleTouch consumes and resets them.
     */
    private Point touchUp;

    private Point touchDown;

    double x = 0;

    boolean running = true;

    boolean isPaused = false;

    /**
     * Multiplied by the elapsed seconds and by the tile width to give pixels moved per frame; see
     * the clamp in updatePlayer.
     */
    private static final double SPEED = 20;

    private int TICK;

    /**
     * Raw level text; every token, including the last one, must be followed by a comma for
     * LevelParser.
     */
    String Level;

    Drawable[] playerImage;

    /**
     * Counts stops (each setDir(0)); the lost and won screens and the result message show it plus
     * one.
     */
    public int NUMBER_OF_MOVES;

    Player player;

    /**
     * Single shared element written into a cell after a MOVE_1_IN_DIR or THROUGH_ONCE action, so
     * every such cell holds the same instance.
     */
    WorldElement WEblockingBox;

    World world;

    /**
     * Pixel offset that centers the grid on the canvas; doDrawStart computes it whenever world.H
     * is 0.
     */
    int Tx, Ty;

    Paint paint;

    
    /**
     * Created lazily by the draw methods from the canvas size; getPreImage resets it to null.
     */
    Rect fullRect;

    /**
     * Parses the level with parseAndStartLevel only after Level is stored, so the first frames
     * play the START animation from ROTANI 200.
     */
    public BlopperThread(SurfaceHolder surfaceHolder, Context context,
            String level, Handler handler) {
        mSurfaceHolder = surfaceHolder;
        this.handler = handler;
        Level = level;
        touchDown = new Point(-1, -1);
        touchUp = new Point(-1, -1);

        backgroundImage = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.stars);

        // surfaceChanged rescales the background to the new surface size, so drawBitmap at (0, 0)
        // covers the whole surface; each change scales the previously scaled bitmap.
        surfaceHolder.addCallback(new SurfaceHolder.Callback() {

            public void surfaceDestroyed(SurfaceHolder holder) {
            }

            public void surfaceCreated(SurfaceHolder holder) {
              
                surfaceready = true;
            }

            public void surfaceChanged(SurfaceHolder holder, int format,
                    int width, int height) {

                 backgroundImage =
                 Bitmap.createScaledBitmap(backgroundImage, width,
                         height, true);

            }

        });

        // Pool of up to 5 simultaneous streams on the music stream; each load returns the sound id
        // that playBlopperSound later passes to play, and SoundPool loads asynchronously.
        sounds = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);

        sound_blopp = sounds.load(context, R.raw.blop, 1);
        sound_change = sounds.load(context, R.raw.change, 1);
        sound_killed = sounds.load(context, R.raw.killed, 1);
        sound_killed_out = sounds.load(context, R.raw.nood, 1);
        sound_winn = sounds.load(context, R.raw.wieeed, 1);
        sound_bump = sounds.load(context, R.raw.bump, 1);

        // The order fixes the mapping from WorldElement.image to a drawable: 0 box, 1 moving box,
        // 2 transparent box, 3 goal box, 4 killer box.
        icons = new Drawable[] {
                context.getResources().getDrawable(R.drawable.box),
                context.getResources().getDrawable(R.drawable.movingbox),
                context.getResources().getDrawable(R.drawable.transparentbox),
                context.getResources().getDrawable(R.drawable.goalbox),
                context.getResources().getDrawable(R.drawable.killerbox5) };

        // Index 0 is drawn first as the body, then entries eye+1 and munn+3 are layered on top, so
        // within five entries eye selects 1..2 and munn selects 3..4.
        playerImage = new Drawable[] {
                context.getResources().getDrawable(R.drawable.ground4),
                context.getResources().getDrawable(R.drawable.eyebig),
                context.getResources().getDrawable(R.drawable.eyesmall),
                context.getResources().getDrawable(R.drawable.smile2),
                context.getResources().getDrawable(R.drawable.smile4) };

        parseAndStartLevel();

        isPaused = false;

        paint = new Paint();
        paint.setColor(Color.BLACK);

        TICK = 0;
    }

    // constructor for only drawing
   

    public BlopperThread(Context context) {
        // Loads only the background and the tile icons, with no surface, handler, sounds or player
        // images; this is enough for getPreImage, which draws tiles through doDrawStart.
        backgroundImage = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.stars);
        // These start at (0, 0), not at the (-1, -1) "nothing pending" marker that the main
        // constructor uses.
        touchDown = new Point();
        touchUp = new Point();
        icons = new Drawable[] {
                context.getResources().getDrawable(R.drawable.box),
                context.getResources().getDrawable(R.drawable.movingbox),
                context.getResources().getDrawable(R.drawable.transparentbox),
                context.getResources().getDrawable(R.drawable.goalbox),
                context.getResources().getDrawable(R.drawable.killerbox5) };

        isPaused = false;

        paint = new Paint();
        paint.setColor(Color.BLACK);
    }

    /**
     * Plays a loaded sound if sound is enabled.
     * 
     * @param soundInt
     */
    public void playBlopperSound(int soundInt) {
        // Plays at full left and right volume, priority 1, no loop, normal rate.
        if (playSound)
            sounds.play(soundInt, 1, 1, 1, 0, 1);

    }

    // Parses the given level and draws it onto a new bitmap.
    // @return bitmap of level in given size
    public Bitmap getPreImage(String currentLevel, int width, int height) {

        // Renders a still preview: it re-parses currentLevel into this instance's world and
        // player, sets ROTANI to 0 so tiles are drawn unrotated and unscattered, and sets world.H
        // to 0 so doDrawStart sizes the tiles for this bitmap.
        Bitmap image = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(image);

        this.Level = currentLevel;

        parseLevel();
        ROTANI = 0;
        world.H = 0;
        fullRect = null;
        
        // With ROTANI at 0 this draws the finished layout, and the true it returns is not needed.
        doDrawStart(canvas);

        return image;

    }

    
    /**
     * Starts a level from scratch. ROTANI 200 counts down 3 per frame in doDrawStart: frame k
     * draws with 200-3(k-1), and on the 68th frame ROTANI is -1, so the animation finishes then.
     * The move counter resets, and the result is whatever parseLevel returns.
     */
    public boolean parseAndStartLevel() {
        boolean b=parseLevel();
        ROTANI = 200;
        STATE = START;
        NUMBER_OF_MOVES = 0;
        return b;
    }

    /**
     * Format: four header tokens, the first pair passed to World and the second to Player, then
     * the cells in row-major order. An empty token leaves a cell as it was, and "*N" repeats the
     * previous cell token N more times, wrapping to the next row at world.COLUMS. A non-numeric
     * header token throws NumberFormatException.
     */
    public boolean parseLevel() {

        // Maps each distinct cell text to one WorldElement, so all cells with the same text share
        // one instance, together with its per-element state such as ANIMATION.
        Hashtable<String, WorldElement> hash = new Hashtable<String, WorldElement>();
        LevelParser parser = this.new LevelParser(Level);
        world = new World(Integer.parseInt(parser.getNext()),
                Integer.parseInt(parser.getNext()));
        player = new Player(Integer.parseInt(parser.getNext()),
                Integer.parseInt(parser.getNext()));
        WEblockingBox = new WorldElement(0, true,
                0, Color.BLUE);

        int currentRow = 0;
        int currentCol = 0;

        String currentText = null;
        String lastText = null;

        while ((currentText = parser.getNext()) != null) {

            // For example, "a,*2,b," fills four consecutive cells with a, a, a, b. After an empty
            // token, "*N" advances over N cells without setting them, and "*0" adds nothing.
            if (currentText.startsWith("*")) {
                // "*N" repeats the previous element N times
                int lengthOfCompression = Integer.parseInt(currentText
                        .substring(1));
                for (int i = 0; i < lengthOfCompression; i++) {
                    addToWorld(lastText, hash, currentRow, currentCol);
                    // The column wraps to 0 and the row advances, even inside a repeat run, so a
                    // run can continue across row ends.
                    if (++currentCol >= world.COLUMS) {
                        currentCol = 0;
                        currentRow++;
                    }
                }
            } else {
                addToWorld(currentText, hash, currentRow, currentCol);
                lastText = currentText;

                if (++currentCol >= world.COLUMS) {
                    currentCol = 0;
                    currentRow++;
                }
            }
        }
        return true;
    }

    private void addToWorld(String currentText,
            Hashtable<String, WorldElement> hash, int currentRow,
            int currentCol) {
        WorldElement e;
        // Empty tokens only advance the position, so that cell keeps whatever the new World put
        // there.
        if (currentText.length() > 0) {
            if (!hash.containsKey(currentText)) {
                e = new WorldElement(currentText);
                hash.put(currentText, e);
            }
            e = hash.get(currentText);
            world.setWorldElement(e, currentRow, currentCol);
        }
    }

    /**
     * Reads a string destructively, one comma-terminated token per getNext; "a,,b," yields "a",
     * "", "b" and then null.
     */
    class LevelParser {

        String text;

        public LevelParser(String text) {
            this.text = text;
        }

        public boolean haveMore() {
            return text.length() > 0;
        }

        public String getNext() {

            if (text.length() > 0) {
                // If text still holds characters but no comma, indexOf returns -1 and substring
                // throws, which is why every token needs a trailing comma.
                String next = text.substring(0, text.indexOf(","));
                text = text.substring(text.indexOf(",") + 1);
                return next;
            } else
                return null;
        }

    }

    /*
     * Returns compressed World-Element Text
     */

    public String getRawToKomp(String raw) {
        // Inverse of the "*N" expansion in parseLevel: a run of equal tokens is written once,
        // followed by "*k" for the k extra copies, so "a,a,a,b," becomes "a,*2,b," and ",,,"
        // becomes ",*2,". parseLevel reads its four header tokens without expanding "*N", so only
        // cell tokens can go through this.
        LevelParser parser = this.new LevelParser(raw);
        String str = null;
        String last = null;
        StringBuilder buff = new StringBuilder();
        int same = 0;
        while ((str = parser.getNext()) != null) {
            if (str.equals(last)) {
                same++;
            } else {
                if (same > 0) {
                    buff.append("*" + same + ",");
                    same = 0;
                }
                buff.append(str + ",");
                last = str;
            }

        }

        if (same > 0) {
            buff.append("*" + same + ",");
        }

        return buff.toString();
    }

    /**
     * Writes every cell in row-major order with a trailing comma, and null cells as empty tokens,
     * without the header; the output is in the form getRawToKomp accepts.
     */
    public String getRawLevel() {
        StringBuilder buff = new StringBuilder();
        for (int ROW = 0; ROW < world.ROWS; ROW++) {
            for (int COL = 0; COL < world.COLUMS; COL++) {
                WorldElement e = world.WorldElements[ROW][COL];
                if (e == null)
                    buff.append(",");
                else
                    buff.append(e.getText() + ",");
            }
        }
        return buff.toString();
    }

    //
    // update<<
    //
    // Advances the animation tick and moves the player.
    //
    private boolean update() {
        // Movement uses the real elapsed time of each call, while the player's face animation
        // advances only on the slower TICK.
        long now = System.currentTimeMillis();

        if (mLastTime <= now) {
            double elapsedTime = (now - mLastTime) / 1000.0;
            mLastTime = now;

            // Do nothing if mLastTime is in the future.
            // This allows the animation to resume smoothly if mLastTime is
            // reset.

            if (!isPaused) {

                // Ticks at most once per call, once more than 100 ms have passed; TICK goes 0..10
                // and then back to 0.
                if ((now - lastTick) > TICK_DELAY) {
                    // keep track of time!
                    lastTick = now;
                    TICK++;
                    if (TICK > 10)
                        TICK = 0;
                    // Update player animation
                    if (player != null) {
                        player.updateAnimation(TICK);
                    }
                }
                updatePlayerPhysics(elapsedTime);
                updatePlayer(elapsedTime);
            }

        }
        return false;
    }

    /**
     * Looks up the action of the tile the player is on and applies it. WON and LOST reset ROTANI
     * to 0 because their animations count up from there.
     */
    private void handleActions(int player_ROW, int player_COL) {

        int ACTION = world.getAction(player_ROW, player_COL);
        if (ACTION != Action.NONE) {
            if (ACTION == Action.WINNS) {
                // win
                ROTANI = 0;
                STATE = WON;
                playBlopperSound(sound_winn);

            } else if (ACTION == Action.MOVE_1_IN_DIR) {
                // push the element one tile further in the moving direction
                world.WorldElements[player_ROW][player_COL] = WEblockingBox;

                // Direction codes used throughout: 1 right (column +1), 2 up (row -1), 3 left
                // (column -1), 4 down (row +1).
                world.moveWorldElement(player_ROW, player_COL,
                        player_ROW
                                + ((player.DIR == 4) ? (+1)
                                        : ((player.DIR == 2) ? (-1) : 0)),
                        player_COL
                                + ((player.DIR == 1) ? (1)
                                        : ((player.DIR == 3) ? (-1)
                                                : 0)));

                // stop the player
                playBlopperSound(sound_change);
                // setDir(0) stops the player and counts a move, and setPlace then snaps it to this
                // tile.
                setDir(0);
                player.setPlace(world, player_ROW, player_COL);
            } else if (ACTION == Action.KILLS) {
                // killed
                ROTANI = 0;
                STATE = LOST;
                playBlopperSound(sound_killed);
            } else if (ACTION == Action.KILLS_OUT) {
                // fell out of the world
                ROTANI = 0;
                STATE = LOST;
                playBlopperSound(sound_killed_out);
            } else if (ACTION == Action.THROUGH_ONCE) {
                // The player keeps moving across this tile, but the tile turns into the blocking
                // box behind it.
                world.WorldElements[player_ROW][player_COL] = WEblockingBox;
                playBlopperSound(sound_change);
            }

        }

    }

    //
    // updatePlayer<<
    //
    // Moves the player and handles collision with world elements
    //

    private void updatePlayer(double elapsedTime) {

        // Player x and y are grid-local pixels, since drawing translates by Tx and Ty, and
        // dividing by the tile size gives the tile the player is in.
        int player_COL = (int) (player.x / (world.W));
        int player_ROW = (int) (player.y / (world.H));

        // Example with W=50: elapsed 0.02 s gives 20*0.02*48 = 19.2 px, which is kept. Elapsed
        // 0.04 s gives 38.4, which is at least 50*2/3 = 33 in integer math, so it becomes 50/2-4 =
        // 21. Anything under 50/40 = 1 is raised to 1.
        double speed = SPEED * elapsedTime * (world.W - 2);
        // Clamp speed relative to the tile size
        if (speed >= (world.W * 2 / 3))
            speed = world.W / 2 - 4;
        else if (speed < (world.W / 40))
            speed = world.W / 40;

        // Stops only when the next tile blocks and the leading edge, center plus half a tile plus
        // speed, would enter it. With W=50 in column 2 and speed 21, center 125 gives
        // (125+25+21)/50 = 3, so the player stops; center 100 gives 146/50 = 2, so it keeps
        // moving.
        if (player.DIR == 1) {
            // right
            if (world.isBlocking(player_ROW, player_COL + 1)
                    && ((int) ((player.x + (world.W / 2)) + speed) / world.W) == player_COL + 1) {
                setDir(0);
                player.setPlace(world, player_ROW, player_COL);
                playBlopperSound(sound_bump);
            } else
                player.x = player.x + speed;

        } else if (player.DIR == 3) {
            // left
            if (world.isBlocking(player_ROW, player_COL - 1)
                    && ((int) ((player.x - (world.W / 2)) - speed) / world.W) == player_COL - 1) {
                setDir(0);
                player.setPlace(world, player_ROW, player_COL);
                playBlopperSound(sound_bump);

            } else
                player.x = player.x - speed;
        } else if (player.DIR == 2) {
            // up
            if (world.isBlocking(player_ROW - 1, player_COL)
                    && ((int) ((player.y - (world.H / 2)) - speed) / world.H) == player_ROW - 1) {
                setDir(0);
                player.setPlace(world, player_ROW, player_COL);
                playBlopperSound(sound_bump);

            } else
                player.y = player.y - speed;
        } else if (player.DIR == 4) {
            // down
            if (world.isBlocking(player_ROW + 1, player_COL)
                    && ((int) ((player.y + (world.H / 2)) + speed) / world.H) == player_ROW + 1) {
                setDir(0);
                player.setPlace(world, player_ROW, player_COL);
                playBlopperSound(sound_bump);
            } else
                player.y = player.y + speed;

        }
        // get the COL/ROW where the player now is
        player_COL = (int) (player.x / (world.W));
        player_ROW = (int) (player.y / (world.H));
        
        handleActions(player_ROW, player_COL);
    }

    private void updatePlayerPhysics(double elapsedTime) {
    }

    //
    // doDrawStart<<
    //
    // Draws the level start animation, returns true when finished
    //

    public boolean doDrawStart(Canvas canvas) {

        // Tile size is set once per world, while world.H is still 0. Tiles are square and as large
        // as fits on both axes. For example, on a 480x800 canvas with 10 columns and 16 rows,
        // 800/16 = 50 is not below 480/10 = 48, so tiles are 48, Tx = 0 and Ty = (800-768)/2 = 16.
        if (world.H == 0) {
            if ((canvas.getHeight() / world.ROWS) < (canvas.getWidth() / world.COLUMS))
                world.H = world.W = (canvas.getHeight() / world.ROWS);
            else
                world.H = world.W = (canvas.getWidth() / world.COLUMS);

            Tx = (canvas.getWidth() - (world.COLUMS * world.W)) / 2;
            Ty = (canvas.getHeight() - (world.ROWS * world.H)) / 2;
            // The player is placed at its start tile only here, once the tile size is known.
            player.setPlace(world, player.start_row, player.start_col);
        }
        
         if(fullRect==null)         
         fullRect = new Rect(0,0,canvas.getWidth(),canvas.getHeight()); 
         
         
        canvas.drawBitmap(backgroundImage, 0, 0, null);

        canvas.translate(Tx, Ty);
        // Draw Level
        for (int ROW = 0; ROW < world.ROWS; ROW++)
            for (int COL = 0; COL < world.COLUMS; COL++) {
                WorldElement e = world.WorldElements[ROW][COL];
                if (e != null) {                    
                    canvas.save();

                    {

                        // Each tile is pushed outward from the grid center by ROTANI pixels per
                        // tile of distance and turned ROTANI degrees about its own center. With
                        // ROTANI 200 and 10 columns, column 0 sits 200*(0-5) = -1000 px away, and
                        // the tiles fly in as ROTANI falls to 0.
                        canvas.translate(
                                ROTANI * ((COL - (world.COLUMS / 2))),
                                ROTANI * ((ROW - (world.ROWS / 2))));
                                
                        canvas.rotate(ROTANI, (float) (world.W * (COL + .5)),
                                (float) (world.H * (ROW + .5)));
                    }

                    if (e.image < 0)
                        e.drawBack(canvas, world, ROW, COL);
                    else {
                        icons[e.image].setBounds(world.W * COL, world.H * ROW,
                                world.W * (COL + 1), world.H * (ROW + 1));
                        icons[e.image].draw(canvas);
                    }

                    canvas.restore();
                }
            }

        // The check comes before the decrement, so the frame that draws ROTANI at or below 0 is
        // the one that reports completion.
        if (ROTANI <= 0)
            return true;
        ROTANI -= 3f;
        return false;
    }

    //
    // doDrawLost
    // Draws the lost animation, returns true when finished

    private boolean doDrawLost(Canvas canvas) {

      

        // Reverse of the start animation: ROTANI rises 3 per frame from 0, scattering the tiles,
        // until it passes 200, after about 68 frames; the player is not drawn. paintText and hW
        // are already set because LOST can only be entered from GAME, whose frame always runs
        // doDraw after update.
        if(fullRect==null)          
        fullRect = new Rect(0,0,canvas.getWidth(),canvas.getHeight()); 
         
         
        canvas.drawBitmap(backgroundImage, 0, 0, null);

        // Centered at hW, with the text size as baseline, so the counter sits at the top edge.
        canvas.drawText("" + (1 + NUMBER_OF_MOVES), hW, paintText.getTextSize(),
                paintText);

        canvas.translate(Tx, Ty);
        // Draw Level
        for (int ROW = 0; ROW < world.ROWS; ROW++)
            for (int COL = 0; COL < world.COLUMS; COL++) {
                WorldElement e = world.WorldElements[ROW][COL];
                if (e != null) {

                    canvas.save();

                    {

                        canvas.translate(
                                ROTANI * ((COL - (world.COLUMS / 2))),
                                ROTANI * ((ROW - (world.ROWS / 2))));
                        canvas.rotate(ROTANI, (float) (world.W * (COL + .5)),
                                (float) (world.H * (ROW + .5)));
                    }

                    if (e.image < 0)
                        e.drawBack(canvas, world, ROW, COL);
                    else {
                        icons[e.image].setBounds(world.W * COL, world.H * ROW,
                                world.W * (COL + 1), world.H * (ROW + 1));
                        icons[e.image].draw(canvas);
                    }

                    canvas.restore();

                }

            }
        ROTANI += 3f;
        if (ROTANI > 200)
            return true;
        return false;
    }

    /*
     * Draw Win Animation !
     */
    public boolean doDrawWon(Canvas canvas) {
        // Shrinks the whole level toward the canvas center by 1/ROTANI while turning each tile
        // ROTANI*10 degrees. ROTANI grows 0.1 per frame until it passes 10, after about 100
        // frames; at ROTANI 2 the level is half size and each tile is turned 20 degrees.
        if(fullRect==null)          
            fullRect = new Rect(0,0,canvas.getWidth(),canvas.getHeight()); 
        canvas.drawBitmap(backgroundImage, 0, 0, null);

        canvas.drawText("" + (1 + NUMBER_OF_MOVES), hW, paintText.getTextSize(),
                paintText);

        // The matrix is saved here because the per-tile save/restore only undoes each tile's
        // rotation, not the level-wide scale and translate.
        Matrix m = canvas.getMatrix();

        canvas.scale(1f / ROTANI, 1f / ROTANI, canvas.getWidth() / 2, canvas
                .getHeight() / 2);

        canvas.translate(Tx, Ty);
        // Draw Level
        for (int ROW = 0; ROW < world.ROWS; ROW++)
            for (int COL = 0; COL < world.COLUMS; COL++) {
                WorldElement e = world.WorldElements[ROW][COL];
                if (e != null) {

                    canvas.save();

                    {

                        canvas.rotate(ROTANI * 10, (float) (world.W * (COL + .5)),
                                (float) (world.H * (ROW + .5)));
                                
                    }

                    if (e.image < 0)
                        e.drawBack(canvas, world, ROW, COL);
                    else {
                        icons[e.image].setBounds(world.W * COL, world.H * ROW,
                                world.W * (COL + 1), world.H * (ROW + 1));
                        icons[e.image].draw(canvas);
                    }

                    canvas.restore();

                }

            }

        ROTANI += .1;
       
        // Restoring the matrix drops the shrink, so the player is drawn at full size at its grid
        // position after re-applying Tx and Ty.
        canvas.setMatrix(m);
        
        canvas.translate(Tx, Ty);
        playerImage[0].setBounds(player.rect);
        playerImage[player.eye+1].setBounds(player.rect);      
        playerImage[player.munn+3].setBounds(player.rect);
        
        playerImage[0].draw(canvas); 
        playerImage[player.eye+1].draw(canvas);
        playerImage[player.munn+3].draw(canvas);
        
        if (ROTANI > 10)
            return true;
        return false;
    }

    //
    // isAnimation
    // Returns true if animations include animation
    //

    public boolean isAnimation(int animations, int animation) {
        // Bitwise AND of the flag sets; for animations 6 (ROTATE|ZOOM), testing 4 gives 4 > 0,
        // true, while testing 8 gives 0, false.
        return (animations & animation) > 0;
    }

    /**
     * Normal gameplay frame: background, move counter, every tile with the transforms its flags
     * select, then the player stretched along its direction of travel.
     */
    private void doDraw(Canvas canvas) {

        canvas.drawBitmap(backgroundImage, 0, 0, null);

        // The first call only creates the text paint, with text as tall as one tile, so the
        // counter appears from the second frame; world.W is already set because GAME is reached
        // only through the START branch, which needs world.H above 0.
        if (paintText == null) {
            paintText = new Paint();
            paintText.setColor(Color.GREEN);
            paintText.setTextAlign(Align.CENTER);
            paintText.setTextSize(world.W);
            hW = canvas.getWidth() / 2;
        } else
            canvas.drawText("" + NUMBER_OF_MOVES, hW, paintText.getTextSize(),
                    paintText);

        canvas.translate(Tx, Ty);
        // Draw Level
        for (int ROW = 0; ROW < world.ROWS; ROW++)
            for (int COL = 0; COL < world.COLUMS; COL++) {
                WorldElement e = world.WorldElements[ROW][COL];
                if (e != null) {

                    canvas.save();

                    {

                        // Swings back and forth by up to 360 degrees; ROTANI rises 1 per frame, so
                        // a full sine period takes 360*pi, about 1131 frames.
                        if (isAnimation(ANIMATION, ANIMATION_ROTATE)
                                || isAnimation(e.ANIMATION, ANIMATION_ROTATE))
                            canvas
                                    .rotate((float) (360 * Math
                                            .sin(ROTANI / 180f)),
                                            (float) (world.W * (COL + .5)),
                                            (float) (world.H * (ROW + .5)));

                        // Steady rotations: ROTANI degrees to the left or right, 1 degree more per
                        // frame, while ROTATE_FAST turns 6 degrees per frame; when several flags
                        // are set, the transforms stack in this order.
                        if (isAnimation(ANIMATION, ANIMATION_ROTATE_LEFT)
                                || isAnimation(e.ANIMATION,
                                        ANIMATION_ROTATE_LEFT))
                            canvas.rotate(-ROTANI, (float) (world.W * (COL + .5)),
                                    (float) (world.H * (ROW + .5)));

                        if (isAnimation(ANIMATION, ANIMATION_ROTATE_RIGHT)
                                || isAnimation(e.ANIMATION,
                                        ANIMATION_ROTATE_RIGHT))
                            canvas.rotate(ROTANI, (float) (world.W * (COL + .5)),
                                    (float) (world.H * (ROW + .5)));

                        if (isAnimation(ANIMATION, ANIMATION_ROTATE_FAST)
                                || isAnimation(e.ANIMATION,
                                        ANIMATION_ROTATE_FAST))
                            canvas.rotate(6 * ROTANI, (float) (world.W * (COL + .5)),
                                    (float) (world.H * (ROW + .5)));

                        // Scale swings between 0.8 and 1.0; SCALI grows 0.05 per frame, so |sin|
                        // repeats every pi/0.05, about 63 frames.
                        if (isAnimation(ANIMATION, ANIMATION_BOUNCH)
                                || isAnimation(e.ANIMATION, ANIMATION_BOUNCH))
                            canvas
                                    .scale((float) (1 - (Math.abs(.2 * Math
                                            .sin(SCALI)))), (float) (1 - (Math.abs(.2 * Math
                                            .sin(SCALI)))), (float) (world.W * (COL + .5)),
                                            (float) (world.H * (ROW + .5)));

                        // Scale swings between 0.2 and 1.0 with the same SCALI phase.
                        if (isAnimation(ANIMATION, ANIMATION_ZOOM)
                                || isAnimation(e.ANIMATION, ANIMATION_ZOOM))
                            canvas.scale((float) (.2 + Math.abs((.8 * Math
                                    .sin(SCALI)))), (float) (.2 + Math.abs((.8 * Math
                                    .sin(SCALI)))), (float) (world.W * (COL + .5)),
                                    (float) (world.H * (ROW + .5)));
                    }

                    if (e.image < 0)
                        e.drawBack(canvas, world, ROW, COL);
                    else {
                        icons[e.image].setBounds(world.W * COL, world.H * ROW,
                                world.W * (COL + 1), world.H * (ROW + 1));
                        icons[e.image].draw(canvas);
                    }

                    canvas.restore();

                }

            }

        // Advanced once per frame after all tiles, so every tile animates in the same phase.
        SCALI = SCALI + .05f;
        ROTANI = ROTANI + 1;

        // Draw the player, stretched in its moving direction

        player.uppDateRect(world);
        
        // The canvas is still translated by Tx and Ty; scaling by 2 about the player's position
        // stretches it along the horizontal or vertical axis of travel.
        if((player.DIR == 1)||(player.DIR == 3))
            canvas.scale(2, 1, (float)player.x, (float)player.y);
        else if((player.DIR == 2)||(player.DIR == 4))
            canvas.scale(1, 2, (float)player.x, (float)player.y);
        
        playerImage[0].setBounds(player.rect);
        playerImage[player.eye+1].setBounds(player.rect);      
        playerImage[player.munn+3].setBounds(player.rect);
        
        playerImage[0].draw(canvas); 
        playerImage[player.eye+1].draw(canvas);
        playerImage[player.munn+3].draw(canvas);
        
    
    }

    

    @Override
    public void run() {
        // A 40 ms wait before the first frame.
        try {
           Thread.sleep(40);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        while (running) {

            Canvas c = null;
            try {
                // Input handling and drawing happen inside the holder's lock, the same one
                // doDownTouch and doUpTouch take, so touch points cannot change mid-frame.
                c = mSurfaceHolder.lockCanvas(null);
                synchronized (mSurfaceHolder) {
                    handleTouch();

                    //
                    // Do different things on STATE
                    // start:

                    if (STATE == GAME) {
                        update();
                        doDraw(c);
                    }
                    //win:
                    else if (STATE == WON) {
                        // The loop ends once the win animation finishes.
                        if (doDrawWon(c))
                            running = false;
                    }
                    // lost:
                    else if (STATE == LOST) {
                        // if pressed before 'animation' ends
                        if (FAST)
                            parseAndStartLevel();
                        else if (doDrawLost(c))
                            parseAndStartLevel();
                    }
                    
                    else if (STATE == START) {
                        // This parses as (world.H>0 && FAST) || doDrawStart(c), so a skip jumps
                        // straight to GAME without drawing, and only once doDrawStart has sized
                        // the grid. ROTANI is zeroed so doDraw's animations start in phase.
                        if (world.H>0&&FAST || doDrawStart(c)) {
                            STATE = GAME;
                            FAST = false;
                            ROTANI=0;
                        }
                            
                    }

                }
            } finally {
                // do this in a finally so that if an exception is thrown
                // during the above, we don't leave the Surface in an
                // inconsistent state
                if (c != null) {
                    mSurfaceHolder.unlockCanvasAndPost(c);
                }
            }
        }

        // The static pool is released after the loop, so a later instance needs the main
        // constructor to build a new one.
        sounds.release();
        sounds = null;

        // Only a win is reported, with the keys "state" and "moves"; moves is the counter plus
        // one, matching the count shown on screen.
        if (STATE == WON) {
            Message msg = handler.obtainMessage();
            Bundle b = new Bundle();
            b.putInt("state", STATE);
            b.putInt("moves", NUMBER_OF_MOVES + 1);
            msg.setData(b);
            handler.sendMessage(msg);
        }

    }

    /*
     * If direction is not allowed, dont update! So when next keypressed it will
     * not be pressed in the same direction!
     */

    private void setDir(int DIR) {
        // 0 means stop: it records the direction just travelled in LAST_DIR and counts a move. A
        // nonzero direction is taken only if it differs from LAST_DIR. For example, after bumping
        // a wall while going right (1), setDir(1) is ignored and setDir(4) starts moving down.
        if (DIR == 0) {
            player.LAST_DIR = player.DIR;
            NUMBER_OF_MOVES++;
        }
        if ((player.LAST_DIR != DIR) || (DIR == 0))
            player.DIR = DIR;
    }

    /**
     * Only the latest key before a frame is kept; handleTouch consumes it and resets the field to
     * 0.
     */
    public boolean doKeyDown(int keyCode) {
        keyCodeDown = keyCode;
        return true;
    }

    public boolean doKeyUp(int keyCode, KeyEvent msg) {

        return false;
    }

    /**
     * Sets FAST, which run() checks in the LOST and START branches.
     */
    private void FASTER() {
        // make faster outcome!
        FAST = true;
    }

    /**
     * 0 means no key is pending.
     */
    int keyCodeDown;

    /**
     * Runs once per frame under the holder's lock. Keys are mapped to a direction only while the
     * player is still, and are discarded either way. Swipes are applied only while the player is
     * still, so a swipe made during movement stays buffered in touchDown and touchUp until the
     * first frame after the player stops.
     */
    private void handleTouch() {

        if (!touchUp.equals(-1, -1) || keyCodeDown != 0) {
            if (keyCodeDown != 0) {
                if ((player.DIR == 0) && keyCodeDown == KeyEvent.KEYCODE_DPAD_RIGHT)
                    setDir(1);
                else if ((player.DIR == 0) && keyCodeDown == KeyEvent.KEYCODE_DPAD_LEFT)
                    setDir(3);
                else if ((player.DIR == 0) && keyCodeDown == KeyEvent.KEYCODE_DPAD_DOWN)
                    setDir(4);
                else if ((player.DIR == 0) && keyCodeDown == KeyEvent.KEYCODE_DPAD_UP)
                    setDir(2);

                keyCodeDown = 0;
            }
            //
            if (player.DIR == 0) {
                // Returning here leaves touchUp set and skips the FASTER check below for this
                // frame.
                if (touchDown.equals(-1, -1))
                    return;
                int y = -touchDown.y + touchUp.y;
                int x = -touchDown.x + touchUp.x;
                //
                touchDown.set(-1, -1);
                touchUp.set(-1, -1);
                // The dominant axis decides, and screen y grows downward. A swipe from (100,500)
                // to (130,300) gives x=30 and y=-200, so it means up (2). Ties go to the vertical
                // branch.
                if ((Math.abs(x) > TOUCH_TOLERANCE)
                        || (Math.abs(y) > TOUCH_TOLERANCE)) {
                    if (Math.abs(x) > Math.abs(y))
                        if (x > 0)
                            setDir(1);
                        else
                            setDir(3);
                    else if (y > 0)
                        setDir(4);
                    else
                        setDir(2);
                }

            }
            // Any consumed key or touch during LOST or START skips the animation, and a short tap
            // is enough.
            if ((STATE == LOST) || (STATE == START)) {
                FASTER();
            }
        }
    }

    /**
     * Derives the swipe straight from the event, with the same tolerance and axis rules. The
     * FASTER branch is reached only while player.DIR is not 0.
     */
    private void handleTouch(MotionEvent msg) {
        if (msg == null)
            return;

        if (player.DIR == 0) {

            if (msg.getAction() == MotionEvent.ACTION_DOWN)
                touchDown.set((int) msg.getX(), (int) msg.getY());
            else if (msg.getAction() == MotionEvent.ACTION_UP) {
                if (touchDown.equals(-1, -1))
                    return;
                int y = -touchDown.y + (int) msg.getY();
                int x = -touchDown.x + (int) msg.getX();
                //
                touchDown.set(-1, -1);

                if ((Math.abs(x) > TOUCH_TOLERANCE)
                        || (Math.abs(y) > TOUCH_TOLERANCE)) {
                    if (Math.abs(x) > Math.abs(y))
                        if (x > 0)
                            setDir(1);
                        else
                            setDir(3);
                    else if (y > 0)
                        setDir(4);
                    else
                        setDir(2);
                }

            }
        }

        else if (STATE == LOST || STATE == START) {

            if (msg.getAction() == MotionEvent.ACTION_UP) {
                FASTER();
            }

        }
    }

    /**
     * Taking the holder's lock keeps this write from interleaving with handleTouch in run(); a
     * later down before the next frame replaces this one.
     */
    public void doDownTouch(MotionEvent msg) {

        synchronized (mSurfaceHolder) {
            touchDown.set((int) msg.getX(), (int) msg.getY());
        }

    }

    /**
     * Same lock as doDownTouch; setting touchUp is what makes handleTouch act on the next frame.
     */
    public void doUpTouch(MotionEvent msg) {

        synchronized (mSurfaceHolder) {
            touchUp.set((int) msg.getX(), (int) msg.getY());
        }
    }

    /**
     * Only affects later calls to playBlopperSound.
     */
    public void mute() {
        playSound = false;

    }

    public void unmute() {
        playSound = true;
    }
}
