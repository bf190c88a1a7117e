package com.appyet.manager;

/**
 * What the forum screens share while the app runs.
 */
public class ForumState {
}
