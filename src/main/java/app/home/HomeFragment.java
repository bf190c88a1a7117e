package app.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The home page: the app's modules under their groups.
 */
public class HomeFragment extends Fragment {
	public RecyclerView list;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		list = new RecyclerView(inflater.getContext());
		list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
		return list;
	}
}
