/*
 * Drives the free edition's main screen, its How-to-play activity and the level and pack file
 * helpers under Robolectric, asserting on views, toasts, dialogs and started intents. Each test
 * starts activities through start(), which idles the main looper so that work queued during setup,
 * such as launching Howto, has run before anything is checked. Later starts in the same test see
 * the shared preferences written by earlier ones, which is why a second main screen behaves
 * differently from the first.
 */
package com.fennerel.games.blopper.free;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.Adler32;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    static BlopperActivity start() {
        BlopperActivity activity = Robolectric.buildActivity(BlopperActivity.class).setup().get();
        // Without this idle, the posted Howto launch and gallery selection would not have happened
        // yet, and the intent and text asserts would fail.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void mainScreenShowsStoryPacksHowtoThenAboutLog() {
        BlopperActivity activity = start();
        Gallery gallery = activity.findViewById(R.id.gallery1);
        assertEquals(6, gallery.getCount());
        assertEquals(0, gallery.getSelectedItemPosition());
        assertEquals("Intro\n0 optimals, 0 done\n0 locked, 0 skipps\nOf ? total levels",
                ((TextView) activity.findViewById(R.id.textViewLevelsInfo)).getText().toString());
        assertEquals("Story", ((TextView) activity.findViewById(R.id.TextViewLevelPacks)).getText().toString());
        assertTrue(((LinearLayout) activity.findViewById(R.id.mainlinear)).getChildAt(0) instanceof AdView);
        // the banner leaves the packs and their info room on the screen
        assertTrue(gallery.getHeight() > 0);
        assertTrue(activity.findViewById(R.id.textViewLevelsInfo).getHeight() > 0);
        // The very first start opens How to play by itself, so this intent must be consumed before
        // later checks on started activities.
        assertEquals(Howto.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // a tap on a dot, its left half too, selects its pack; a story pack after the first is
        // locked while the one before has no status
        SlideInfo dots = activity.findViewById(R.id.slideinfo);
        // The dot strip's width, less 20, is cut into one slot per pack; with a width of 620 the
        // slot is 100 and the tap lands at x 112, a little inside the second slot, so pack 1 is
        // expected.
        int inc = (dots.getWidth() - 20) / 6;
        dots.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, inc + 12, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, gallery.getSelectedItemPosition());
        assertEquals(1, dots.getActiveSlide());
        assertTrue(((TextView) activity.findViewById(R.id.textViewLevelsInfo)).getText().toString().startsWith("Easy\n"));
        // Clicking the locked second story pack must toast and start nothing.
        gallery.performItemClick(gallery.getSelectedView(), 1, 0);
        assertEquals("Locked", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // the next start shows the About log once, with its three buttons
        BlopperActivity second = start();
        AlertDialog log = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(log.isShowing());
        assertEquals(activity.getString(R.string.logtitle), shadowOf(log).getTitle().toString());
        assertEquals("OK", log.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("How to play", log.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        assertEquals("Get full!", log.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // Showing the log starts nothing; the intents below come only from pressing its buttons.
        assertEquals(null, shadowOf(second).getNextStartedActivity());
        press(log, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(Howto.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
        press(log, DialogInterface.BUTTON_NEGATIVE);
        Intent market = shadowOf(second).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market", market.getData().getScheme());
    }

    /**
     * Clicks the dialog button and idles the looper so the click handler's startActivity is
     * recorded before the caller reads it.
     */
    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void howToPlayStepsThroughItsImages() {
        Howto howto = Robolectric.buildActivity(Howto.class).setup().get();
        TextView help = howto.findViewById(R.id.textViewhelp);
        shadowOf(Looper.getMainLooper()).idle();
        // Right, right, left from image 0 leaves image 1, whose text must then be shown.
        assertEquals(12, howto.GL.getCount());
        assertEquals(howto.texts[0], help.getText().toString());
        howto.findViewById(R.id.buttonRight).performClick();
        howto.findViewById(R.id.buttonRight).performClick();
        howto.findViewById(R.id.buttonLeft).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(howto.texts[1], help.getText().toString());

        // every 10 s it moves on, paused it stays
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Howto.Delay));
        assertEquals(2, howto.GL.getSelectedItemPosition());
        Button play = howto.findViewById(R.id.buttonPlay);
        // While paused the button reads Play, and three delays later the position has not moved.
        play.performClick();
        assertEquals("Play", play.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3 * Howto.Delay));
        assertEquals(2, howto.GL.getSelectedItemPosition());
        play.performClick();
        // Twenty delays would overrun the 12 images, yet the slideshow stops on the last index,
        // 11, and its button goes back to Play.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20 * Howto.Delay));
        assertEquals(11, howto.GL.getSelectedItemPosition());
        assertEquals("Play", play.getText().toString());

        howto.findViewById(R.id.button1).performClick();
        assertTrue(howto.isFinishing());
    }

    @Test
    public void levelFilesPackFileNamesAndChecksums() throws Exception {
        File dir = Files.createTempDirectory("levels").toFile();
        Files.write(new File(dir, "one" + BlopperActivity.LEVEL_ENDING).toPath(), "1,3,0,0,\n,,C:3:1:0,\n".getBytes());
        // Points the static levels folder at the temporary directory so loadLevel reads the file
        // just written.
        BlopperActivity.blopperfilesdir = dir;
        BlopperActivity activity = start();
        // Drains the How to play intent so the next result intent is the level's.
        shadowOf(activity).getNextStartedActivity();
        activity.loadLevel("one" + BlopperActivity.LEVEL_ENDING);
        // The level's newline is removed before the text is passed to the game as the LEVEL extra.
        assertEquals("1,3,0,0,,,C:3:1:0,", shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("LEVEL"));

        DownloadActivity downloads = new DownloadActivity();
        // Pack name and id are joined by the three-character separator, and splitting the joined
        // name gives both parts back.
        assertEquals("Space*-*7", downloads.getFileName("Space", "7"));
        assertArrayEquals(new String[]{"Space", "7"}, downloads.getPack_nameANDPack_idFromFileName("Space*-*7"));

        Adler32 adler = new Adler32();
        adler.update("501\nlevel".getBytes());
        // getChecksumValue must equal a plain Adler32 over the string's bytes.
        assertEquals(adler.getValue(), LevelPackSecurity.getChecksumValue(new Adler32(), "501\nlevel"));
    }
}
