package com.fennerel.games.blopper.free;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Draws the game on a surface driven by BlopperThread. Results come back through the handler to
 * GameActivity.gameDone.
 */
public class BlopperView extends SurfaceView implements SurfaceHolder.Callback {


	private BlopperThread thread;
	private Context context;
	Handler handler;
	GameActivity activity;

	String level;
	public BlopperView(Context c, String lvl,GameActivity a) {

		super(c);
		
		activity=a;	
		context=c;
		// register our interest in hearing about changes to our surface
		level=lvl;
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);

		// Created on the constructing thread, so gameDone runs there and not on the game thread.
		handler= new Handler()
		{  
			public void handleMessage(Message msg)
			{ 
				activity.gameDone(msg.getData());
			}
		};

		thread = new BlopperThread(holder, context, level,handler);




		// make sure we get key events
		setFocusable(true);
	}

	public void RestartGame() {
		thread.parseAndStartLevel();
		setFocusable(true);

	}

	/* Callback invoked when the surface dimensions change. */
	public void surfaceChanged(SurfaceHolder holder, int format, int width,int height){}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Only d-pad keys go to the game. Others return false and are left to the system, such as
		// Back.
		return (keyCode==KeyEvent.KEYCODE_DPAD_LEFT || keyCode==KeyEvent.KEYCODE_DPAD_RIGHT
									|| keyCode==KeyEvent.KEYCODE_DPAD_UP || keyCode==KeyEvent.KEYCODE_DPAD_DOWN?thread.doKeyDown(keyCode):false);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent msg) {
		return false;

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (event.getAction() == MotionEvent.ACTION_DOWN)
			thread.doDownTouch(event);
		if (event.getAction() == MotionEvent.ACTION_UP)
			thread.doUpTouch(event);
		return true;
	}

	/* Callback invoked when the Surface has been created and is ready to be
      used.*/
	public void surfaceCreated(SurfaceHolder holder){


		try {
			//if has been destroyed - create new
			if(thread==null || thread.getState()==Thread.State.TERMINATED)
			{
				thread = new BlopperThread(holder, context, level,handler);

				thread.start();
			}
			//else just start it
			else thread.start();

			if(!activity.playSound) thread.mute();

		}
		catch (Exception ex)
		{
			// Any failure starting the thread ends the whole process.
			System.exit(0);
		}



	}

	/**
	 * Clears the run flag and waits for the thread to end, retrying if interrupted, so the surface
	 * is not drawn on after surfaceDestroyed returns.
	 */
	public void killThread()
	{
		thread.running=false;
		boolean retry = true;
		while (retry) 
		{
			try
			{
				thread.join();
				retry = false;
			} catch (InterruptedException e){ 
			}
		}
	}

	/*
	 * Callback invoked when the Surface has been destroyed and must no longer
	 * be touched. WARNING: after this method returns, the Surface/Canvas must
	 * never be touched again!
	 */

	public void surfaceDestroyed(SurfaceHolder holder) {
		killThread();

	}


	public void mute()
	{
		thread.mute();
		setFocusable(true);

	}
	public void unmute()
	{
		thread.unmute();
		setFocusable(true);

	}
}
