package app.callback;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.appyet.activity.MainActivity;

/**
 * Lets back close the screens opened inside a forum host fragment (sub-forums, a forum's topics)
 * before it leaves the forum module.
 */
public class ForumFragmentCallback {
	public final MainActivity activity;
	public final Fragment host;

	public ForumFragmentCallback(MainActivity activity, Fragment host) {
		this.activity = activity;
		this.host = host;
	}

	/**
	 * Pops the host's last inner screen; false when the host is gone or shows its first screen.
	 */
	public boolean onBackPressed() {
		if (!host.isAdded()) {
			return false;
		}
		FragmentManager children = host.getChildFragmentManager();
		if (children.getBackStackEntryCount() == 0) {
			return false;
		}
		children.popBackStack();
		return true;
	}
}
