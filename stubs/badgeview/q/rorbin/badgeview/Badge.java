// Stands in for the badge view library (q.rorbin.badgeview), which no registry here serves.
package q.rorbin.badgeview;

import android.view.View;

/**
 * A badge drawn over a target view; the setters return the badge so calls can be chained.
 */
public interface Badge {
	/** Space around the text; with empty text the badge is a dot of this radius. */
	Badge setBadgePadding(float padding, boolean isDpValue);

	Badge setBadgeTextSize(float size, boolean isSpValue);

	Badge setBadgeTextColor(int color);

	Badge setBadgeBackgroundColor(int color);

	Badge setShowShadow(boolean showShadow);

	/** Distance of the badge from the target's top and end edges. */
	Badge setGravityOffset(float offsetX, float offsetY, boolean isDpValue);

	Badge bindTarget(View target);

	/** Shows the text; empty text shows a dot. */
	Badge setBadgeText(String text);

	/** The text shown, or null while hidden. */
	String getBadgeText();

	/** Hides the badge until the next setBadgeText; the stand-in never animates. */
	void hide(boolean animate);
}
