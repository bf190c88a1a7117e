package com.appyet.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatEditText;

/**
 * A text field with a clear icon on the left or the right while it holds text; tapping the icon
 * clears the text and tells the listener.
 */
public class ClearableEditText extends AppCompatEditText {
	public enum Location { LEFT, RIGHT }

	public interface Listener {
		void didClearText();
	}

	private Drawable clearIcon;
	private Location location = Location.RIGHT;
	private Listener listener;

	public ClearableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		clearIcon = AppCompatResources.getDrawable(context, androidx.appcompat.R.drawable.abc_ic_clear_material);
		showIcon();
	}

	public void setClearIconLocation(Location location) {
		this.location = location;
		showIcon();
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		showIcon();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean onIcon = location == Location.LEFT
				? event.getX() < getTotalPaddingLeft() : event.getX() > getWidth() - getTotalPaddingRight();
		if (length() > 0 && onIcon) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				setText("");
				if (listener != null) {
					listener.didClearText();
				}
			}
			return true;
		}
		return super.onTouchEvent(event);
	}

	private void showIcon() {
		// onTextChanged runs from the super constructor too, before the icon is loaded.
		if (clearIcon == null) {
			return;
		}
		Drawable icon = length() > 0 ? clearIcon : null;
		setCompoundDrawablesWithIntrinsicBounds(location == Location.LEFT ? icon : null, null,
				location == Location.RIGHT ? icon : null, null);
	}
}
