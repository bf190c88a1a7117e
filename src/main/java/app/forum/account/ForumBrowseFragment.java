/*
 * Shows one level of a forum module's tree and opens the chosen forum. onCreate reads the module
 * and parent ids; onViewCreated wires the list and either reuses the forums kept on this instance
 * or starts LoadForumsTask, which makes sure config and the tree are loaded and keeps the children
 * of forumId. onPostExecute stores the result and showForums switches between the progress, empty
 * and list views. openForum decides between a branch and a leaf by scanning the module's flattened
 * forums for a child, then commits on the parent fragment's child manager.
 */
package app.forum.account;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.context.ApplicationContext;
import com.ohio.state.football.news.app.R;

import app.core.common.BackgroundTask;
import app.core.config.types.DisplayMode;
import app.core.data.forum.ForumInfo;
import app.core.data.forum.ForumModule;
import app.core.util.ErrorLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the forums of module "ModuleId" under forum "ForumId" (the top level when absent). A forum
 * with sub-forums opens another ForumBrowseFragment for it, any other its topics in a
 * ForumTopicFragment, both in the host fragment's frames with a back-stack entry.
 */
public class ForumBrowseFragment extends Fragment {
	/** The parent id of the top-level forums. */
	public static final String TOP_LEVEL = "-1";

	public ApplicationContext appContext;
	public long moduleId;
	public String forumId;
	public ListView listView;
	public TextView emptyView;
	public View progress;
	/**
	 * Null until a load finishes and after a failed one; kept on the instance while its view is
	 * destroyed behind a back-stack entry, so returning here shows the list without reloading.
	 */
	public List<ForumInfo> forums;
	/**
	 * Checked so a recreated view does not start a second load while one is still running.
	 */
	public LoadForumsTask loadTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = (ApplicationContext) getActivity().getApplicationContext();
		moduleId = getArguments().getLong("ModuleId");
		// Without ForumId the fragment lists the top level, the forums whose parentId is "-1".
		forumId = getArguments().getString("ForumId", TOP_LEVEL);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.forum_browse, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		listView = view.findViewById(R.id.list);
		emptyView = view.findViewById(R.id.empty);
		progress = view.findViewById(R.id.progress);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
				// position indexes forums directly, which matches the rows because the adapter is
				// built on the same list.
				openForum(forums.get(position));
			}
		});
		if (forums != null) {
			showForums();
		} else if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
			loadTask = new LoadForumsTask();
			loadTask.execute();
		}
	}

	public void showForums() {
		progress.setVisibility(View.GONE);
		// A null list after a failed load counts as empty and shows the empty view.
		boolean empty = forums == null || forums.isEmpty();
		emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
		listView.setVisibility(empty ? View.GONE : View.VISIBLE);
		if (!empty) {
			listView.setAdapter(new ForumAdapter(getActivity(), forums));
		}
	}

	/**
	 * Sub-forums open in place of this list, topics above it; back returns here.
	 */
	public void openForum(ForumInfo forum) {
		boolean hasChildren = false;
		// Any forum in the full tree whose parentId equals this id makes it a branch; rows exist
		// only after LoadForumsTask loaded that tree.
		for (ForumInfo other : appContext.forumManager.getForumModule(moduleId).forums) {
			if (forum.id.equals(other.parentId)) {
				hasChildren = true;
				break;
			}
		}
		Fragment fragment;
		Bundle args = new Bundle();
		int frame;
		String tag;
		// A branch reuses this class with the keys onCreate reads and a new ForumId; a leaf opens
		// its topics in Browse mode under the ARG_ keys.
		if (hasChildren) {
			fragment = new ForumBrowseFragment();
			args.putString("ForumId", forum.id);
			args.putLong("ModuleId", moduleId);
			frame = R.id.forum_browse_root_frame;
			tag = "ForumBrowseFragment";
		} else {
			fragment = new ForumTopicFragment();
			args.putString("ARG_FORUM_ID", forum.id);
			args.putLong("ARG_MODULE_ID", moduleId);
			args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Browse);
			frame = R.id.forum_topic_root_frame;
			tag = "ForumTopicFragment";
		}
		fragment.setArguments(args);
		// commitAllowingStateLoss lets a click after the state was saved still go through, at the
		// cost of that entry not being kept if the state is restored.
		getParentFragment().getChildFragmentManager().beginTransaction()
				.replace(frame, fragment, tag)
				.addToBackStack(tag)
				.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
				.commitAllowingStateLoss();
	}

	public class LoadForumsTask extends BackgroundTask<Void, Void, List<ForumInfo>> {
		@Override
		public void onPreExecute() {
			progress.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
		}

		@Override
		public List<ForumInfo> doInBackground(Void... params) {
			try {
				ForumModule module = appContext.forumManager.getForumModule(moduleId);
				// Config is loaded first when missing, before the tree.
				if (module.config == null) {
					appContext.forumManager.loadConfig(moduleId);
				}
				// loads the module's forum tree when it is not loaded yet
				appContext.forumManager.getForum(moduleId, forumId);
				List<ForumInfo> children = new ArrayList<>();
				// Only direct children are kept; deeper forums are reached by opening their
				// parent.
				for (ForumInfo forum : module.forums) {
					if (forumId.equals(forum.parentId)) {
						children.add(forum);
					}
				}
				return children;
			} catch (Exception ex) {
				ErrorLogger.log(ex);
				return null;
			}
		}

		@Override
		public void onPostExecute(List<ForumInfo> result) {
			// The fragment may have been detached while the worker ran; getString and the views
			// need it attached.
			if (!isAdded()) {
				return;
			}
			if (result == null) {
				Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
			}
			// null is stored too, so the next onViewCreated starts a new load instead of keeping
			// the failed one.
			forums = result;
			showForums();
		}
	}

	public class ForumAdapter extends ArrayAdapter<ForumInfo> {
		public ForumAdapter(Context context, List<ForumInfo> forums) {
			super(context, 0, forums);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The theme is read for each row; the title and the icon take the same title colour.
			boolean dark = appContext.themeManager.isDarkTheme();
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(dark
						? R.layout.forum_browse_item_card_dark : R.layout.forum_browse_item_card_light, parent, false);
			}
			int color = ContextCompat.getColor(getContext(), dark ? R.color.theme_dark_title : R.color.theme_light_title);
			TextView title = convertView.findViewById(R.id.title);
			title.setText(getItem(position).name);
			title.setTextColor(color);
			((ImageView) convertView.findViewById(R.id.icon)).setColorFilter(color);
			return convertView;
		}
	}
}
