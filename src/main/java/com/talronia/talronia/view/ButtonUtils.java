/*
 * Helpers for styling views: a touch listener darkens a button's background while it is pressed,
 * and a text helper applies a bundled font and a fixed size.
 */
package com.talronia.talronia.view;

import android.content.res.AssetManager;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public class ButtonUtils
{
	public static void addClickEffect(View button)
	{
		button.setOnTouchListener(new View.OnTouchListener()
		{
		    @Override
		    public boolean onTouch(View v, MotionEvent event)
		    {
		        switch (event.getAction())
		        {
		            case MotionEvent.ACTION_DOWN:
		            {
		                // Multiplying by mid grey darkens every colour of the background to about
		                // half brightness.
		                v.getBackground().setColorFilter(0xFF888888, PorterDuff.Mode.MULTIPLY);
		                v.invalidate();
		                break;
		            }
		            // Cancel clears the filter too, so a gesture taken over by a parent view does
		            // not leave the button darkened.
		            case MotionEvent.ACTION_CANCEL:
		            case MotionEvent.ACTION_UP:
		            {
		                v.getBackground().clearColorFilter();
		                v.invalidate();
		                break;
		            }
		        }
		        // Returning false leaves the event unconsumed, so normal click handling still
		        // runs.
		        return false;
		    }
		});
	}

	public static void setTextAttributes(AssetManager assetManager, TextView tv, boolean bold)
	{
		// The font is loaded from assets again on every call.
		Typeface tf = Typeface.createFromAsset(assetManager, "fonts/Montserrat-" + (bold ? "Bold" : "Regular") + ".ttf");
		tv.setTypeface(tf);
		// The size is read as scaled pixels, the default unit of this setter.
		tv.setTextSize(22);
	}
}
