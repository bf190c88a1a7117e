package com.appyet.data;

/**
 * The theme colours of the settings file, as "#RRGGBB" strings.
 */
public class Theme {
	public String ActionBarBgColor;
	public String FloatActionButtonBgColor;
	public String PrimaryColor;
	public String AccentColor;
	public String AccentTextColor;
	public String GroupTagColor;
	public String BadgeBackgroundColor;
	public String BadgeTextColor;
}
