package com.appyet.manager;

import com.appyet.data.Module;

import java.util.List;

/**
 * The app's modules, in the settings file's order.
 */
public class ModuleManager {
	public final List<Module> modules;

	public ModuleManager(List<Module> modules) {
		this.modules = modules;
	}

	public Module getModule(long id) {
		for (Module module : modules) {
			if (module.id == id) {
				return module;
			}
		}
		return null;
	}
}
