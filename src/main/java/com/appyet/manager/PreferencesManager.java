package com.appyet.manager;

import com.appyet.context.ApplicationContext;

public class PreferencesManager {
	public PreferencesManager(ApplicationContext context) {
	}
}
