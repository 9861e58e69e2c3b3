package com.fennerel.games.blopper.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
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

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    static BlopperActivity start() {
        BlopperActivity activity = Robolectric.buildActivity(BlopperActivity.class).setup().get();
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
        assertEquals(Howto.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // a story pack after the first is locked while the one before has no status
        gallery.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((TextView) activity.findViewById(R.id.textViewLevelsInfo)).getText().toString().startsWith("Easy\n"));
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
        assertEquals(null, shadowOf(second).getNextStartedActivity());
    }
}
