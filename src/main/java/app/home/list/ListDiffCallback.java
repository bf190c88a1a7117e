/*
 * Tells DiffUtil which home list rows stayed, moved, came or went, matching rows by equals.
 */
package app.home.list;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;
import java.util.Objects;

/**
 * Compares a home list's new rows with its current ones for DiffUtil; rows match by equals.
 */
public class ListDiffCallback<T> extends DiffUtil.Callback {
	private final List<T> newItems;
	private final List<T> oldItems;

	/**
	 * Takes the new list first and the old one second.
	 */
	public ListDiffCallback(List<T> newItems, List<T> oldItems) {
		this.newItems = newItems;
		this.oldItems = oldItems;
	}

	@Override
	public int getOldListSize() {
		// A null list counts as empty.
		return oldItems == null ? 0 : oldItems.size();
	}

	@Override
	public int getNewListSize() {
		return newItems == null ? 0 : newItems.size();
	}

	@Override
	public boolean areItemsTheSame(int oldPosition, int newPosition) {
		return Objects.equals(oldItems.get(oldPosition), newItems.get(newPosition));
	}

	@Override
	public boolean areContentsTheSame(int oldPosition, int newPosition) {
		// Contents use the same equals test, so a matched row is never reported as changed.
		return areItemsTheSame(oldPosition, newPosition);
	}
}
