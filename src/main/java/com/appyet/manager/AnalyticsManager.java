package com.appyet.manager;

import app.core.config.types.AnalyticsEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for an analytics service: it records each viewed screen on the device and sends nothing.
 */
public class AnalyticsManager {
	public final List<AnalyticsEvent> views = new ArrayList<>();

	public void trackView(AnalyticsEvent event) {
		views.add(event);
	}
}
