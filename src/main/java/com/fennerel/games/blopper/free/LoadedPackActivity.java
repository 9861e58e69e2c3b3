/*
 * Shows one level pack as a list and keeps each level's progress in shared preferences. onCreate
 * splits the pack text into levels and draws one preview per level, once. setupList rebuilds the
 * rows from the stored states whenever a state may have changed, and saveFigures then writes the
 * pack totals from those rows. A tap starts GameActivity for a result and remembers the index in
 * playing, so onActivityResult knows which level to credit. A long click marks a skippable level
 * as skipped. Each state is stored under packId + "_" + index and is only ever raised.
 */
package com.fennerel.games.blopper.free;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Lists the levels of the pack in the "pack" extra, a preview each. A tap plays a level, a long
 * click skips it. In a story pack ("isstory") a level is locked until the one before is done or
 * skipped.
 */
public class LoadedPackActivity extends Activity {
    // level states, a level keeps the highest it reached
    public static final int OPEN = 0;
    /**
     * The order of these values matters. setLevelState compares states with >, and saveFigures and
     * the row text use >= DONE so that both DONE and OPTIMAL count as finished.
     */
    public static final int SKIPPED = 1;
    public static final int DONE = 2;
    public static final int OPTIMAL = 3;

    /**
     * Width and height in pixels of every preview bitmap passed to getPreImage.
     */
    public static final int PREVIEW_SIZE = 100;

