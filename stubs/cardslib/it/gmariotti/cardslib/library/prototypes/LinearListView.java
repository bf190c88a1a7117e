// Stands in for the cardslib library's LinearListView (not served by any registry here).
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The vertical list of a CardWithList's rows.
 */
public class LinearListView extends LinearLayout {

	public LinearListView(Context context) {
		this(context, null);
	}

	public LinearListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}
}
