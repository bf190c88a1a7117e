package com.appyet.manager;

import com.appyet.context.ApplicationContext;

public class ForumManager {
	public ForumManager(ApplicationContext context) {
	}
}
