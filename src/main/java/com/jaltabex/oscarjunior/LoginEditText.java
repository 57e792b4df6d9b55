/*
 * An EditText that shrinks a linked logo image and hides a motto when the field is tapped, and
 * restores both when back is pressed before the keyboard handles it. init must be called to link
 * the two views; until then both overrides only defer to EditText.
 */
package com.jaltabex.oscarjunior;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class LoginEditText extends EditText{

	private ImageView logoView = null;
	private TextView mottoView = null;
	private LinearLayout socialButtons = null;
	private LinearLayout.LayoutParams params = null;
	public LoginEditText(Context context) {
	    super(context);
	}
	
	public LoginEditText(Context context, AttributeSet attrs) {
	    super(context, attrs);
	}
	
	public LoginEditText(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	}

	/**
	 * Keeps the logo's own LayoutParams object; later size changes mutate it and then reapply it
	 * with setLayoutParams so the layout is redone.
	 */
	public void init(ImageView iv, TextView tv) {
		logoView = iv;
		params = (LinearLayout.LayoutParams)logoView.getLayoutParams();
		mottoView = tv;
	}
	
	
	
	   /**
	    * On the back key, restores the full-size logo and shows the motto again.
	    */
	   @Override
	   public boolean onKeyPreIme(int keyCode, KeyEvent event) {
	
	           // Checks only the key code, not the action, so both the press and the release of
	           // back run this. Sizes are dp times density: at density 1.5, 152 dp becomes 228 px.
	           if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && logoView != null) {
		     	params.width = (int) (152.0 * getResources().getDisplayMetrics().density);
				params.height = (int) (100.0 * getResources().getDisplayMetrics().density);
				params.setMargins(0, (int) (20.0 * getResources().getDisplayMetrics().density), 0, 0);
				logoView.setLayoutParams(params);
				mottoView.setVisibility(View.VISIBLE);
	           }
	   	return super.onKeyPreIme(keyCode, event);
	   }


	   
	   @Override
	   public boolean onTouchEvent(MotionEvent event) {
	    // Runs on every finger lift, even when the logo is already small. GONE takes the motto out
	    // of the layout, freeing its space; the (int) cast truncates, so 122 dp at density 1.33
	    // gives 162 px.
	    if (event.getAction() == MotionEvent.ACTION_UP && logoView != null) {
	    	params.width = (int) (122.0 * getResources().getDisplayMetrics().density);
			params.height = (int) (80.0 * getResources().getDisplayMetrics().density);
			params.setMargins(0, (int) (5.0 * getResources().getDisplayMetrics().density), 0, (int) (5.0 * getResources().getDisplayMetrics().density));
			logoView.setLayoutParams(params);
			mottoView.setVisibility(View.GONE);
	       
	    }
	    return super.onTouchEvent(event);
	}
}
