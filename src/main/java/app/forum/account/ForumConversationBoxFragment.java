/*
 * Shows one forum module's conversations as a paged list. onActivityCreated reads the module id,
 * builds the list with a header spacer and a loading footer, and starts LoadConversationsTask
 * unless a task already exists. Each task requests the page after page, pageSize items at a time.
 * On success it advances page, creates or extends the adapter, and drops the footer once a short
 * page arrives. Scrolling to the end starts the next page. Refresh, and a new-conversation result,
 * reset page to -1 and reload. Tapping a row stores the conversation in appContext.forumState and
 * reports it to the host activity.
 */
package app.forum.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.ohio.state.football.news.vzunnozfoukpkpxgriww.R;

import app.core.common.BackgroundTask;
import app.core.common.MenuIconTinter;
import app.model.forum.ConversationPage;
import app.model.forum.ForumConversation;
import app.core.data.forum.ForumModule;
import app.core.service.ForumService;
import app.core.util.ColorUtils;
import app.core.util.DateFormatter;
import app.core.util.DisplayUtils;
import app.core.util.ErrorLogger;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class ForumConversationBoxFragment extends Fragment {
	public OnConversationSelectedListener listener;
	public ApplicationContext appContext;
	public long moduleId;
	public ListView listView;
	public View footerView;
	public ForumModule module;
	public TextView emptyView;
	public ConversationAdapter adapter;
	public LoadConversationsTask loadTask;
	/**
	 * Index of the last page loaded, or -1 before any load. Tasks request page + 1, so the first
	 * request is page 0; after two successful loads page is 1 and the next request is page 2.
	 */
	public int page = -1;
	/**
	 * A page returning fewer items than this is taken as the last one.
	 */
	public int pageSize = 20;
	/**
	 * True while the loading footer is in the list and scrolling may fetch more.
	 */
	public boolean hasMore = true;
	/**
	 * Checked by the scroll listener before it starts a load; cleared after each successful load.
	 */
	public boolean loading = false;

	/**
	 * Resolves the theme's actionBarSize attribute to pixels, returning -1 if it cannot be
	 * resolved. The TypedArray is recycled before returning.
	 */
	public int getActionBarHeight() {
		TypedValue typedValue = new TypedValue();
		int[] actionBarSizeAttr = new int[] { R.attr.actionBarSize };
		int indexOfAttrActionBarSize = 0;
		TypedArray a = getActivity().obtainStyledAttributes(typedValue.data, actionBarSizeAttr);
		int actionBarHeight = a.getDimensionPixelSize(indexOfAttrActionBarSize, -1);
		a.recycle();
		return actionBarHeight;
	}

	/**
	 * Fades the progress bar out instead of hiding it at once. The FadeOutListener hides it when
	 * the animation ends; the null check skips this when the view is already gone.
	 */
	private void fadeOutProgressBar() {
		try {
			if (getView() == null)
				return;
			final ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
			// fade out
			final Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);// create the animation
			final FadeOutListener fadeOutListener = new FadeOutListener(progressBar);
			animation.setAnimationListener(fadeOutListener);
			progressBar.startAnimation(animation);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	private void openConversation(int pos) {
		// get conversation
		ForumConversation conversation = adapter.getItem(pos - 1);
		// Stored in shared state before the listener is called, so whatever the host opens can
		// read the full conversation and not only its id.
		appContext.forumState.selectedConversation = conversation;
		listener.onConversationSelected(moduleId, conversation.id);
	}

	private void showProgressBar() {
		try {
			final ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
			progressBar.setVisibility(View.VISIBLE);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		View root = this.getView();
		try {
			ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);

			// get arguments
			moduleId = getArguments().getLong("ARG_MODULE_ID");

			// get module item
			module = appContext.forumManager.getForumModule(moduleId);

			// empty view
			emptyView = (TextView) root.findViewById(R.id.empty);
			emptyView.setVisibility(View.GONE);
			if (appContext.themeManager.isDarkTheme()) {
				emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
			} else {
				emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
			}

			// get fields
			listView = (ListView) root.findViewById(R.id.list);
			listView.setVisibility(View.GONE);
			// Add header view to show under solid ActionBar
			final View header = new View(getActivity());
			header.setLayoutParams(new ListView.LayoutParams(
					ListView.LayoutParams.FILL_PARENT,
					getActionBarHeight() + DisplayUtils.dpToPx(appContext, 2)));
			header.setMinimumHeight(getActionBarHeight());
			header.setClickable(true);
			listView.addHeaderView(header);

			// setup listitem click handler
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
					openConversation(position);
				}
			});
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					if (hasMore) {
						// The next page is requested only when the last row is visible, for
						// example 5 + 6 = 11 of 11 items. The previous task must also have
						// finished. Because loadTask must be non-null, scrolling never starts the
						// very first load.
						if (visibleItemCount > 0 && totalItemCount > 0 && firstVisibleItem + visibleItemCount == totalItemCount && !loading && loadTask != null && loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
							loadTask = new LoadConversationsTask();
							loadTask.execute();
						}
					}
				}

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {

				}
			});

			// The footer is not selectable and is added only while more pages are expected;
			// onPreExecute puts it back on a reload from page 0.
			if (hasMore) {
				LayoutInflater inflater = LayoutInflater.from(getActivity());

				// Load footer
				footerView = inflater.inflate(R.layout.footer_loading, listView, false);
				listView.addFooterView(footerView, null, false);
			}

			// Restore if needed
			if (loadTask != null) {
				if (loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
					if (adapter != null) {
						if (adapter.getCount() > 0) {
							listView.setAdapter(adapter);
							listView.setVisibility(View.VISIBLE);
							emptyView.setVisibility(View.GONE);
						} else {
							listView.setAdapter(adapter);
							listView.setVisibility(View.GONE);
							emptyView.setVisibility(View.VISIBLE);
						}
					} else {
						// set adapter
						listView.setAdapter(adapter);
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					}
				}
			} else {
				// Load conversations asyn
				loadTask = new LoadConversationsTask();
				loadTask.execute();
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// new conversation logic
		if (requestCode == 8 && resultCode == 1) {
			if (adapter != null) {
				adapter.clear();
				adapter.notifyDataSetChanged();
				listView.setVisibility(View.GONE);
				emptyView.setVisibility(View.GONE);
			}
			page = -1;
			loadTask = new LoadConversationsTask();
			loadTask.execute();
		}
	}

	@Override
	public void onAttach(Activity act) {
		super.onAttach(act);

		try {
			// This makes sure that the container activity has implemented
			// the callback interface. If not, it throws an exception
			listener = (OnConversationSelectedListener) act;
		} catch (ClassCastException e) {
			throw new ClassCastException(act.toString() + " must implement OnConversationSelectedListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
		appContext = (ApplicationContext) getActivity().getApplicationContext();

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);

		try {
			// get menu
			MenuItem menuRefresh = menu.findItem(R.id.menu_refresh);
			MenuItem menuNewConversation = menu.findItem(R.id.menu_new_conversation);

			// Icons are white when white contrasts with the action bar background, and grey600
			// otherwise.
			if (ColorUtils.getContrastColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
				menuRefresh.setIcon(R.drawable.refresh);
				MenuIconTinter.tint(appContext, menuRefresh, R.color.white);
				menuNewConversation.setIcon(R.drawable.pencil_outline);
				MenuIconTinter.tint(appContext, menuNewConversation, R.color.white);
			} else {
				menuRefresh.setIcon(R.drawable.refresh);
				MenuIconTinter.tint(appContext, menuRefresh, R.color.grey600);
				menuNewConversation.setIcon(R.drawable.pencil_outline);
				MenuIconTinter.tint(appContext, menuNewConversation, R.color.grey600);
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.forum_conversation_box, null);
		return root;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			// menu new conversation
			case R.id.menu_new_conversation:
				// A user who is not signed in goes to sign-in instead. A signed-in user starts the
				// new-conversation screen with request code 8, the code onActivityResult checks.
				if (!module.isSignedIn()) {
					Intent intent = new Intent(appContext, ForumSignInActivity.class);
					intent.putExtra("ARG_MODULE_ID", moduleId);
					appContext.startActivity(intent);
				} else {
					Intent intent = new Intent(appContext, ForumNewConversationActivity.class);
					intent.putExtra("ARG_MODULE_ID", moduleId);
					getActivity().startActivityForResult(intent, 8);
				}
				break;
			// Menu refresh
			case R.id.menu_refresh:
				// A refresh is ignored while a load is running. When it does run, clearing the
				// adapter and resetting page to -1 makes the next request page 0.
				if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
					if (adapter != null) {
						adapter.clear();
						adapter.notifyDataSetChanged();
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.GONE);
					}
					page = -1;
					loadTask = new LoadConversationsTask();
					loadTask.execute();
				}
				break;
			default:
				break;
		}

		// The super result is returned even for items handled here.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.menu_refresh);
		// Re-enabled every time the menu is prepared.
		menuItem.setEnabled(true);

		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();
		setMenuVisibility(true);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

	}

	/**
	 * Hides the bar once its fade finishes, so it stays gone rather than snapping back when the
	 * animation ends.
	 */
	public class FadeOutListener implements Animation.AnimationListener {

		public ProgressBar progressBar;

		public FadeOutListener(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	}

	/**
	 * Fetches one page away from the UI thread. onPreExecute shows the progress bar, and
	 * onPostExecute updates the list, the footer and the paging state.
	 */
	public class LoadConversationsTask extends BackgroundTask<Void, Void, ForumService.ApiResult<ConversationPage>> {

		@Override
		public ForumService.ApiResult<ConversationPage> doInBackground(Void... params) {
			ForumService.ApiResult<ConversationPage> conversationResult = null;
			try {
				// Load next page of conversations
				conversationResult = appContext.forumManager.getConversations(moduleId, page + 1, pageSize);
			} catch (Exception ex) {
				// A failing fetch is logged and yields null, which onPostExecute handles as a
				// failed load.
				ErrorLogger.log(ex);
			}
			return conversationResult;
		}

		@Override
		public void onPostExecute(ForumService.ApiResult<ConversationPage> result) {
			// Once detached, the fragment has no views or resources to update.
			if (!isAdded()) {
				return;
			}

			// If has results
			if (result == null || !result.success || result.data == null || result.data.conversations == null || result.data.conversations.size() < 0) {
				// Conversations already shown stay, so scrolling to the end asks for the page again.
				if (adapter == null || adapter.getCount() == 0) {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}

				// Falls back to the standard error text when the result carries no message or an
				// empty one.
				final String errorMessage = (result == null || result.message == null || result.message.length() <= 0) ? getString(R.string.standard_error_message) : result.message;
				Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
			} else {
				// page advances only on success, so a failed load is retried with the same page
				// number.
				page++;

				// The first successful load wraps the returned list in a new adapter, with the
				// card layout chosen by theme. Later pages are appended to it.
				if (adapter == null) {
					if (appContext.themeManager.isDarkTheme()) {
						adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box, result.data.conversations, R.layout.forum_conversation_box_card_dark);
					} else {
						adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box, result.data.conversations, R.layout.forum_conversation_box_card_light);
					}
					listView.setAdapter(adapter);
				} else {
					// Append the loaded page
					adapter.addAll(result.data.conversations);

					// Set adapter if previous is null
					if (listView.getAdapter() == null) {
						listView.setAdapter(adapter);
					}
				}

				// Check if more items available
				if (result.data.conversations.size() < pageSize) {
					hasMore = false;
				}

				// remove footer if there's no more
				if (!hasMore) {
					listView.removeFooterView(footerView);
				}

				if (adapter == null || adapter.getCount() == 0) {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				} else {
					listView.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				}

				// After the first page, the list scrolls to the first row below the header spacer.
				if (page == 0) {
					listView.setSelectionAfterHeaderView();
				}

				loading = false;
				fadeOutProgressBar();
			}
			fadeOutProgressBar();
		}

		@Override
		public void onPreExecute() {
			// A load from the first page (refresh, new conversation) may page again, with the
			// footer back in the list as on the first load.
			if (page == -1 && !hasMore) {
				hasMore = true;
				listView.addFooterView(footerView, null, false);
			}
			emptyView.setVisibility(View.GONE);
			// Shown before each load and faded out from onPostExecute.
			showProgressBar();
		}

		@Override
		public void onProgressUpdate(Void... values) {
		}
	}

	/**
	 * Binds conversations to themed cards. ArrayAdapter keeps the list it is given, so the
	 * conversations field sees the pages appended through addAll and position indexes it directly.
	 */
	public class ConversationAdapter extends ArrayAdapter<ForumConversation> {
		public ApplicationContext appContext;
		public LayoutInflater inflater;
		public List<ForumConversation> conversations;
		public int layoutResId;

		public ConversationAdapter(Context context, int textViewResourceId, List<ForumConversation> conversations, int layoutResId) {
			super(context, textViewResourceId, conversations);
			appContext = (ApplicationContext) context.getApplicationContext();
			this.conversations = conversations;
			this.layoutResId = layoutResId;
			inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ConversationViewHolder holder = null;
			try {
				// The first use inflates the card and caches its child views in the tag; recycled
				// views reuse the cache.
				if (convertView == null) {
					convertView = inflater.inflate(layoutResId, null, false);

					holder = new ConversationViewHolder();
					holder.authorView = (TextView) convertView.findViewById(R.id.conversationauthor);
					holder.timeView = (TextView) convertView.findViewById(R.id.conversationtime);
					holder.titleView = (TextView) convertView.findViewById(R.id.conversationtitle);
					holder.contentView = (TextView) convertView.findViewById(R.id.shortcontent);
					holder.avatarView = (SimpleDraweeView) convertView.findViewById(R.id.usericon);
					convertView.setTag(holder);
				} else {
					holder = (ConversationViewHolder) convertView.getTag();
				}
				// get conversation
				ForumConversation conversation = conversations.get(position);
				String displayName = null;
				String avatarUrl = null;
				HashMap userMetadata;
				// The users map is keyed by author name. That author's entry may give an
				// "icon_url" string and a "username" as a byte array, which is decoded with the
				// platform default charset.
				if (conversation.users != null) {
					if (conversation.users.containsKey(conversation.author)) {
						userMetadata = (HashMap) conversation.users.get(conversation.author);
						if (userMetadata.containsKey("icon_url")) {
							avatarUrl = (String) userMetadata.get("icon_url");
						}
						if (userMetadata.containsKey("username")) {
							byte[] bytes = (byte[]) userMetadata.get("username");
							displayName = new String(bytes);
						}
					}
				}

				// An empty or missing icon URL, or no users map, shows the theme's default avatar.
				if (avatarUrl != null && avatarUrl.length() > 0) {
					Uri uri = Uri.parse(avatarUrl);
					DraweeController controller = Fresco.newDraweeControllerBuilder()
							.setUri(uri).setAutoPlayAnimations(true).setOldController(holder.avatarView.getController()).build();
					holder.avatarView.setController(controller);
				} else {
					if (appContext.themeManager.isDarkTheme()) {
						holder.avatarView.setImageResource(R.drawable.default_avatar_dark);
					} else {
						holder.avatarView.setImageResource(R.drawable.default_avatar_light);
					}
				}

				// With no username metadata, the raw author name is shown.
				if (displayName == null) {
					displayName = conversation.author;
				}
				holder.authorView.setText(displayName);

				// A conversation from today shows its time; an older one shows its date, both in
				// the device's default time zone. A missing date leaves the field visible but
				// blank.
				if (conversation.date != null) {
					holder.timeView.setVisibility(View.VISIBLE);

					// show time for today, date otherwise
					Date currentDate = new Date();
					if (DateFormatter.isSameDay(conversation.date, currentDate)) {
						holder.timeView.setText(DateFormatter.formatTime(appContext, conversation.date, TimeZone.getDefault()));
					} else {
						holder.timeView.setText(DateFormatter.formatDate(appContext, conversation.date, TimeZone.getDefault()));
					}
				} else {
					holder.timeView.setVisibility(View.VISIBLE);
					holder.timeView.setText("");
				}

				// Colors are set on every bind because a recycled card may have been bound under
				// the other theme.
				if (appContext.themeManager.isDarkTheme()) {
					holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
					holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
					holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
					holder.contentView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
				} else {
					holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
					holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
					holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
					holder.contentView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
				}

				// A null or empty title hides the title row.
				if (conversation.title != null && conversation.title.length() > 0) {
					holder.titleView.setVisibility(View.VISIBLE);
					holder.titleView.setText(conversation.title);
				} else {
					holder.titleView.setVisibility(View.GONE);
				}

			} catch (Exception ex) {
				// A failure while binding is logged, and the view is returned as far as it was
				// bound.
				ErrorLogger.log(ex);
			}
			return convertView;
		}
	}

	/**
	 * Caches a card's child views so findViewById runs only when the card is first inflated.
	 */
	public class ConversationViewHolder {
		public TextView titleView;
		public TextView authorView;
		public SimpleDraweeView avatarView;
		public TextView contentView;
		public TextView timeView;
	}

	/**
	 * Container Activity must implement this interface
	 */
	public interface OnConversationSelectedListener {
		/**
		 * The host receives the module id and the id of the tapped conversation.
		 */
		public void onConversationSelected(Long moduleId, String conversationId);
	}
}
