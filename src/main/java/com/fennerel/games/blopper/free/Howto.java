/*
 * Shows a tutorial as a gallery of images, each matched by index to a help text shown under it.
 * The gallery moves forward by itself every ten seconds through a Handler that reposts one
 * runnable. The runnable stops at the last image or when the user presses the Play/Pause button,
 * which sets the play flag. Next and Prev step one image at a time, "Play now!" closes the screen,
 * and onDestroy removes any pending post.
 */
package com.fennerel.games.blopper.free;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

public class Howto extends Activity {
    public Gallery GL;
    /**
     * This array runs parallel to texts: both hold twelve entries, and position i shows images[i]
     * with texts[i].
     */
    public int[] images = new int[]{R.drawable.blopperim, R.drawable.goalbox,
            R.drawable.thisislevel, R.drawable.box, R.drawable.movingbox,
            R.drawable.transparentbox, R.drawable.killerbox5, R.drawable.bluetickexplain,
            R.drawable.locked, R.drawable.skipped, R.drawable.blopperim, R.drawable.bluetick};
    public String[] texts = new String[]{
            "This is Blopper! He is your friend, he wants" +
                    " to explore the universe. Please help him on his quest.",
            "These are portals to the next dimesion, each dimension takes him further out in the" +
            		" universe. Blopper is lazy, so get to these with as few moves as posible.",
            "This is a level",
            "This is just a ordinary space-platform which Blopper can stand on.",
            "Lets Blopper move it one stepp in his current direction befor becoming an ordinary platform.",
            "Ghost platform! Blopper can move through this once.",
            "Killer... Please dont hurt Blopper. Oh, Blopper don't like going over the edge of the level.",
            "This means that Blopper found the optimal path! 2 moves out of the optimal (2) moves. The blue 'tick' confirms this!",
            "This level is locked, long click on the level before to skipp it and unlock this one!",
            "This level is skipped, you can do it later.",
            "Owh, you can download new levels, choose 'Download'. If you install BlopperEditor you can create your own levelpacks and upload them for everyone to enjoy!",
            "Go! And collect these! (Press back button or 'Play now!')."};
    public OwnAdapter OA;
    Context context;
    Button Bplay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.howto);
        context = this;

        GL = (Gallery) findViewById(R.id.gallery1);
        OA = new OwnAdapter(this);
        GL.setAdapter(OA);
        GL.setSpacing(300);
        GL.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // The selected position indexes texts directly, which is why the two arrays must stay
            // the same length.
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                ((TextView) findViewById(R.id.textViewhelp)).setText(texts[position]);

            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        Button playButton = (Button) findViewById(R.id.button1);
        Button next = (Button) findViewById(R.id.buttonRight);
        Button prev = (Button) findViewById(R.id.buttonLeft);
        Bplay = (Button) findViewById(R.id.buttonPlay);
        next.setText("Next");
        next.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                nextImage();

            }
        });
        playButton.setText("Play now!");
        playButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                finish();

            }
        });
        prev.setText("Prev");
        prev.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                prevImage();
            }

        });
        // Starts as "Pause" because the auto-advance is already running when the screen opens.
        Bplay.setText("Pause");
        Bplay.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Any pending post is removed first, so resuming never leaves two runnables
                // queued.
                mHandler.removeCallbacks(mUpdateTimeTask);
                if (play) {
                    play = false;
                    ((Button) v).setText("Play");
                } else {
                    ((Button) v).setText("Pause");
                    play = true;
	                mHandler.postDelayed(mUpdateTimeTask, Delay);
                }
            }
        });
        // Start handler!
        mHandler.postDelayed(mUpdateTimeTask, Delay);

    }

    @Override
    protected void onDestroy() {
        // Removing the pending runnable stops it from firing after the activity is gone.
        mHandler.removeCallbacks(mUpdateTimeTask);
        super.onDestroy();
    }

    //Autoscrolls the gallery.
    public static final int Delay = 10000;
    private Handler mHandler = new Handler();
    boolean play = true;
    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            // Stops without rescheduling when paused or already on the last image, and sets
            // the state and the button label to paused.
            if (!play || nextImage()) {
	            play = false;
	            Bplay.setText("Play");
                return;
            }
	            // Removing before reposting keeps at most one advance queued.
	            mHandler.removeCallbacks(mUpdateTimeTask);
	            mHandler.postDelayed(this, Delay);
        }
    };


    /**
     * Serves one image per entry in images, and the position doubles as the item id.
     */
    class OwnAdapter extends BaseAdapter {
        private Context myContext;

        public OwnAdapter(Context c) {
            myContext = c;
        }

        public int getCount() {
            return images.length;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }


        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            ImageView IV = new ImageView(context);
            IV.setImageResource(images[position]);
            IV.setScaleType(ImageView.ScaleType.CENTER_CROP);
            return IV;
        }

    }

    /**
     * Returns true only when the gallery is already on the last image and did not move. With
     * twelve images at position 11, 12 < 12 fails, so the result is true and the auto-advance
     * stops.
     */
    public boolean nextImage() {
    	boolean done = true;
        if (GL.getSelectedItemPosition() + 1 < OA.getCount()) {
            GL.setSelection(GL.getSelectedItemPosition() + 1);
	        done = false;
        }
	    return done;
    }

    /**
     * Returns true when the gallery is already on the first image and did not move.
     */
    public boolean prevImage() {
    	boolean done = true;
        if (GL.getSelectedItemPosition() > 0) {
            GL.setSelection(GL.getSelectedItemPosition() - 1);
	        done = false;
        }
	    return done;
    }
}
