/*
 * Puts a forum browse screen inside this fragment as a child fragment. onCreateView reads the
 * module id and inflates the root frame. onActivityCreated then posts a task that adds a
 * ForumBrowseFragment carrying that id, unless one is already present. Each onResume registers a
 * ForumFragmentCallback with the hosting MainActivity.
 */
package app.forum.account;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.ohio.state.football.news.vzunnozfoukpkpxgriww.R;

import app.callback.ForumFragmentCallback;
import app.core.util.ErrorLogger;

public class ForumBrowseHostFragment extends Fragment {
	public ApplicationContext appContext;
	public long moduleId;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			// A zero delay still defers the child transaction to a later pass of the main message
			// loop, after this lifecycle callback has returned.
			final Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// By the time the posted task runs, the fragment may already be detached;
					// using the child manager then would fail.
					if (!isAdded()) {
						return;
					}
					// check for existing
					Fragment fragment = getChildFragmentManager().findFragmentByTag("ForumBrowseFragment");
					// The tag lookup keeps a second browse fragment from being stacked when the
					// child manager already holds one, for example after being restored.
					if (fragment == null) {
						// add fragment
						fragment = new ForumBrowseFragment();
						Bundle args = new Bundle();
						args.putLong("ModuleId", moduleId);
						fragment.setArguments(args);
						fragment.setRetainInstance(true);

						FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
						fragmentTransaction.replace(R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment");
						// open transition
						fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
						fragmentTransaction.commit();
					}
				}
			}, 0);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// get arguments
		moduleId = getArguments().getLong("ModuleId");

		return inflater.inflate(R.layout.forum_browse_root, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			setMenuVisibility(true);

			// register callback with activity
			MainActivity activity = (MainActivity) getActivity();
			// A host that is not a MainActivity makes this cast throw, and the catch below only
			// logs it.
			activity.setFragmentCallback(new ForumFragmentCallback(activity, this));
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}
}
