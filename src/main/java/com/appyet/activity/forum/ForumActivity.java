package com.appyet.activity.forum;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.ohio.state.football.news.app.R;

import java.util.List;
import java.util.concurrent.Callable;

import app.core.common.BackgroundTask;
import app.core.config.types.DisplayMode;
import app.core.service.ForumService.ActionResult;
import app.core.service.ForumService.ApiResult;
import app.core.util.ErrorLogger;

/**
 * What the forum's screens share: the module of ARG_MODULE_ID, a toolbar with back, and below it
 * the content that each screen adds (a form, a list or a fragment that fills the rest).
 */
public abstract class ForumActivity extends AppCompatActivity {
	public ApplicationContext appContext;
	public long moduleId;
	public LinearLayout content;
	public Button button;
	public ListView list;

	/** The two lines of a list row; the second may be null. */
	protected interface Lines<T> {
		String[] of(T item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = (ApplicationContext) getApplicationContext();
		moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
		setContentView(R.layout.forum_activity);
		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setBackgroundColor(Color.parseColor(appContext.themeManager.getTheme().ActionBarBgColor));
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		content = findViewById(R.id.forum_activity_content);
		// a fragment fills the rest of the screen, whatever parent its view was inflated with
		getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
			@Override
			public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
				v.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
			}
		}, false);
	}

	/** For a screen whose list adds a spacer of its own: the content lies under the toolbar. */
	protected void overlayToolbar() {
		((ViewGroup.MarginLayoutParams) content.getLayoutParams()).topMargin = 0;
	}

	@Override
	public boolean onSupportNavigateUp() {
		finish();
		return true;
	}

	/**
	 * Shows the fragment in the content area; its arguments are the intent's extras and, for a
	 * topic list, the display mode.
	 */
	protected <T extends Fragment> T show(T fragment, DisplayMode mode) {
		Bundle args = new Bundle(getIntent().getExtras());
		args.putSerializable("ARG_DISPLAY_MODE", mode);
		fragment.setArguments(args);
		getSupportFragmentManager().beginTransaction().replace(R.id.forum_activity_content, fragment).commit();
		return fragment;
	}

	/**
	 * Opens the topic's page on the forum's web site, as MainActivity does; for the screens that
	 * show a ForumTopicFragment.
	 */
	public void onTopicSelected(Long moduleId, String forumId, String topicId) {
		MainActivity.openTopicPage(this, moduleId, forumId, topicId);
	}

	protected EditText addField(int hint, int inputType) {
		int padding = getResources().getDimensionPixelSize(R.dimen.forum_activity_padding);
		content.setPadding(padding, padding, padding, padding);
		EditText field = new EditText(this);
		field.setHint(hint);
		field.setInputType(inputType);
		content.addView(field, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		return field;
	}

	protected void addButton(int label, View.OnClickListener listener) {
		button = new Button(this);
		button.setText(label);
		button.setOnClickListener(listener);
		content.addView(button, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Runs the form's action off the main thread. On success the screen closes with resultCode;
	 * otherwise it shows the server's message and stays, with the button enabled again.
	 */
	protected void submit(final Callable<ActionResult> action, final int resultCode) {
		new BackgroundTask<Void, Void, ActionResult>() {
			@Override
			public void onPreExecute() {
				button.setEnabled(false);
			}

			@Override
			public ActionResult doInBackground(Void... params) {
				try {
					return action.call();
				} catch (Exception ex) {
					ErrorLogger.log(ex);
					ActionResult failed = new ActionResult();
					failed.message = ex.getMessage();
					return failed;
				}
			}

			@Override
			public void onPostExecute(ActionResult result) {
				if (result.success) {
					setResult(resultCode);
					finish();
				} else {
					button.setEnabled(true);
					showError(result.message);
				}
			}
		}.execute();
	}

	/** Fills the screen with a list of what load returns, a row of one or two lines per item. */
	protected <T> void showList(final Callable<ApiResult<List<T>>> load, final Lines<T> lines) {
		list = new ListView(this);
		TextView empty = new TextView(this);
		empty.setText(R.string.forum_screen_empty);
		empty.setGravity(Gravity.CENTER);
		empty.setVisibility(View.GONE);
		content.addView(list, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		content.addView(empty, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		new BackgroundTask<Void, Void, ApiResult<List<T>>>() {
			@Override
			public ApiResult<List<T>> doInBackground(Void... params) {
				try {
					return load.call();
				} catch (Exception ex) {
					ErrorLogger.log(ex);
					ApiResult<List<T>> failed = new ApiResult<>();
					failed.message = ex.getMessage();
					return failed;
				}
			}

			@Override
			public void onPostExecute(ApiResult<List<T>> result) {
				if (isDestroyed()) {
					return;
				}
				list.setEmptyView(empty);
				if (!result.success) {
					showError(result.message);
					return;
				}
				list.setAdapter(new ArrayAdapter<T>(ForumActivity.this, android.R.layout.simple_list_item_2, android.R.id.text1, result.data) {
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						View row = super.getView(position, convertView, parent);
						String[] texts = lines.of(getItem(position));
						((TextView) row.findViewById(android.R.id.text1)).setText(texts[0]);
						TextView second = row.findViewById(android.R.id.text2);
						second.setText(texts[1]);
						second.setVisibility(TextUtils.isEmpty(texts[1]) ? View.GONE : View.VISIBLE);
						return row;
					}
				});
			}
		}.execute();
	}

	protected void showError(String message) {
		Toast.makeText(this, TextUtils.isEmpty(message) ? getString(R.string.forum_screen_error) : message, Toast.LENGTH_LONG).show();
	}
}
