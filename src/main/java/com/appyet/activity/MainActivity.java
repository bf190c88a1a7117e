package com.appyet.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.ohio.state.football.news.app.R;

import app.callback.ForumFragmentCallback;
import app.core.data.forum.ForumItem;
import app.core.service.ForumService;
import app.core.util.ErrorLogger;
import app.forum.account.ForumBrowseHostFragment;
import app.forum.account.ForumModuleFragment;
import app.forum.account.ForumTopicFragment;
import app.forum.account.ForumTopicHostFragment;
import app.home.HomeFragment;
import app.home.media.AudioFragment;
import app.home.media.DownloadsFragment;
import app.home.media.MediaFragment;

/**
 * The start: the home page of modules, and the module that is open.
 */
public class MainActivity extends AppCompatActivity implements ForumTopicFragment.OnTopicSelectedListener {
	public static final String ARG_MODULE_ID = "ARG_MODULE_ID";
	private static final int REQUEST_MEDIA_PERMISSIONS = 20;

	public ApplicationContext appContext;
	public Toolbar toolbar;
	/** The module now open, or -1 on the home page. */
	public long currentModuleId = -1;
	/** Back first closes the inner screens of the forum host fragment shown last. */
	public ForumFragmentCallback fragmentCallback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = (ApplicationContext) getApplicationContext();
		setContentView(R.layout.activity_main);
		toolbar = findViewById(R.id.toolbar);
		toolbar.setBackgroundColor(Color.parseColor(appContext.themeManager.getTheme().ActionBarBgColor));
		setSupportActionBar(toolbar);
		appContext.bottomBar = findViewById(R.id.bottom_bar);
		// The toolbar and the bottom bar lie over the content: a topic list keeps its first row
		// below the toolbar with a spacer of its own, every other screen with a margin, and one
		// inside a module (the forum's) also stays above the bottom bar. A screen shown, or a
		// topic list gone, brings back the bars that a scrolled topic list hid.
		getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
			@Override
			public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
				if (!(f instanceof ForumTopicFragment || f instanceof ForumModuleFragment
						|| f instanceof ForumBrowseHostFragment || f instanceof ForumTopicHostFragment)) {
					ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
					params.topMargin = toolbar.getLayoutParams().height;
					params.bottomMargin = f.getParentFragment() == null ? 0 : appContext.bottomBar.getLayoutParams().height;
				}
				showBars();
			}

			@Override
			public void onFragmentViewDestroyed(FragmentManager fm, Fragment f) {
				if (f instanceof ForumTopicFragment) {
					showBars();
				}
			}
		}, true);
		getSupportFragmentManager().addOnBackStackChangedListener(() -> {
			if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
				showHome();
			}
		});
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.main_content, new HomeFragment())
					.commit();
		}
	}

	private void showHome() {
		setTitle(R.string.app_name);
		appContext.bottomBar.removeAllViews();
		appContext.bottomBar.setVisibility(View.GONE);
	}

	/**
	 * Shows the module in the content area; back returns to the home page.
	 */
	public void openModule(Module module) {
		Fragment fragment = createModuleFragment(module);
		if (fragment == null) {
			return;
		}
		currentModuleId = module.id;
		setTitle(module.name);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.main_content, fragment)
				.addToBackStack(null)
				.commit();
		if (module.type.equals("Media") || module.type.equals("Audio")) {
			requestMediaPermissions();
		}
	}

	/**
	 * The media store shows other apps' media only with these permissions; once granted, the
	 * module loads again.
	 */
	private void requestMediaPermissions() {
		String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
				? new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
						Manifest.permission.READ_MEDIA_AUDIO}
				: new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
		if (ContextCompat.checkSelfPermission(this, permissions[0]) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, permissions, REQUEST_MEDIA_PERMISSIONS);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == REQUEST_MEDIA_PERMISSIONS && grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			reloadModule(true, false, currentModuleId);
		}
	}

	/**
	 * Shows the module again with fresh state: a new screen replaces the one shown. When reload is
	 * false, a module that is already open is left as it is; addToBackStack keeps the screen it
	 * replaces for back.
	 */
	public void reloadModule(boolean reload, boolean addToBackStack, long moduleId) {
		if (!reload && moduleId == currentModuleId) {
			return;
		}
		Module module = appContext.moduleManager.getModule(moduleId);
		Fragment fragment = module == null ? null : createModuleFragment(module);
		if (fragment == null) {
			return;
		}
		Fragment shown = getSupportFragmentManager().findFragmentById(R.id.main_content);
		if (shown instanceof ForumModuleFragment && fragment instanceof ForumModuleFragment) {
			// the forum shows the same tab again, e.g. the account card after signing in or out
			((ForumModuleFragment) fragment).selectedTab = ((ForumModuleFragment) shown).selectedTab;
		}
		if (!addToBackStack && getSupportFragmentManager().getBackStackEntryCount() > 0) {
			// the new screen takes the shown one's back-stack entry, so back still returns home
			getSupportFragmentManager().popBackStack();
			addToBackStack = true;
		}
		currentModuleId = moduleId;
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
				.replace(R.id.main_content, fragment);
		if (addToBackStack) {
			transaction.addToBackStack(null);
		}
		transaction.commitAllowingStateLoss();
	}

	/**
	 * Signed in (3) or up (7) from the forum's account card: the forum loads again as that user.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if ((requestCode == 3 || requestCode == 7) && resultCode == RESULT_OK) {
			reloadModule(true, false, currentModuleId);
		}
	}

	/**
	 * The screen of a module by its type, or null for a type that has none.
	 */
	public Fragment createModuleFragment(Module module) {
		Fragment fragment = null;
		switch (module.type) {
		case "Forum": fragment = new ForumModuleFragment(); break;
		case "Media": fragment = new MediaFragment(); break;
		case "Audio": fragment = new AudioFragment(); break;
		case "Downloads": fragment = new DownloadsFragment(); break;
		}
		if (fragment == null) {
			return null;
		}
		Bundle args = new Bundle();
		args.putLong(ARG_MODULE_ID, module.id);
		fragment.setArguments(args);
		return fragment;
	}

	public void setFragmentCallback(ForumFragmentCallback callback) {
		if (fragmentCallback == null) {
			// added after the fragment manager's, so it is asked first
			getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
				@Override
				public void handleOnBackPressed() {
					if (!fragmentCallback.onBackPressed()) {
						setEnabled(false);
						getOnBackPressedDispatcher().onBackPressed();
						setEnabled(true);
					}
				}
			});
		}
		fragmentCallback = callback;
	}

	@Override
	public void onTopicSelected(Long moduleId, String forumId, String topicId) {
		openTopicPage(this, moduleId, forumId, topicId);
	}

	/**
	 * Opens the topic's page on the forum's web site; for every screen that shows a topic list.
	 */
	public static void openTopicPage(Activity activity, Long moduleId, String forumId, String topicId) {
		try {
			ApplicationContext appContext = (ApplicationContext) activity.getApplicationContext();
			ForumItem item = appContext.forumState.currentItem;
			String url = ForumService.buildTopicUrl(appContext.forumManager.getForumModule(moduleId), topicId,
					item.title, forumId, item.isAnnouncement);
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	public boolean isToolbarShown() {
		return toolbar.getTranslationY() == 0;
	}

	/**
	 * Slides the toolbar up out of sight, over content that keeps its size; endAction, when given,
	 * runs after.
	 */
	public void hideToolbar(Runnable endAction) {
		slideToolbar(-toolbar.getHeight(), endAction);
	}

	public void showToolbar(Runnable endAction) {
		slideToolbar(0, endAction);
	}

	private void showBars() {
		showToolbar(null);
		appContext.bottomBar.show();
	}

	private void slideToolbar(float translationY, Runnable endAction) {
		toolbar.animate().cancel();
		ViewPropertyAnimator animator = toolbar.animate().translationY(translationY);
		if (endAction != null) {
			animator.withEndAction(endAction);
		}
	}
}
