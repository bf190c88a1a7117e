package app.core.helper;

import android.graphics.Color;

public class ColorBlender {

	/**
	 * The colour with each of red, green and blue reduced by the fraction amount (0 to 1); alpha is kept.
	 */
	public static int darken(int color, double amount) {
		double factor = 1 - amount;
		return Color.argb(Color.alpha(color), (int) (Color.red(color) * factor),
				(int) (Color.green(color) * factor), (int) (Color.blue(color) * factor));
	}
}
