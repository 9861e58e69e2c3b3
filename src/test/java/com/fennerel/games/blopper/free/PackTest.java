/*
 * Checks how a level pack screen records play: which levels are locked, skipped, done or optimal,
 * and the counters it writes to the shared pack-status preferences. open() builds a
 * LoadedPackActivity and keeps it and its list in the fields pack and list; row, play, longClick
 * and statusImage all use those fields, so open must come first. play taps a level, checks that
 * the game was started with that level's text, and returns a result as the game would. The main
 * screen is then restarted to see the counts and tick it reads from the same preferences.
 */
package com.fennerel.games.blopper.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PackTest {

    LoadedPackActivity pack;
    ListView list;

    LoadedPackActivity open(Intent intent) {
        pack = Robolectric.buildActivity(LoadedPackActivity.class, intent).setup().get();
        list = pack.findViewById(R.id.ListView01);
        return pack;
    }

    /**
     * Builds the intent a pack gets from the main screen: the pack text read from a raw resource
     * and whether it is a story pack.
     */
    LoadedPackActivity open(int raw, boolean isStory) throws Exception {
        return open(new Intent(RuntimeEnvironment.getApplication(), LoadedPackActivity.class)
                .putExtra("pack", GameTest.readRaw(raw)).putExtra("isstory", isStory));
    }

    /**
     * Builds a fresh row from the adapter, so images and text reflect the current saved state
     * rather than a cached view.
     */
    View row(int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** Taps the level, then hands the game's result back; null extras stand for Back. */
    void play(int position, Integer moves) {
        list.performItemClick(row(position), position, position);
        ShadowActivity.IntentForResult game = shadowOf(pack).getNextStartedActivityForResult();
        assertEquals(GameActivity.class.getName(), game.intent.getComponent().getClassName());
        assertEquals(pack.levels[position].level, game.intent.getStringExtra("LEVEL"));
        Intent result = new Intent();
        // With moves the result reports a win in that many moves; without them the result intent
        // is empty, as when the game is left with Back.
        if (moves != null) {
            result.putExtra("state", BlopperThread.WON).putExtra("moves", moves);
        }
        shadowOf(pack).receiveResult(game.intent, Activity.RESULT_OK, result);
    }

    void longClick(int position) {
        list.getOnItemLongClickListener().onItemLongClick(list, row(position), position, position);
    }

    int statusImage(int position) {
        ImageView status = row(position).findViewById(R.id.ImageViewStatus);
        // A row with no status drawable counts as 0, so 0 means neither locked, skipped nor
        // ticked.
        return status.getDrawable() == null ? 0 : shadowOf(status.getDrawable()).getCreatedFromResId();
    }

    /**
     * The same preferences file the main screen reads, with keys made of the pack name and a
     * counter name.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(BlopperActivity.LEVEL_PACK_STATUS_PREFS, 0);
    }

    @Test
    public void winningIntroShowsItsCountsOnTheMainScreenAndUnlocksEasy() {
        BlopperActivity main = MainScreenTest.start();
        Gallery gallery = main.findViewById(R.id.gallery1);
        shadowOf(main).getNextStartedActivity(); // How to play
        gallery.performItemClick(gallery.getSelectedView(), 0, 0);
        Intent intro = shadowOf(main).getNextStartedActivity();
        assertEquals(LoadedPackActivity.class.getName(), intro.getComponent().getClassName());
        assertTrue(intro.getBooleanExtra("isstory", false));

        open(intro);
        assertEquals(2, list.getAdapter().getCount());
        // Winning the first intro level in one move marks it with the blue tick.
        play(0, 1);
        assertEquals(R.drawable.bluetick, statusImage(0));

        // A fresh main screen rereads the saved counts: one optimal and one done of the two intro
        // levels.
        main = MainScreenTest.start();
        gallery = main.findViewById(R.id.gallery1);
        assertEquals("Intro\n1 optimals, 1 done\n0 locked, 0 skipps\nOf 2 total levels",
                ((TextView) main.findViewById(R.id.textViewLevelsInfo)).getText().toString());
        gallery.setSelection(1);
        // The selection only takes effect once the looper idles, and the click below then opens
        // the easy pack instead of toasting Locked.
        shadowOf(Looper.getMainLooper()).idle();
        gallery.performItemClick(gallery.getSelectedView(), 1, 0);
        Intent easy = shadowOf(main).getNextStartedActivity();
        assertEquals(LoadedPackActivity.class.getName(), easy.getComponent().getClassName());
        assertTrue(easy.getStringExtra("pack").startsWith("easy\n"));
    }

    @Test
    public void storyLevelsLockUntilTheOneBeforeIsDoneOrSkipped() throws Exception {
        open(R.raw.easy, true);
        // In a story pack each level after the first open one starts locked, giving one locked
        // level and a status of 0.
        assertEquals(R.drawable.locked, statusImage(1));
        assertEquals(1, prefs().getInt("easy_lockis", -1));
        assertEquals(0, prefs().getInt("easy_status", -1));
        list.performItemClick(row(1), 1, 1);
        assertEquals("Locked", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(pack).getNextStartedActivityForResult());

        // a locked level can't be skipped, the open one can, and that unlocks the next
        longClick(1);
        assertEquals(0, prefs().getInt("easy_skippes", -1));
        // Skipping the open level marks it skipped, shows the skip label, unlocks level 1 and sets
        // the locked count to 0.
        longClick(0);
        assertEquals(R.drawable.skipped, statusImage(0));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.TextViewskipp).getVisibility());
        assertEquals(0, statusImage(1));
        assertEquals(1, prefs().getInt("easy_skippes", -1));
        assertEquals(0, prefs().getInt("easy_lockis", -1));
        assertEquals(1, prefs().getInt("easy_status", -1));

        // a skipped level played later counts as done, and can't be skipped again
        play(0, 9);
        longClick(0);
        assertEquals(0, prefs().getInt("easy_skippes", -1));
        assertEquals(1, prefs().getInt("easy_mades", -1));
    }

    @Test
    public void levelsKeepTheirBestStateAndBackChangesNothing() throws Exception {
        open(R.raw.easy, true);
        // The level's stored fewest moves decides whether a win counts as optimal.
        int fewest = pack.levels[0].moves;
        // Back changes nothing, so the done count stays at 0.
        play(0, null);
        assertEquals(0, prefs().getInt("easy_mades", -1));
        // One move over the fewest is done but not optimal: no tick, the row ends in Done and the
        // optimal count is 0.
        play(0, fewest + 1);
        assertEquals(0, statusImage(0));
        assertTrue(((TextView) row(0).findViewById(R.id.icon_text)).getText().toString().endsWith("Done"));
        assertEquals(0, prefs().getInt("easy_optis", -1));
        play(0, fewest);
        // A worse win after an optimal one keeps the tick and both counts at 1.
        play(0, fewest + 2);
        assertEquals(R.drawable.bluetick, statusImage(0));
        assertEquals(1, prefs().getInt("easy_optis", -1));
        assertEquals(1, prefs().getInt("easy_mades", -1));
    }

    @Test
    public void downloadedPackLocksNoneAndAllOptimalShowsTheBlueTick() throws Exception {
        // A pack that is not a story pack locks nothing, and its keys use the intro prefix.
        open(R.raw.pack_0, false);
        assertEquals(0, prefs().getInt("intro_lockis", -1));
        play(1, pack.levels[1].moves);
        assertEquals(1, prefs().getInt("intro_status", -1));
        play(0, pack.levels[0].moves);
        // With both levels won in their fewest moves the status rises from 1 to 3, and the main
        // screen's first pack shows the blue tick as its background.
        assertEquals(3, prefs().getInt("intro_status", -1));

        BlopperActivity main = MainScreenTest.start();
        Gallery gallery = main.findViewById(R.id.gallery1);
        View intro = gallery.getAdapter().getView(0, null, gallery);
        assertEquals(R.drawable.bluetick,
                shadowOf(intro.findViewById(R.id.linearLayout1).getBackground()).getCreatedFromResId());
    }
}
