/*
 * Tints a menu item's icon: the drawable is mutated first so other users of the same icon keep
 * their colour, then wrapped, tinted and set back on the item.
 */
package app.core.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

/**
 * Tints a menu item's icon with a colour resource.
 */
public class MenuIconTinter {

	public static void tint(Context context, MenuItem item, int colorResId) {
		Drawable icon = item.getIcon();
		// An item without an icon is left unchanged.
		if (icon == null) {
			return;
		}
		icon = DrawableCompat.wrap(icon.mutate());
		DrawableCompat.setTint(icon, ContextCompat.getColor(context, colorResId));
		item.setIcon(icon);
	}
}