    Context context;
    SharedPreferences level_preferences;
    String packId;
    boolean isStory;
    /**
     * levels and images are filled once in onCreate and share their indices with list positions.
     * elements is replaced on every setupList call, so the listeners read the rows that are
     * current when the click happens.
     */
    Level[] levels;
    Bitmap[] images;
    LevelElement[] elements;
    // the level that is being played
    int playing;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.loadedpack);
        // This one preferences file holds both the per-level states and the pack totals that
        // saveFigures writes.
        level_preferences = getSharedPreferences(BlopperActivity.LEVEL_PACK_STATUS_PREFS, MODE_PRIVATE);

        // The first line is the pack's id, every later line one level.
        String[] lines = getIntent().getExtras().getString("pack").split("\n");
        // When the extra is missing, getBoolean gives false and the pack behaves as a free pack
        // with nothing locked.
        isStory = getIntent().getExtras().getBoolean("isstory");
        packId = lines[0];
        // A pack holding only its id line gives zero levels. For example, "502\n" splits to the
        // single line "502", because split drops trailing empty strings.
        levels = new Level[lines.length - 1];
        images = new Bitmap[levels.length];
        // This BlopperThread is used here only to draw previews; it is not started.
        BlopperThread drawer = new BlopperThread(context);
        for (int i = 0; i < levels.length; i++) {
            levels[i] = new Level(lines[i + 1]);
            images[i] = drawer.getPreImage(levels[i].level, PREVIEW_SIZE, PREVIEW_SIZE);
        }

        ListView LV = (ListView) findViewById(R.id.ListView01);
        LV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // setupList runs at the end of onCreate, so elements is set before any click can
                // arrive.
                if (elements[position].locked) {
                    Toast.makeText(context, "Locked", Toast.LENGTH_SHORT).show();
                    return;
                }
                // playing must be set before the game starts, because onActivityResult credits the
                // result to this index.
                playing = position;
                Intent i = new Intent(context, GameActivity.class);
                i.putExtra("LEVEL", levels[position].level);
                startActivityForResult(i, BlopperActivity.INGAME);
            }
        });
        LV.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // skippable is true only for an unlocked level that is still OPEN. A long click on
                // any other level does nothing.
                if (elements[position].skippable) {
                    setLevelState(position, SKIPPED);
                    Toast.makeText(context, "Skipped", Toast.LENGTH_SHORT).show();
                }
                // Returning true marks the long click as handled, so no item click fires after it.
                return true;
            }
        });
        setupList();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back returns no extras and changes nothing.
        if (data != null && data.getExtras() != null
                && data.getExtras().getInt("state") == BlopperThread.WON) {
            // A win with no more moves than the level's count is OPTIMAL, otherwise DONE. For
            // example, with levels[playing].moves = 5, a win in 5 moves stores OPTIMAL and a win
            // in 6 stores DONE. Any result other than WON changes nothing.
            setLevelState(playing,
                    data.getExtras().getInt("moves") <= levels[playing].moves ? OPTIMAL : DONE);
        }
    }

    // keeps the best state of the level and shows it
    private void setLevelState(int index, int state) {
        // The stored state only ever rises. A DONE level stays DONE after a later skip, and
        // OPTIMAL is never lowered to DONE.
        if (state > elements[index].state) {
            level_preferences.edit().putInt(packId + "_" + index, state).commit();
        }
        // The list and totals are rebuilt even when nothing was written.
        setupList();
    }

    private void setupList() {
        elements = new LevelElement[levels.length];
        for (int i = 0; i < levels.length; i++) {
            // An index with no stored value reads as OPEN.
            int state = level_preferences.getInt(packId + "_" + i, OPEN);
            // In a story pack, a level is locked while the level before it is still OPEN; index 0
            // is never locked. Building elements in order makes elements[i - 1] ready here. For
            // example, states DONE, OPEN, OPEN give locks false, false, true.
            boolean locked = isStory && i > 0 && elements[i - 1].state == OPEN;
            elements[i] = new LevelElement("Level " + (i + 1), levels[i].moves, state, images[i], locked);
            // A locked level can't be skipped, so a story pack opens one level at a time.
            elements[i].skippable = !locked && state == OPEN;
        }
        // The totals are rewritten before the adapter is replaced, on every rebuild.
        saveFigures();
        ((ListView) findViewById(R.id.ListView01)).setAdapter(new LevelAdapter());
    }

    /**
     * Stores the pack's figures where BlopperActivity reads them. The status is 0 while no level
     * is done or skipped, 3 when every level is optimal and 1 otherwise.
     */
    private void saveFigures() {
        // Example: four levels with states OPTIMAL, DONE, SKIPPED, OPEN give optis 1, mades 2
        // (OPTIMAL counts as made) and skippes 1. Status is then 1, since optis is not 4 and mades
        // + skippes is 3.
        int optis = 0, mades = 0, lockis = 0, skippes = 0;
        for (LevelElement e : elements) {
            if (e.state == OPTIMAL) optis++;
            if (e.state >= DONE) mades++;
            if (e.state == SKIPPED) skippes++;
            if (e.locked) lockis++;
        }
        SharedPreferences.Editor editor = level_preferences.edit();
        // Every key is prefixed with packId, the pack text's first line, so the totals of
        // different packs stay apart.
        editor.putInt(packId + "_totals", elements.length);
        editor.putInt(packId + "_optis", optis);
        editor.putInt(packId + "_mades", mades);
        editor.putInt(packId + "_lockis", lockis);
        editor.putInt(packId + "_skippes", skippes);
        editor.putInt(packId + "_status", optis == elements.length ? 3 : (mades + skippes > 0 ? 1 : 0));
        editor.commit();
    }

    /**
     * Serves the current elements array to the list; each item id is its position.
     */
    class LevelAdapter extends BaseAdapter {

        public int getCount() {
            return elements.length;
        }

        public Object getItem(int position) {
            return elements[position];
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call and convertView is ignored. This matters
            // because the status image and the skip text are set only in some branches, so a
            // reused row could carry them over.
            View row = View.inflate(context, R.layout.chooserelement, null);
            LevelElement e = elements[position];
            ((ImageView) row.findViewById(R.id.icon_image)).setImageBitmap(e.image);
            ((TextView) row.findViewById(R.id.icon_text)).setText(e.name + "\nOptimal: " + e.minMoves
                    + " moves" + (e.state >= DONE ? "\nDone" : ""));
            ImageView status = (ImageView) row.findViewById(R.id.ImageViewStatus);
            // Locked wins over any state. A DONE level that is not optimal gets no status image,
            // only the "Done" line in its text.
            if (e.locked) {
                status.setImageResource(R.drawable.locked);
            } else if (e.state == OPTIMAL) {
                status.setImageResource(R.drawable.bluetick);
            } else if (e.state == SKIPPED) {
                status.setImageResource(R.drawable.skipped);
                row.findViewById(R.id.TextViewskipp).setVisibility(View.VISIBLE);
            }
            return row;
        }
    }
}
