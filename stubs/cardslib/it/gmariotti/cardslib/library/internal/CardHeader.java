// Stands in for the cardslib library's CardHeader (not served by any registry here).
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A card's header: its layout is inflated and handed to setupInnerViewElements to fill in.
 */
public class CardHeader {
	protected Context mContext;
	protected int mInnerLayout;
	protected String mTitle;

	public CardHeader(Context context, int innerLayout) {
		mContext = context;
		mInnerLayout = innerLayout;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public void setupInnerViewElements(ViewGroup parent, View view) {
	}

	/**
	 * Inflates the header layout into parent and lets setupInnerViewElements fill it.
	 */
	public View getInnerView(Context context, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(mInnerLayout, parent, false);
		setupInnerViewElements(parent, view);
		return view;
	}
}
