package com.appyet.activity.forum;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Placeholder so the forum screens that start it compile; the screen itself comes with the forum activities issue.
 */
public class ForumNewTopicActivity extends AppCompatActivity {
}
