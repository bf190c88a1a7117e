/*
 * The analytics events; FeedArticleView is the only constant.
 */
package app.core.config.types;

public enum AnalyticsEvent {
	FeedArticleView
}
