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
		list.setAdapter(createAdapter(appContext, activity.currentModuleId));
		list.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
			@Override
			public void onChildViewAttachedToWindow(@NonNull View view) {
				view.setOnClickListener(v -> {
					int position = list.getChildAdapterPosition(v);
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
		Map<String, List<Module>> groups = new LinkedHashMap<>();
		for (Module module : appContext.moduleManager.modules) {
			groups.computeIfAbsent(module.group, g -> new ArrayList<>()).add(module);
		}
		boolean searchRow = appContext.uiConfig.getSearchMode() == 2;
		switch (appContext.uiConfig.homeStyle) {
			case "HomeListAdapter2": {
				List<HomeModel2.HomeItem> items = new ArrayList<>();
				HomeModel2.HomeItem header = new HomeModel2.HomeItem();
				header.header = true;
				items.add(header);
				for (List<Module> modules : groups.values()) {
					for (Module module : modules) {
						HomeModel2.HomeItem item = new HomeModel2.HomeItem();
						item.id = module.id;
						item.title = module.name;
						item.badgeText = module.id == selectedId ? "\u221a" : null;
						item.imageUrls = Collections.singletonList(module.icon);
						rowModules.put(item, module);
						items.add(item);
					}
				}
				rows = items;
				return new HomeListAdapter2(appContext, items, R.layout.home_list_item2, false);
			}
			case "HomeListAdapter3": {
				List<HomeData.HomeItem> items = new ArrayList<>();
				items.add(homeDataItem("_HEADER", null));
				for (Map.Entry<String, List<Module>> group : groups.entrySet()) {
					items.add(homeDataItem("_GROUP", group.getKey()));
					for (Module module : group.getValue()) {
						HomeData.HomeItem item = homeDataItem(null, module.name);
						item.selected = module.id == selectedId;
						item.images = Collections.singletonList(module.icon);
						rowModules.put(item, module);
						items.add(item);
					}
				}
				rows = items;
				return new HomeListAdapter3(appContext, items, R.layout.home_list_item3);
			}
			case "ExploreListAdapter": {
				List<ExploreModel.ExploreItem> items = new ArrayList<>();
				items.add(exploreItem("_HEADER", null));
				if (searchRow) {
					items.add(exploreItem("_SEARCH", null));
				}
				for (Map.Entry<String, List<Module>> group : groups.entrySet()) {
					items.add(exploreItem("_GROUP", group.getKey()));
					for (Module module : group.getValue()) {
						ExploreModel.ExploreItem item = exploreItem(null, module.name);
						item.selected = module.id == selectedId;
						item.imageUrls = Collections.singletonList(module.icon);
						rowModules.put(item, module);
						items.add(item);
					}
				}
				rows = items;
				return new ExploreListAdapter(appContext, new ExploreModel(), items, R.layout.explore_list_item);
			}
			default: {
				List<HomeModel.HomeItem> items = new ArrayList<>();
				items.add(homeItem("_HEADER", null));
				if (searchRow) {
					items.add(homeItem("_SEARCH", null));
				}
				for (Map.Entry<String, List<Module>> group : groups.entrySet()) {
					items.add(homeItem("_GROUP", group.getKey()));
					for (Module module : group.getValue()) {
						HomeModel.HomeItem item = homeItem(null, module.name);
						item.selected = module.id == selectedId;
						item.imageUrls = Collections.singletonList(module.icon);
						rowModules.put(item, module);
						items.add(item);
					}
				}
				HomeModel model = new HomeModel(items);
				model.adapter = new HomeListAdapter(appContext, model, new ArrayList<>(items),
						R.layout.home_list_item, false, appContext.themeManager.isDarkTheme());
				rows = model.adapter.items;
				return model.adapter;
			}
		}
	}

	private static HomeModel.HomeItem homeItem(String type, String title) {
		HomeModel.HomeItem item = new HomeModel.HomeItem();
		item.type = type;
		item.title = title;
		return item;
	}

	private static HomeData.HomeItem homeDataItem(String type, String title) {
		HomeData.HomeItem item = new HomeData.HomeItem();
		item.type = type;
		item.title = title;
		return item;
	}

	private static ExploreModel.ExploreItem exploreItem(String type, String title) {
		ExploreModel.ExploreItem item = new ExploreModel.ExploreItem();
		item.type = type;
		item.title = title;
		return item;
	}
}
