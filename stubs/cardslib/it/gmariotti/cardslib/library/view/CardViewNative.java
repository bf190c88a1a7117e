// Stands in for the cardslib library's CardViewNative (not served by any registry here).
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.cardview.widget.CardView;

import it.gmariotti.cardslib.library.internal.Card;

/**
 * A card view that draws the card it is given.
 */
public class CardViewNative extends CardView {
	protected Card mCard;

	public CardViewNative(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Card getCard() {
		return mCard;
	}

	public void setCard(Card card) {
		mCard = card;
		removeAllViews();
		addView(card.getInnerView(getContext(), this));
	}

	/**
	 * Draws a new card in place of the current one, its content built afresh.
	 */
	public void replaceCard(Card card) {
		setCard(card);
	}
}
