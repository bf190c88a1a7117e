// Stands in for the cardslib library's Card (not served by any registry here).
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * A card's model: a card view asks it for its inner view.
 */
public class Card {
	protected Context mContext;

	public Card(Context context) {
		mContext = context;
	}

	public Context getContext() {
		return mContext;
	}

	/**
	 * The content drawn inside a card view; empty for a plain card.
	 */
	public View getInnerView(Context context, ViewGroup parent) {
		LinearLayout inner = new LinearLayout(context);
		inner.setOrientation(LinearLayout.VERTICAL);
		return inner;
	}
}
