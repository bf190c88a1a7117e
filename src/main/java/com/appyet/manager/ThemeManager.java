/*
 * Holds the theme, the dark flag and the thumbnail style given at construction, and turns the
 * theme's colour strings into packed colour ints whenever a colour is asked for.
 */
package com.appyet.manager;

import android.graphics.Color;

import com.appyet.data.Theme;

/**
 * Hands out the settings file's theme: dark or light, its colours and the thumbnail style.
 */
public class ThemeManager {
	private final Theme theme;
	private final boolean darkTheme;
	private final int thumbnailStyle;

	public ThemeManager(Theme theme, boolean darkTheme, int thumbnailStyle) {
		this.theme = theme;
		this.darkTheme = darkTheme;
		this.thumbnailStyle = thumbnailStyle;
	}

	public boolean isDarkTheme() {
		return darkTheme;
	}

	public Theme getTheme() {
		return theme;
	}

	/** 1: round thumbnails, otherwise rounded corners. */
	public int getThumbnailStyle() {
		return thumbnailStyle;
	}

	public int getPrimaryColor() {
		// Color.parseColor runs on every call, with nothing cached, and throws
		// IllegalArgumentException when the string is not a form it accepts, such as "#RRGGBB" or
		// "#AARRGGBB".
		return Color.parseColor(theme.PrimaryColor);
	}

	public int getAccentColor() {
		return Color.parseColor(theme.AccentColor);
	}

	public int getAccentTextColor() {
		return Color.parseColor(theme.AccentTextColor);
	}

	public int getGroupTagColor() {
		return Color.parseColor(theme.GroupTagColor);
	}

	public int getBadgeBackgroundColor() {
		return Color.parseColor(theme.BadgeBackgroundColor);
	}

	public int getBadgeTextColor() {
		return Color.parseColor(theme.BadgeTextColor);
	}
}
