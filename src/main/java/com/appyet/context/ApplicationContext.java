/*
 * Builds the app's shared state when the process starts. Fresco is set up first, then the settings
 * asset supplies the theme, screen choices and module list, and then the analytics, preferences
 * and forum managers are created. Screens read these through the public fields, so all are set
 * before any activity's onCreate. A settings file that can't be read or lacks a required key stops
 * start-up with an IllegalStateException.
 */
package com.appyet.context;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.appyet.data.Module;
import com.appyet.data.Theme;
import com.appyet.data.UiConfig;
import com.appyet.manager.AnalyticsManager;
import com.appyet.manager.ForumManager;
import com.appyet.manager.ForumState;
import com.appyet.manager.ModuleManager;
import com.appyet.manager.PreferencesManager;
import com.appyet.manager.ThemeManager;
import com.appyet.view.BottomBar;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.facebook.imagepipeline.memory.BitmapPoolType;
import com.facebook.imagepipeline.memory.PoolConfig;
import com.facebook.imagepipeline.memory.PoolFactory;
import com.facebook.imagepipeline.platform.PlatformDecoderOptions;
import com.ohio.state.football.news.app.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import app.base.util.FileUtils;
import app.util.MimeUtils;

/**
 * The application: reads the settings file and holds the managers that the screens read.
 */
public class ApplicationContext extends Application {
	/**
	 * Opened from the app's assets, so it ships inside the package.
	 */
	public static final String SETTINGS_FILE = "settings.json";

	public ThemeManager themeManager;
	public ModuleManager moduleManager;
	public UiConfig uiConfig;
	public AnalyticsManager analytics;
	public PreferencesManager preferences;
	public ForumManager forumManager;
	public ForumState forumState;
	/** The bottom bar of the screen now shown; MainActivity sets it. */
	public BottomBar bottomBar;

	@Override
	public void onCreate() {
		super.onCreate();
		initFresco();
		FileUtils.init(this);
		// Any read or JSON failure is wrapped and rethrown, so the app fails at start instead of
		// running with themeManager or moduleManager null.
		try {
			loadSettings();
		} catch (Exception ex) {
			throw new IllegalStateException("The settings file can't be read", ex);
		}
		analytics = new AnalyticsManager();
		preferences = new PreferencesManager(this);
		forumManager = new ForumManager(this);
		forumState = new ForumState();
	}

	private void initFresco() {
		// Java-only pipeline, so the same code runs on a device and on the JVM.
		ImagePipelineConfig.Builder builder = ImagePipelineConfig.newBuilder(this)
				.setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
				.setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
				.setDownsampleEnabled(true)
				.setPoolFactory(new PoolFactory(PoolConfig.newBuilder()
						.setBitmapPoolType(BitmapPoolType.DUMMY).build()));
		builder.experiment()
				.setNativeCodeDisabled(true)
				.setPlatformDecoderOptions(new PlatformDecoderOptions(true, true));
		// Fresco must be initialised before any Drawee view is inflated, which is why onCreate
		// calls this first; null keeps the default Drawee settings.
		Fresco.initialize(this, builder.build(), null, false);
	}

	private void loadSettings() throws Exception {
		JSONObject settings;
		// try-with-resources closes the asset stream even when reading fails; the whole file is
		// read into memory and decoded as UTF-8.
		try (InputStream in = getAssets().open(SETTINGS_FILE)) {
			settings = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}

		JSONObject themeJson = settings.getJSONObject("theme");
		Theme theme = new Theme();
		theme.ActionBarBgColor = themeJson.getString("ActionBarBgColor");
		theme.FloatActionButtonBgColor = themeJson.getString("FloatActionButtonBgColor");
		theme.PrimaryColor = themeJson.getString("PrimaryColor");
		theme.AccentColor = themeJson.getString("AccentColor");
		theme.AccentTextColor = themeJson.getString("AccentTextColor");
		theme.GroupTagColor = themeJson.getString("GroupTagColor");
		theme.BadgeBackgroundColor = themeJson.getString("BadgeBackgroundColor");
		theme.BadgeTextColor = themeJson.getString("BadgeTextColor");
		// Every theme key, dark and thumbnailStyle are required: getString, getBoolean and getInt
		// throw JSONException when a key is missing.
		themeManager = new ThemeManager(theme, themeJson.getBoolean("dark"), settings.getInt("thumbnailStyle"));

		uiConfig = new UiConfig();
		uiConfig.searchMode = settings.getInt("searchMode");
		uiConfig.homeStyle = settings.getString("homeStyle");

		List<Module> modules = new ArrayList<>();
		JSONArray modulesJson = settings.getJSONArray("modules");
		// Modules keep the order in which the file lists them.
		for (int i = 0; i < modulesJson.length(); i++) {
			JSONObject json = modulesJson.getJSONObject(i);
			Module module = new Module();
			module.id = json.getLong("id");
			module.type = json.getString("type");
			module.name = json.getString("name");
			module.group = json.getString("group");
			module.icon = json.getString("icon");
			// Only forumUrl is optional: the null fallback leaves it null for a module without it.
			module.forumUrl = json.optString("forumUrl", null);
			modules.add(module);
		}
		moduleManager = new ModuleManager(modules);
	}

	public boolean isRightToLeft() {
		return getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
	}

	/**
	 * The address of the type icon for a media or file name: the audio icon for audio, else the
	 * generic file icon.
	 */
	public String getFileIconUrl(String name) {
		String mimeType = MimeUtils.getMimeType(name);
		int icon = mimeType != null && mimeType.contains("audio")
				? R.drawable.ic_audio : R.drawable.ic_insert_drive_file_grey600_24dp;
		return "res:///" + icon;
	}

	/**
	 * The screens start activities from this context, so each goes into a new task.
	 */
	@Override
	public void startActivity(Intent intent) {
		// Android requires FLAG_ACTIVITY_NEW_TASK when starting an activity from a non-activity
		// context; the flag is added to the caller's own intent.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		super.startActivity(intent);
	}
}
