/*
 * Builds the home list and opens a module when its row is tapped. onCreateView asks createAdapter
 * for an adapter of the style the settings name. createAdapter groups the modules and passes a
 * RowFactory to rows, which returns that style's row objects, stores the list in rows and records
 * each module row's object in rowModules. A tap's adapter position indexes rows, and the object
 * found there is looked up by identity in rowModules, so only module rows open anything.
 */
package app.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.ohio.state.football.news.app.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.base.home.HomeData;
import app.home.list.ExploreListAdapter;
import app.home.list.HomeListAdapter;
import app.home.list.HomeListAdapter2;
import app.home.list.HomeListAdapter3;
import app.main.home.ExploreModel;
import app.main.home.HomeModel2;

/**
 * The home page: a header, the search row when the search mode asks for it, and the app's modules
 * under their groups, drawn by the adapter that the settings file's home style names.
 */
public class HomeFragment extends Fragment {
	public RecyclerView list;
	/** The rows that the adapter shows; a search changes this list in place. */
	private List<?> rows;
	/** The module behind each module row. */
	private final Map<Object, Module> rowModules = new IdentityHashMap<>();

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ApplicationContext appContext = (ApplicationContext) requireContext().getApplicationContext();
		final MainActivity activity = (MainActivity) requireActivity();
		list = new RecyclerView(inflater.getContext());
		list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
		// currentModuleId is the open module's id, or -1 on the home page; a module row whose id
		// equals it is drawn as selected.
		list.setAdapter(createAdapter(appContext, activity.currentModuleId));
		list.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
			@Override
			public void onChildViewAttachedToWindow(@NonNull View view) {
				// The listener is set each time a row view is attached, so recycled views always
				// carry one; it reads rows and rowModules when tapped, not when attached.
				view.setOnClickListener(v -> {
					int position = list.getChildAdapterPosition(v);
					// getChildAdapterPosition gives a negative position for a view being removed.
					// Header, search and group rows have no entry in rowModules, so they give null
					// and ignore taps. The lookup is by identity, so it needs the very objects
					// that rows made, not equal copies.
					Module module = position < 0 ? null : rowModules.get(rows.get(position));
					if (module != null) {
						activity.openModule(module);
					}
				});
			}

			@Override
			public void onChildViewDetachedFromWindow(@NonNull View view) {
			}
		});
		return list;
	}

	private RecyclerView.Adapter<?> createAdapter(ApplicationContext appContext, long selectedId) {
		// A LinkedHashMap keeps groups in the order their first module appears and gathers a
		// group's modules even when they are apart: modules A (news), B (video), C (news) give
		// news: [A, C], then video: [B].
		Map<String, List<Module>> groups = new LinkedHashMap<>();
		for (Module module : appContext.moduleManager.modules) {
			groups.computeIfAbsent(module.group, g -> new ArrayList<>()).add(module);
		}
		// Only search mode 2 adds a search row, and only the explore and default styles pass it
		// on.
		boolean searchRow = appContext.uiConfig.getSearchMode() == 2;
		switch (appContext.uiConfig.homeStyle) {
			case "HomeListAdapter2": {
				// This style gets no group rows, so the header row is the only row whose header
				// flag is set; its id and badge stay null.
				List<HomeModel2.HomeItem> items = rows(groups, false, false, (type, title, module) -> {
					HomeModel2.HomeItem item = new HomeModel2.HomeItem();
					item.header = type != null;
					item.title = title;
					if (module != null) {
						item.id = module.id;
						item.badgeText = module.id == selectedId ? "\u221a" : null;
						item.imageUrls = Collections.singletonList(module.icon);
					}
					return item;
				});
				return new HomeListAdapter2(appContext, items, R.layout.home_list_item2, false);
			}
			case "HomeListAdapter3": {
				List<HomeData.HomeItem> items = rows(groups, false, true, (type, title, module) -> {
					HomeData.HomeItem item = new HomeData.HomeItem();
					item.type = type;
					item.title = title;
					if (module != null) {
						item.selected = module.id == selectedId;
						item.images = Collections.singletonList(module.icon);
					}
					return item;
				});
				return new HomeListAdapter3(appContext, items, R.layout.home_list_item3);
			}
			case "ExploreListAdapter": {
				List<ExploreModel.ExploreItem> items = rows(groups, searchRow, true, (type, title, module) -> {
					ExploreModel.ExploreItem item = new ExploreModel.ExploreItem();
					item.type = type;
					item.title = title;
					if (module != null) {
						item.selected = module.id == selectedId;
						item.imageUrls = Collections.singletonList(module.icon);
					}
					return item;
				});
				return new ExploreListAdapter(appContext, new ExploreModel(), items, R.layout.explore_list_item);
			}
			default: {
				List<HomeModel.HomeItem> items = rows(groups, searchRow, true, (type, title, module) -> {
					HomeModel.HomeItem item = new HomeModel.HomeItem();
					item.type = type;
					item.title = title;
					if (module != null) {
						item.selected = module.id == selectedId;
						item.imageUrls = Collections.singletonList(module.icon);
					}
					return item;
				});
				HomeModel model = new HomeModel(items);
				model.adapter = new HomeListAdapter(appContext, model, new ArrayList<>(items),
						R.layout.home_list_item, false, appContext.themeManager.isDarkTheme());
				// The adapter got its own copy of the list holding the same row objects, so a
				// search can hand it fewer rows while model.items keeps them all. Taking the
				// adapter's list here means taps index what is shown rather than model.items.
				rows = model.adapter.items;
				return model.adapter;
			}
		}
	}

	/** Makes one row of the home style's model: a header, search or group row, or a module's row. */
	private interface RowFactory<T> {
		T make(String type, String title, Module module);
	}

	/**
	 * The header row, the search row when asked for, then each group's row (when asked for) and its
	 * modules' rows; these become the rows that taps are looked up in.
	 */
	private <T> List<T> rows(Map<String, List<Module>> groups, boolean searchRow, boolean groupRows, RowFactory<T> factory) {
		List<T> items = new ArrayList<>();
		// The header always sits at position 0, so module rows start at 1, or at 2 with a search
		// row.
		items.add(factory.make("_HEADER", null, null));
		if (searchRow) {
			items.add(factory.make("_SEARCH", null, null));
		}
		for (Map.Entry<String, List<Module>> group : groups.entrySet()) {
			if (groupRows) {
				items.add(factory.make("_GROUP", group.getKey(), null));
			}
			for (Module module : group.getValue()) {
				T item = factory.make(null, module.name, module);
				rowModules.put(item, module);
				items.add(item);
			}
		}
		rows = items;
		return items;
	}
}
