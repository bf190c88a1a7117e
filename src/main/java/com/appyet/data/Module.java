package com.appyet.data;

/**
 * One module of the app, as the settings file lists it.
 */
public class Module {
	public long id;
	public String type;
	public String name;
	public String group;
	public String icon;
	/** The forum's XML-RPC address, for a forum module. */
	public String forumUrl;
}
