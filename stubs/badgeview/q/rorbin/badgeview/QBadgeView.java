// Stands in for the badge view library (q.rorbin.badgeview), which no registry here serves.
package q.rorbin.badgeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

/**
 * Draws its text in a round coloured badge at the top end corner of the bound target. The
 * badge lives in the target's overlay, so the target's layout is untouched; the target must be
 * a ViewGroup.
 */
public class QBadgeView extends View implements Badge {
	private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private String text;
	private float padding;
	private float offsetX;
	private float offsetY;
	private boolean showShadow = true;

	public QBadgeView(Context context) {
		super(context);
		backgroundPaint.setColor(Color.RED);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(convert(TypedValue.COMPLEX_UNIT_SP, 11));
		padding = convert(TypedValue.COMPLEX_UNIT_DIP, 5);
		offsetX = offsetY = convert(TypedValue.COMPLEX_UNIT_DIP, 1);
	}

	@Override
	public Badge setBadgePadding(float padding, boolean isDpValue) {
		this.padding = isDpValue ? convert(TypedValue.COMPLEX_UNIT_DIP, padding) : padding;
		invalidate();
		return this;
	}

	@Override
	public Badge setBadgeTextSize(float size, boolean isSpValue) {
		textPaint.setTextSize(isSpValue ? convert(TypedValue.COMPLEX_UNIT_SP, size) : size);
		invalidate();
		return this;
	}

	@Override
	public Badge setBadgeTextColor(int color) {
		textPaint.setColor(color);
		invalidate();
		return this;
	}

	@Override
	public Badge setBadgeBackgroundColor(int color) {
		backgroundPaint.setColor(color);
		invalidate();
		return this;
	}

	@Override
	public Badge setShowShadow(boolean showShadow) {
		this.showShadow = showShadow;
		invalidate();
		return this;
	}

	@Override
	public Badge setGravityOffset(float offsetX, float offsetY, boolean isDpValue) {
		this.offsetX = isDpValue ? convert(TypedValue.COMPLEX_UNIT_DIP, offsetX) : offsetX;
		this.offsetY = isDpValue ? convert(TypedValue.COMPLEX_UNIT_DIP, offsetY) : offsetY;
		invalidate();
		return this;
	}

	/**
	 * The library's QBadgeView binds by taking the target out of its parent and putting it,
	 * together with the badge, into a new container in the same place; this stub adds itself to
	 * the target's overlay instead, so the target must be a ViewGroup.
	 */
	@Override
	public Badge bindTarget(View target) {
		((ViewGroup) target).getOverlay().add(this);
		// A group that skips its own drawing skips its overlay too in software rendering.
		target.setWillNotDraw(false);
		layout(0, 0, target.getWidth(), target.getHeight());
		target.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
				layout(0, 0, right - left, bottom - top));
		return this;
	}

	@Override
	public Badge setBadgeText(String text) {
		this.text = text;
		invalidate();
		return this;
	}

	@Override
	public String getBadgeText() {
		return text;
	}

	@Override
	public void hide(boolean animate) {
		setBadgeText(null);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (text == null) {
			return;
		}
		Paint.FontMetrics metrics = textPaint.getFontMetrics();
		float radius = text.isEmpty() ? padding
				: Math.max(textPaint.measureText(text), metrics.descent - metrics.ascent) / 2 + padding;
		if (radius <= 0) {
			return;
		}
		float centerX = getWidth() - offsetX - radius;
		float centerY = offsetY + radius;
		if (showShadow) {
			backgroundPaint.setShadowLayer(radius / 4, 0, radius / 8, 0x66000000);
		} else {
			backgroundPaint.clearShadowLayer();
		}
		canvas.drawCircle(centerX, centerY, radius, backgroundPaint);
		canvas.drawText(text, centerX, centerY - (metrics.ascent + metrics.descent) / 2, textPaint);
	}

	private float convert(int unit, float value) {
		return TypedValue.applyDimension(unit, value, getResources().getDisplayMetrics());
	}
}
