/*
 * Builds the module's bottom-bar buttons from TABS each time its view is created, then shows the
 * selected tab, or the first. selectTab recolours the buttons and replaces this fragment's content
 * frame with a browse host, a topic host in that tab's DisplayMode, or the account screen; TABS
 * and TOPIC_MODES are matched by index. The content frame is created in code with a fixed id so
 * child transactions can target it.
 */
package app.forum.account;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.appyet.view.BottomBar;
import com.ohio.state.football.news.app.R;

import app.core.config.types.DisplayMode;

/**
 * The forum module in MainActivity: the bottom bar offers the forum's views (browse, subscribed,
 * unread, timeline, participated, account) and the chosen one fills this fragment.
 */
public class ForumModuleFragment extends Fragment {
	/**
	 * Same length and order as TOPIC_MODES; a new tab needs an entry in both.
	 */
	public static final int[] TABS = { R.string.forum_browse, R.string.forum_subscribed, R.string.forum_unread,
			R.string.forum_timeline, R.string.forum_participated, R.string.account };
	/**
	 * null marks a tab without a topic list: index 0 is browse and the last is the account screen.
	 */
	private static final DisplayMode[] TOPIC_MODES = { null, DisplayMode.Subscribed, DisplayMode.Unread,
			DisplayMode.Timeline, DisplayMode.Participated, null };

	public ApplicationContext appContext;
	public long moduleId;
	/**
	 * -1 until a tab is chosen; it stays on the instance across view recreation, so the same tab
	 * comes back.
	 */
	public int selectedTab = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		appContext = (ApplicationContext) getActivity().getApplicationContext();
		moduleId = getArguments().getLong("ARG_MODULE_ID");
		FrameLayout content = new FrameLayout(inflater.getContext());
		content.setId(R.id.forum_module_content);
		return content;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		BottomBar bar = appContext.bottomBar;
		// The bar is shared through appContext, so it is cleared before this module adds its own
		// buttons.
		bar.removeAllViews();
		bar.setBackgroundColor(ContextCompat.getColor(getActivity(), appContext.themeManager.isDarkTheme()
				? R.color.main_background_dark : R.color.card_background_light));
		for (int i = 0; i < TABS.length; i++) {
			final int tab = i;
			TextView button = new TextView(getActivity());
			button.setText(TABS[i]);
			button.setGravity(Gravity.CENTER);
			button.setSingleLine(true);
			button.setEllipsize(TextUtils.TruncateAt.END);
			button.setTextSize(12);
			int padding = getResources().getDimensionPixelSize(R.dimen.forum_tab_padding);
			button.setPadding(0, padding, 0, padding);
			// Weight 1 on each button splits the bar's width evenly across the six tabs.
			button.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectTab(tab);
				}
			});
			bar.addView(button);
		}
		bar.setVisibility(View.VISIBLE);
		selectTab(selectedTab < 0 ? 0 : selectedTab);
	}

	/**
	 * Shows the view of the tab (an index into TABS) and marks its button.
	 */
	public void selectTab(int tab) {
		for (int i = 0; i < appContext.bottomBar.getChildCount(); i++) {
			((TextView) appContext.bottomBar.getChildAt(i)).setTextColor(i == tab
					? appContext.themeManager.getPrimaryColor() : ContextCompat.getColor(getActivity(), R.color.grey600));
		}
		// Re-selecting the shown tab is ignored only while the frame holds a fragment, so a fresh
		// view still gets its content.
		if (tab == selectedTab && getChildFragmentManager().findFragmentById(R.id.forum_module_content) != null) {
			return;
		}
		selectedTab = tab;
		Fragment fragment;
		Bundle args = new Bundle();
		if (tab == 0) {
			fragment = new ForumBrowseHostFragment();
			// The browse host takes the ModuleId key, the other screens ARG_MODULE_ID.
			args.putLong("ModuleId", moduleId);
		} else if (TOPIC_MODES[tab] != null) {
			fragment = new ForumTopicHostFragment();
			args.putLong("ARG_MODULE_ID", moduleId);
			args.putSerializable("ARG_DISPLAY_MODE", TOPIC_MODES[tab]);
		} else {
			fragment = new ForumAccountFragment();
			args.putLong("ARG_MODULE_ID", moduleId);
		}
		fragment.setArguments(args);
		// No back-stack entry is added, so back does not undo a tab switch.
		getChildFragmentManager().beginTransaction()
				.replace(R.id.forum_module_content, fragment)
				.commit();
	}
}
