// Stands in for the cardslib library's CardWithList (not served by any registry here).
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

import java.util.List;

/**
 * A card with a header and a list of rows: init() builds them, the card view draws the header and
 * one row per child (getChildLayoutId filled by setupChildView); tapping a row calls its listener.
 */
public abstract class CardWithList extends Card {
	protected CardHeader mCardHeader;
	protected List<ListObject> mChildren;

	public CardWithList(Context context) {
		super(context);
	}

	public void init() {
		mCardHeader = initCardHeader();
		initCard();
		mChildren = initChildren();
	}

	protected abstract CardHeader initCardHeader();

	protected abstract void initCard();

	protected abstract List<ListObject> initChildren();

	public abstract View setupChildView(int childPosition, ListObject object, View convertView, ViewGroup parent);

	public abstract int getChildLayoutId();

	@Override
	public View getInnerView(Context context, ViewGroup parent) {
		LinearLayout inner = new LinearLayout(context);
		inner.setOrientation(LinearLayout.VERTICAL);
		if (mCardHeader != null) {
			inner.addView(mCardHeader.getInnerView(context, inner));
		}
		final LinearListView list = new LinearListView(context);
		if (mChildren != null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			for (int i = 0; i < mChildren.size(); i++) {
				final int position = i;
				final ListObject object = mChildren.get(i);
				// Rows are built here in one pass each time the card view asks for its inner view;
				// the library's CardWithList instead hands its children to the LinearListView
				// through an adapter.
				View row = setupChildView(i, object, inflater.inflate(getChildLayoutId(), list, false), list);
				row.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						OnItemClickListener listener = object.getOnItemClickListener();
						if (listener != null) {
							listener.onItemClick(list, view, position, object);
						}
					}
				});
				list.addView(row);
			}
		}
		inner.addView(list);
		return inner;
	}

	public interface ListObject {
		OnItemClickListener getOnItemClickListener();
	}

	public interface OnItemClickListener {
		void onItemClick(LinearListView parent, View view, int position, ListObject object);
	}

	public static class DefaultListObject implements ListObject {
		protected Card mParentCard;
		protected OnItemClickListener mOnItemClickListener;

		public DefaultListObject(Card parentCard) {
			mParentCard = parentCard;
		}

		public void setOnItemClickListener(OnItemClickListener listener) {
			mOnItemClickListener = listener;
		}

		@Override
		public OnItemClickListener getOnItemClickListener() {
			return mOnItemClickListener;
		}
	}
}
