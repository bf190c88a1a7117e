package app.forum.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.ohio.state.football.news.app.R;

import app.callback.ForumFragmentCallback;

/**
 * Hosts a ForumTopicFragment of one display mode (its arguments are this host's). The list lies in
 * forum_browse_root_frame, so the forums it opens show above it (topics in forum_topic_root_frame)
 * or in its place (sub-forums), and back returns to it.
 */
public class ForumTopicHostFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.forum_browse_root, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (savedInstanceState == null) {
			Fragment topics = new ForumTopicFragment();
			topics.setArguments(getArguments());
			getChildFragmentManager().beginTransaction()
					.replace(R.id.forum_browse_root_frame, topics, "ForumTopicFragment")
					.commit();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!(getActivity() instanceof MainActivity)) return;
		MainActivity activity = (MainActivity) getActivity();
		activity.setFragmentCallback(new ForumFragmentCallback(activity, this));
	}
}
