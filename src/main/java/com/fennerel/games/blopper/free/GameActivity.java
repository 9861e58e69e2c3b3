/*
 * Plays one level: the level string comes from the intent extra "LEVEL", and a BlopperView is
 * built from it and placed under a banner ad. Sound on or off is kept as "USE_SOUND" in the
 * default shared preferences. It is applied at creation and on resume and can be switched from the
 * options menu, which also restarts the game. The back key stops the game thread and returns
 * RESULT_OK through gameDone. Without extras the activity finishes at once.
 */
package com.fennerel.games.blopper.free;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

public class GameActivity extends Activity {
    BlopperView GAME;
    /**
     * Mirrors the "USE_SOUND" preference and decides whether the menu offers "Mute" or "unMute".
     */
    boolean playSound = true;
    SharedPreferences app_preferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getExtras() != null) {
            app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
            // startLevel must come first, because it creates GAME, which the mute step below uses.
            startLevel(getIntent().getExtras().getString("LEVEL"));
            playSound = app_preferences.getBoolean("USE_SOUND", true);
            if(!playSound){
            	GAME.mute();
            	playSound = false;
            	GAME.setFocusable(true);
            }
        } else {
            finish();
        }
    }

    private void startLevel(String level) {
        // The view is created before setContentView and then added into linearLayout2 of that
        // layout.
        GAME = new BlopperView(this, level, this);

        setContentView(R.layout.gamecanvas);

        LinearLayout LL = (LinearLayout) findViewById(R.id.linearLayout2);
        LL.addView(GAME);

        //Banner
        LinearLayout LLrek = (LinearLayout) findViewById(R.id.linearLayout1);
        AdView adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
        // Index 0 places the banner first in linearLayout1.
        LLrek.addView(adView, 0); // Add the AdView to it
        AdRequest request = new AdRequest();
        request.setTesting(false);
        adView.loadAd(request);
    }

    /**
     * Returns RESULT_OK to the caller in every case, with the bundle's extras attached only when
     * one is given.
     */
    public void gameDone(Bundle b) {
        Intent i = new Intent();
        if (b != null) {
            i.putExtras(b);
        }
        setResult(Activity.RESULT_OK, i);
        finish();
    }


    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        // GAME is cleared after the first back press, so a later press goes to the default
        // handling instead of stopping the thread again.
        if (keyCode == KeyEvent.KEYCODE_BACK && GAME != null) {
            GAME.killThread();
            GAME = null;
            gameDone(null);
            return true;
        }
        return super.onKeyDown(keyCode, msg);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, 0, 0, "Restart");
        GAME.setFocusable(true);
        return true;
    }

    /**
     * The menu is cleared and rebuilt each time it opens, so the sound item's label follows
     * playSound: "Mute" while sound is on, "unMute" while it is off.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        menu.add("Restart");
        if(playSound){
        	menu.add("Mute");
        	GAME.setFocusable(true);
        }else{
        	menu.add("unMute");
        	GAME.setFocusable(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Items are matched by title, so these strings must equal the ones added in
        // onPrepareOptionsMenu.
        if (item.getTitle().equals("Restart")) {
            GAME.RestartGame();
            GAME.setFocusable(true);
            return true;
        } else if(item.getTitle().equals("Mute")){
        	GAME.mute();
        	playSound = false;
        	SharedPreferences.Editor edit = app_preferences.edit();
            edit.putBoolean("USE_SOUND", false);
            edit.commit();
            GAME.setFocusable(true);
            return true;
        } else if(item.getTitle().equals("unMute")){
        	GAME.unmute();
        	playSound = true;
        	SharedPreferences.Editor edit = app_preferences.edit();
            edit.putBoolean("USE_SOUND", true);
            edit.commit();
            GAME.setFocusable(true);
            return true;
        }
        // Any other title is left to the default handling.
        return false;
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	// Re-reads the preference on each resume, but only mutes here. Turning sound back on
    	// happens only through the menu.
    	playSound = app_preferences.getBoolean("USE_SOUND", true);
        if(!playSound && GAME != null){
        	GAME.mute();
        	playSound = false;
        	GAME.setFocusable(true);
        }
    }

}
