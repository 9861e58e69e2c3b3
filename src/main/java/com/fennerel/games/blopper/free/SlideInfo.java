package com.fennerel.games.blopper.free;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;

/*
 * This view draws the slide indicator circles shown on top of the gallery
 */

public class SlideInfo extends View 
{
	int W;
	int H;
	int nrOfSlides;
	int activeSlide;
	Gallery gallery;
	Paint paint; 
	
	private void init()
	{
		paint = new Paint();
		paint.setColor(Color.GRAY);
		
		// Defaults shown until setNrOfSlides and setActiveSlide are called.
		nrOfSlides = 4;
		activeSlide = 1;
	}
	
	public int getNrOfSlides() 
	{
		return nrOfSlides;
	}

	public void setNrOfSlides(int nrOfSlides) 
	{
		this.nrOfSlides = nrOfSlides;
		invalidate();
	}

	public int getActiveSlide() 
	{
		return activeSlide;
	}

	public void setActiveSlide(int activeSlide) 
	{
		this.activeSlide = activeSlide;
		invalidate();
	}


	public SlideInfo(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public SlideInfo(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SlideInfo(Context context) {
		super(context);
		init();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) 
	{
		super.onSizeChanged(w, h, oldw, oldh);
		
		this.W = w;
		this.H = h;
		
		invalidate();
	}
	
    @Override
    public boolean onTouchEvent(MotionEvent event) 
    {

        if (event.getAction() == MotionEvent.ACTION_DOWN) 
        {        
            // Same spacing as onDraw: a 10px margin on each side, with slides spread evenly. For
            // W=420 and 4 slides, inc=100 and off=60, so centres are at 60, 160, 260 and 360, and
            // slide 1 takes x from 110 to 210. A touch at x=120 gives (120-10)/100 = 1.
            int inc = (W-20) / nrOfSlides;
            
        	int clicked = ((int)event.getX() - 10) / inc;
        	
        	if( clicked >= 0 && clicked < nrOfSlides )
        		gallery.setSelection(clicked);

        }
        return super.onTouchEvent(event);
    }

	
	@Override
	protected void onDraw(Canvas canvas) 
	{

		
		// Skips drawing before the view has a size. This also avoids dividing by zero when there
		// are no slides.
		if(activeSlide < 0 || nrOfSlides <= 0 || W <= 0)
			return;
		
        int inc = (W-20) / nrOfSlides;
        int off = inc / 2 + 10;
		
        paint.setColor(Color.GRAY);
        paint.setStyle(Style.STROKE);
        
		for(int i = 0; i < nrOfSlides; i++)
		{
			// The active slide is drawn filled green. The paint is set back to a grey outline
			// right after, so later circles stay grey.
			if( i == activeSlide )
			{
		        paint.setColor(Color.GREEN);
		        paint.setStyle(Style.FILL_AND_STROKE);
			}
			canvas.drawCircle(off + i*inc, 10f, 8, paint);
			if( i == activeSlide )
			{
		        paint.setColor(Color.GRAY);
		        paint.setStyle(Style.STROKE);
			}
		}

	}
	
	/*
	 * the view always takes the full width and a fixed height of 25
	 */
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
        super.onMeasure(widthMeasureSpec, 25);
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        this.setMeasuredDimension(parentWidth, 25);
    }
}
