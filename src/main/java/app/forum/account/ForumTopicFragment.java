/*
 * Shows one forum module's topics as an endless list, with forum rows as well in subscribed mode.
 * onActivityCreated reads the arguments, wires the list, header, footer, action button and
 * listeners, and starts a LoadTopicsTask when none exists. The task fetches the next page for the
 * display mode in the background, turns each TopicInfo and ForumInfo into a ForumItem row, and
 * appends the rows to a TopicAdapter. The fields page, hasMore, loading, loadTask and adapter are
 * shared by refresh, scroll paging and the reload after a new topic; setting page to -1 before a
 * new task restarts from the first page. A context menu toggles subscription through
 * SubscribeTask, and lifting a finger after scrolling hides or shows the action button and the
 * host's toolbar.
 */
package app.forum.account;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;
import com.ohio.state.football.news.app.R;

import app.core.config.types.AnalyticsEvent;
import app.core.config.types.DisplayMode;
import app.core.data.forum.ForumInfo;
import app.core.data.forum.ForumItem;
import app.core.data.forum.ForumModule;
import app.core.data.forum.TopicInfo;
import app.core.util.ColorUtils;
import app.core.util.DateFormatter;
import app.core.util.DisplayUtils;
import app.core.util.ErrorLogger;
import app.core.service.ForumService;
import app.core.service.ForumService.ActionResult;
import app.core.service.ForumService.ApiResult;
import app.core.common.BackgroundTask;
import app.core.helper.ColorBlender;
import app.core.common.MenuIconTinter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class ForumTopicFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener,
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks {

    /**
     * Assigned in onCreate from the host activity's application context; every later lifecycle
     * method and both tasks read it, so none of them may run before onCreate.
     */
    public ApplicationContext appContext;
    public ObservableListView listView;
    public TopicAdapter adapter;
    public TextView emptyView;
    /**
     * Most recent load task. Refresh starts a new one only when this is null or FINISHED, and
     * scroll paging only when it is FINISHED, so neither overlaps a load still running.
     */
    public LoadTopicsTask loadTask;
    /**
     * Cleared once a short or unpaged result shows there are no further pages; set again when a
     * load starts from the first page.
     */
    public boolean hasMore = true;
    /**
     * Set true in LoadTopicsTask.onPreExecute and set false only at the end of a successful
     * onPostExecute; while it is true the scroll listener starts no load.
     */
    public boolean loading = false;

    public com.appyet.data.Module module;
    public ForumModule forumModule;
    public SearchView searchView;
    public String forumId;
    public String userName;
    public String userId;
    public DisplayMode displayMode;
    public long moduleId;

    public String searchQuery;
    /**
     * Index of the last page loaded, with -1 meaning none. The task requests page + 1 and
     * increments this only on success: after pages 0 and 1 have loaded, page is 1 and the next
     * request is for page 2.
     */
    public int page = -1;
    /**
     * Topics requested per call; a returned list shorter than this clears hasMore, and the paged
     * list stops there.
     */
    public int pageSize = 20;
    public int itemOffset = 0;
    public View footerView;
    /**
     * Either 0 or 1. The blank header takes list position 0, so an adapter index is a list
     * position minus this value, and every list-to-adapter conversion in this class subtracts it.
     */
    public int headerCount;
    public View headerView;
    public MultiSwipeRefreshLayout swipeRefresh;
    /**
     * Created with the fragment; onRefresh uses it to post the delayed stop of the refresh
     * spinner.
     */
    public final Handler handler = new Handler();
    public MenuItem searchMenuItem = null;
    /**
     * The host activity, cast in onAttach; openTopic reports the chosen topic through it.
     */
    public OnTopicSelectedListener listener;
    public FloatingActionButton fab;
    /**
     * True only in Browse mode, as set by onCreateOptionsMenu; onActivityCreated and the scroll
     * callbacks show or hide the action button only when it is set.
     */
    public boolean showFab = false;
    /**
     * Non-null only when the host is MainActivity; the scroll callback then hides and shows its
     * toolbar and the bottom bar.
     */
    public MainActivity mainActivity;

    public ForumTopicFragment() {
    }

    /**
     * Resolves the actionBarSize theme attribute through the activity and returns its pixel size,
     * or -1 when the attribute has no dimension.
     */
    public int getActionBarHeight() {
        int actionBarHeight = -1;
        final TypedValue tv = new TypedValue();
        final int[] actionBarSizeAttr = new int[] {R.attr.actionBarSize};
        final TypedArray a = getActivity().obtainStyledAttributes(tv.data, actionBarSizeAttr);
        actionBarHeight = a.getDimensionPixelSize(0, -1);
        // The TypedArray must be recycled after use; the size has already been read into a local.
        a.recycle();
        return actionBarHeight;
    }

    /**
     * Only on-screen rows have child views, so an absolute list position, header included, is
     * turned into a child index by subtracting the first visible position. For example, with first
     * visible 5 and index 7 the result is child 2; off-screen positions give null. Callers pass
     * adapter index plus headerCount.
     */
    public final View getVisibleChildView(int index) {
        try {
            if (index < listView.getFirstVisiblePosition() || index > listView.getLastVisiblePosition()) {
                return null;
            } else {
                return listView.getChildAt(index - listView.getFirstVisiblePosition());
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
            return null;
        }
    }

    public final void hideProgress() {
        try {
            // The task that calls this can finish after the view is gone, in which case there is
            // nothing to hide.
            if (getView() != null) {
                ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
                Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                // The bar is set GONE only when the fade ends, through HideProgressListener, so it
                // stays in place while it fades.
                fadeOut.setAnimationListener(new HideProgressListener(progressBar));
                progressBar.startAnimation(fadeOut);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Chooses where a forum opens. A plain forum with no children gets a new topic list in Browse
     * mode. A subscription-only forum, or one that another forum names as its parent, gets a
     * browse fragment, unless parentId equals forumId. Either fragment replaces a frame in the
     * parent fragment's child fragment manager and goes on the back stack. Any exception,
     * including a missing parent fragment, is logged.
     */
    public void openForumTopics(Long moduleId, String forumId, String parentId) {
        try {
            ForumModule forumModule = appContext.forumManager.getForumModule(moduleId);
            ForumInfo forumInfo = appContext.forumManager.getForum(moduleId, forumId);
            boolean isChild = false;

            // An unknown forum id opens nothing.
            if (forumInfo == null) {
                return;
            }

            // a forum that is the parent of another one is opened in browse mode
            if (!forumInfo.subOnly) {
                for (ForumInfo child : forumModule.forums)
                {
                    if (child.parentId.equals(forumId))
                    {
                        isChild = true;
                        break;
                    }
                }
            }

            // && binds before ||, so a parentId equal to forumId forces the topic list even for
            // subscription-only or parent forums.
            if (!forumInfo.subOnly && !isChild || TextUtils.equals(parentId, forumId))
            {
                Fragment topicFragment = new ForumTopicFragment();
                Bundle args = new Bundle();
                // These keys are the ones onActivityCreated reads back, with Browse mode fixed, so
                // the new fragment shows the forum's own topics.
                args.putString("ARG_FORUM_ID", forumId);
                args.putLong("ARG_MODULE_ID", moduleId);
                args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Browse);
                topicFragment.setArguments(args);
                FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
                transaction.replace(R.id.forum_topic_root_frame, topicFragment, "ForumTopicFragment");
                transaction.addToBackStack("ForumTopicFragment");
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                // commitAllowingStateLoss lets the transaction go through even after the host has
                // saved its state.
                transaction.commitAllowingStateLoss();
            }
            else
            {
                Fragment browseFragment = new ForumBrowseFragment();
                Bundle args = new Bundle();
                // The browse fragment takes its own key names, not the ARG_ keys used for topic
                // lists.
                args.putString("ForumId", forumId);
                args.putLong("ModuleId", moduleId);
                browseFragment.setArguments(args);

                FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
                transaction.replace(R.id.forum_browse_root_frame, browseFragment, "ForumBrowseFragment");
                transaction.addToBackStack("ForumBrowseFragment");
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.commitAllowingStateLoss();
            }



        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * position is already an adapter index. Passing "-1" as the parent id leaves the
     * topic-or-browse choice to the forum's subOnly flag and its children.
     */
    public final void openForum(int position) {
        try {
            ForumItem item = adapter.getItem(position);
            openForumTopics(moduleId, item.forumId, "-1");
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Forum rows and missing items are ignored. For a topic, the item is stored in the shared
     * forumState first, and then the host activity is told the module, forum and topic ids.
     */
    public final void openTopic(int position) {
        try {
            ForumItem item = adapter.getItem(position);
            if (item == null)
                return;
            if (item.type != ForumItem.ItemType.Topic)
                return;
            appContext.forumState.currentItem = item;
            listener.onTopicSelected(moduleId, item.forumId, item.topicId);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Puts the search view in iconified form with a localized hint, and links it to the activity's
     * searchable configuration when the search service exists. It then registers this fragment for
     * submit and close, so a submitted query reaches onQueryTextSubmit.
     */
    public final void setupSearchView() {
        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search));
            final SearchManager searchManager = (SearchManager) appContext
                    .getSystemService(Context.SEARCH_SERVICE);
            if (null != searchManager) {
                SearchableInfo info = searchManager.getSearchableInfo(getActivity()
                        .getComponentName());
                searchView.setSearchableInfo(info);
            }
            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Shares a topic as plain text: the subject is the title, and the body is the title, a blank
     * line, then the URL built by ForumService from the module, topic id, title, forum id and
     * announcement flag. The share goes through a system chooser. Forum rows are skipped, and both
     * Exceptions and Errors are logged.
     */
    public final void shareTopic(int position) {
        try {

            ForumItem item = adapter.getItem(position);

            if (item == null)
                return;

            if (item.type != ForumItem.ItemType.Topic)
                return;

            String shareUrl = ForumService.buildTopicUrl(forumModule, item.topicId, item.title, item.forumId, item.isAnnouncement);

            Intent sharingIntent = new Intent();
            sharingIntent.setAction(Intent.ACTION_SEND);
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, item.title);
            sharingIntent.putExtra(Intent.EXTRA_TEXT, item.title + "\n\n" + shareUrl);
            sharingIntent.setType("text/plain");
            startActivity(Intent.createChooser(sharingIntent, getString(R.string.share)));
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        } catch (Error ex) {
            ErrorLogger.logError(ex);
        }
    }

    /**
     * Unlike hideProgress, this does not check getView; a missing view raises an exception, which
     * is logged.
     */
    public final void showProgress() {
        try {
            ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * The subscribe icon on the visible row is flipped at once to show the requested state, before
     * the server call. SubscribeTask then flips the item's flag and, if the call fails, flips it
     * back and redraws the list. The row view is looked up by list position, so position +
     * headerCount is passed.
     */
    public final void toggleSubscribe(int position) {
        try {
            ForumItem item = adapter.getItem(position);
            if (item.isSubscribed == true)
                getVisibleChildView(position + headerCount).findViewById(R.id.subscribe_icon).setVisibility(View.GONE);
            else
                getVisibleChildView(position + headerCount).findViewById(R.id.subscribe_icon).setVisibility(View.VISIBLE);
            // The same adapter index is passed on; SubscribeTask reads the item again in its
            // onPreExecute.
            new SubscribeTask(position).execute();
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        } catch (Error ex) {
            ErrorLogger.logError(ex);
        }
    }

    /**
     * A submitted query opens ForumSearchActivity with this module and the query, collapses the
     * expanded search item, and returns true so the search view treats the submit as handled.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        Intent intent = new Intent(appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        // Started from the application context rather than the fragment, so no result comes back
        // here.
        appContext.startActivity(intent);
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }
        return true;
    }

    /**
     * Returning false leaves typing to the search view's default handling; results appear only on
     * submit.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    @Override
    public boolean onClose() {
        return false;
    }

    /**
     * Pull-to-refresh. The spinner is always stopped one second later, even when the refresh is
     * refused because a load is still running. Otherwise the cached subscribed topics are cleared
     * in Subscribed mode, the rows are removed and both views hidden, and a load starts from page
     * 0.
     */
    @Override
    public void onRefresh() {
        // Posted before the running-task check, so the spinner also stops when this refresh is
        // ignored.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }

        }, 1000);

        if (loadTask != null)
            if (loadTask.getStatus() != BackgroundTask.TaskStatus.FINISHED)
                return;

        // Cached subscribed topics are dropped so that page 0 is fetched again instead of reused.
        if (displayMode == DisplayMode.Subscribed)
            appContext.forumManager.clearSubscribedTopics(moduleId);

        // The adapter is null only if no load has ever succeeded, and then there are no rows to
        // clear.
        if (adapter != null) {
            adapter.clear();
            adapter.notifyDataSetChanged();
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
        }

        // With page at -1 the task asks for page 0, and its onPreExecute restores hasMore and the
        // footer if a previous load had removed them.
        page = -1;
        loadTask = new LoadTopicsTask();
        loadTask.execute();
    }

    /**
     * Runs after onCreateView and onViewCreated, so getView() is available here. Arguments are
     * read first, because the header, the menu state and the first load depend on moduleId,
     * displayMode and forumId. The adapter survives while the view is rebuilt, so an existing
     * finished task means the rows only need binding to the new list.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            Bundle args = getArguments();
            moduleId = args.getLong("ARG_MODULE_ID");
            userName = args.getString("ARG_USER_NAME");
            userId = args.getString("ARG_USER_ID");
            searchQuery = args.getString("ARG_SEARCH_QUERY");
            // Both lookups go through appContext, which onCreate has already set.
            module = appContext.moduleManager.getModule(moduleId);
            forumModule = appContext.forumManager.getForumModule(moduleId);
            displayMode = (DisplayMode) args.getSerializable("ARG_DISPLAY_MODE");

            // forumId stays null for modes that are not tied to one forum, such as Subscribed or
            // Search.
            if (args.containsKey("ARG_FORUM_ID")) {
                forumId = args.getString("ARG_FORUM_ID");
            }

            View view = getView();
            emptyView = (TextView) view.findViewById(R.id.empty);

            listView = (ObservableListView) view.findViewById(R.id.list);

            headerCount = 0;

            // Inside ForumSearchActivity or MainActivity, a blank header of the action bar's
            // height plus a dp gap is added above the rows. The gap is topGap + 4 dp: 54 dp under
            // MainActivity and 4 dp under the search activity.
            if ((getActivity() instanceof ForumSearchActivity) || (getActivity() instanceof MainActivity)) {
                headerCount = 1;
                int topGap = 0;
                if (getActivity() instanceof MainActivity)
                    topGap = 50;
                headerView = new View(getActivity());
                headerView.setLayoutParams(new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, getActionBarHeight()
                        + DisplayUtils.dpToPx(appContext, topGap + 4)));
                headerView.setMinimumHeight(getActionBarHeight());
                headerView.setClickable(true);
                // The header is added here, before any setAdapter call in this method, and is the
                // reason headerCount is 1.
                listView.addHeaderView(headerView);
            }

            listView.setScrollViewCallbacks(this);

            fab = (FloatingActionButton) view.findViewById(R.id.float_action_button);
            // A theme colour string that does not parse is logged here, so the rest of the setup
            // still runs. The pressed colour is the normal colour darkened by 0.2.
            try {
                fab.setColorNormal(Color.parseColor(appContext.themeManager.getTheme().FloatActionButtonBgColor));
                fab.setColorPressed(ColorBlender.darken(Color.parseColor(appContext.themeManager.getTheme().FloatActionButtonBgColor), 0.2));
            } catch (Exception ex)
            {
                ErrorLogger.logException(ex);
            }

            // Uses showFab as last set by onCreateOptionsMenu; calling hide or show without
            // animation puts the button straight into its state.
            if (showFab) {
                fab.setVisibility(View.VISIBLE);
                fab.show(false);
            } else {
                fab.setVisibility(View.GONE);
                fab.hide(false);
            }

            // Signed-out users are sent to the sign-in activity. Signed-in users open the
            // new-topic screen for this forum under request code 4, which onActivityResult answers
            // by reloading.
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (forumModule.isSignedIn() == false) {
                        Intent intent = new Intent(appContext, ForumSignInActivity.class);
                        intent.putExtra("ARG_MODULE_ID", moduleId);
                        appContext.startActivity(intent);
                    } else {
                        // Open new topic
                        Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
                        intent.putExtra("ARG_MODULE_ID", moduleId);
                        intent.putExtra("ARG_FORUM_ID", forumId);
                        startActivityForResult(intent, 4);
                    }
                }
            });

            // Both stay hidden until a load result or the existing adapter decides which one to
            // show.
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);

            // Long-pressing a row opens the menu built in onCreateContextMenu.
            registerForContextMenu(listView);

            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }

            // The list passes a list position, header included. getItemAtPosition is used only to
            // tell forum rows from topic rows; the handlers then get the adapter index, so list
            // position 3 becomes adapter item 2 when there is a header.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {
                    ForumItem item = (ForumItem) parent.getItemAtPosition(position);
                    if (item.type == ForumItem.ItemType.Forum) {
                        openForum(position - headerCount);
                    } else {
                        openTopic(position - headerCount);
                    }
                }
            });

            listView.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem,
                                     int visibleItemCount, int totalItemCount) {

                    // Once a short or unpaged result clears hasMore, scrolling starts no
                    // other load until a reload from the first page.
                    if (!hasMore)
                        return;

                    // Triggers when the last row, footer included, is on screen. For example, a
                    // header, 20 topics and the footer give 22 rows; with 15 as the first visible
                    // and 7 visible, 15 + 7 = 22 starts the next page.
                    if (visibleItemCount > 0 && totalItemCount > 0
                            && firstVisibleItem + visibleItemCount == totalItemCount && !loading) {
                        // Scroll never starts the first load: it needs an earlier task that has
                        // finished. A task still running blocks a second one.
                        if (loadTask == null || loadTask.getStatus() != BackgroundTask.TaskStatus.FINISHED)
                            return;

                        loadTask = new LoadTopicsTask();
                        loadTask.execute();
                    }
                }
            });

            // The loading footer is added only while more pages may come; onPostExecute removes it
            // once hasMore is false.
            if (hasMore) {
                footerView = LayoutInflater.from(getActivity()).inflate(
                        R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView, null, false);
            }

            // A finished task means the fragment is rebuilding its view, so the kept adapter is
            // bound again and the list or the empty text is shown by its row count. A task still
            // running fills the list itself in onPostExecute.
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
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // A first creation, with no task yet, starts loading page 0.
                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Request code 4 comes from the new-topic screen, and result code 1 makes the list reload from
     * page 0. Unlike refresh, this does not wait for a running task and does not clear the
     * subscribed-topic cache.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 4) {
            if (resultCode == 1) {
                if (adapter != null) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }

                page = -1;
                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            listener = (OnTopicSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnTopicSelectedListener");
        }
    }

    /**
     * Context-menu selections reach every fragment until one handles them, so a fragment that is
     * not visible to the user returns false and leaves the item to others. List positions from the
     * menu info are turned into adapter indexes before use.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (getUserVisibleHint()) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                    .getMenuInfo();
            try {
                if (item.getItemId() == R.id.menu_toggle_subscribe) {
                    toggleSubscribe(info.position - headerCount);
                    return true;
                }
                if (item.getItemId() == R.id.menu_share) {
                    shareTopic(info.position - headerCount);
                    return true;
                }
                // These jump items are taken as handled without any further action.
                if (item.getItemId() == R.id.menu_jump_to_original_post) {
                    return true;
                }
                if (item.getItemId() == R.id.menu_jump_to_first_unread) {
                    return true;
                }
                if (item.getItemId() == R.id.menu_jump_to_most_recent) {
                    return true;
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
            // Ids not matched above, and exceptions that were logged, fall through to the default
            // handling.
            return super.onContextItemSelected(item);
        } else {
            return false;
        }
    }

    /**
     * Registers the options menu and takes the application context; onCreateOptionsMenu,
     * onViewCreated and onActivityCreated all rely on appContext being set here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        if (getActivity() instanceof MainActivity)
            mainActivity = (MainActivity) getActivity();

        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    /**
     * The menu header shows the long-pressed row's title when it has one, and the subscribe toggle
     * is hidden for signed-out users. Failures, such as a long-press on the header, where the
     * adjusted index is -1, are logged, and the menu is left as far as it was built.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            String title = adapter.getItem(info.position - headerCount).title;
            if (title != null) {
                menu.setHeaderTitle(title);
            }
            getActivity().getMenuInflater().inflate(R.menu.forum_topic_context_menu, menu);

            MenuItem menuToggleSubscribe = menu.findItem(R.id.menu_toggle_subscribe);
            if (forumModule.isSignedIn() == false)
                menuToggleSubscribe.setVisible(false);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Builds the search, refresh, new-thread and subscribe items. Search is hidden for signed-out
     * users when guest search is not allowed. Otherwise it shows only under MainActivity, where
     * its action view is set up as the search view. Browse mode alone shows the new-thread item
     * and turns the action button on.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_topic_option_menu, menu);
        try {
            searchMenuItem = menu.findItem(R.id.menu_search);
            if (appContext.uiConfig.getSearchMode() == 1)
                searchMenuItem.setVisible(true);

            // Each branch below sets the search item's visibility again, so the sign-in state and
            // the host decide the final result.
            if (forumModule.isSignedIn() == false) {
                if (forumModule.isGuestSearchAllowed() == false)
                    searchMenuItem.setVisible(false);
                else {
                    searchMenuItem.setVisible(true);
                    if (getActivity() instanceof MainActivity) {
                        searchView = (SearchView) searchMenuItem.getActionView();
                        setupSearchView();
                        searchMenuItem.setVisible(true);
                    } else
                        searchMenuItem.setVisible(false);
                }
            } else {
                searchMenuItem.setVisible(true);
                if (getActivity() instanceof MainActivity) {
                    searchView = (SearchView) searchMenuItem.getActionView();
                    setupSearchView();
                    searchMenuItem.setVisible(true);
                } else
                    searchMenuItem.setVisible(false);
            }

            MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh);
            MenuItem newThreadMenuItem = menu.findItem(R.id.menu_new_thread);
            newThreadMenuItem.setVisible(false);

            // showFab is set here for the scroll callbacks and for onActivityCreated, and the
            // button changes state without animation.
            if (displayMode == DisplayMode.Browse) {
                newThreadMenuItem.setVisible(true);
                showFab = true;
                fab.show(false);
            } else {
                showFab = false;
                fab.hide(false);
            }

            // Icons are tinted white when the action bar needs a light contrast color, and grey
            // otherwise.
            if (ColorUtils.getContrastColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
                refreshMenuItem.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(appContext, refreshMenuItem, R.color.white);

                newThreadMenuItem.setIcon(R.drawable.pencil_outline);
                MenuIconTinter.tint(appContext, newThreadMenuItem, R.color.white);

                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconTinter.tint(appContext, searchMenuItem, R.color.white);
            } else {
                refreshMenuItem.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(appContext, refreshMenuItem, R.color.grey600);

                newThreadMenuItem.setIcon(R.drawable.pencil_outline);
                MenuIconTinter.tint(appContext, newThreadMenuItem, R.color.grey600);

                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconTinter.tint(appContext, searchMenuItem, R.color.grey600);
            }

            // Subscription in this fragment goes through the per-row context menu; the
            // options-menu entry is always hidden.
            MenuItem menuToggleSubscribe = menu.findItem(R.id.menu_toggle_subscribe);
            menuToggleSubscribe.setVisible(false);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_topic_card, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Refresh follows the steps of onRefresh without the spinner timer. It is ignored while a load
     * is running, and otherwise it clears the subscribed cache in Subscribed mode, empties the
     * rows and restarts at page 0. New thread follows the action-button flow. Every path ends in
     * the default handling, whose result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                if (loadTask != null)
                    if (loadTask.getStatus() != BackgroundTask.TaskStatus.FINISHED)
                        break;

                if (displayMode == DisplayMode.Subscribed)
                    appContext.forumManager.clearSubscribedTopics(moduleId);

                if (adapter != null) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }

                page = -1;
                loadTask = new LoadTopicsTask();
                loadTask.execute();
                break;
            // Same as the action button: sign-in when signed out, otherwise the new-topic screen
            // under request code 4.
            case R.id.menu_new_thread:
                if (forumModule.isSignedIn() == false) {
                    Intent intent = new Intent(appContext, ForumSignInActivity.class);
                    intent.putExtra("ARG_MODULE_ID", moduleId);
                    appContext.startActivity(intent);
                } else {
                    // Open new topic
                    Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
                    intent.putExtra("ARG_MODULE_ID", moduleId);
                    intent.putExtra("ARG_FORUM_ID", forumId);
                    startActivityForResult(intent, 4);
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * The refresh item is enabled every time the menu is prepared, whatever the load state.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem refreshItem = menu.findItem(R.id.menu_refresh);

        refreshItem.setEnabled(true);

        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each resume records a FeedArticleView analytics event and wires the activity's app-bar
     * search field, if the layout has one. A tap on the field expands the search menu item, and
     * the field is visible only in search mode 2. The fragment's menu is then made visible.
     */
    @Override
    public void onResume() {
        super.onResume();

        appContext.analytics.trackView(AnalyticsEvent.FeedArticleView);

        TextView searchEditText = (TextView) getActivity().findViewById(R.id.app_bar_search);

        if (searchEditText != null) {
            searchEditText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    searchMenuItem.expandActionView();
                }
            });

            if (appContext.uiConfig.getSearchMode() == 2)
                searchEditText.setVisibility(View.VISIBLE);
            else
                searchEditText.setVisibility(View.GONE);
        }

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

    /**
     * Caches the child views of a row, stored as the row view's tag. Forum rows fill only icon and
     * title; topic rows fill the rest. The adapter's two view types keep the two kinds of holder
     * apart.
     */
    public class ViewHolder {
        public ImageView icon;
        public TextView title;
        public SimpleDraweeView userIcon;
        public TextView topicTitle;
        public TextView topicAuthor;
        public TextView shortContent;
        public TextView topicTime;
        public TextView replyCount;
        public ImageView replyIcon;
        public ImageView breaker;
        public TextView likeCount;
        public ImageView likeIcon;
        public ImageView breaker3;
        public TextView viewCount;
        public ImageView viewIcon;
        public ImageView breaker2;
        public ImageView stickyIcon;
        public ImageView annIcon;
        public ImageView closeIcon;
        public ImageView subscribeIcon;
        public RelativeLayout forumTitleLayout;
        public TextView forumTitle;
    }


    /**
     * Renders ForumItem rows with two view types, forum and topic. The list hands a recycled
     * convertView back only for the same type, so the cast of its tag to ViewHolder finds the
     * views that type needs. Every visibility, colour and text is set on each bind, because a
     * recycled row keeps whatever the last item set.
     */
    public class TopicAdapter extends ArrayAdapter<ForumItem> {
        public ApplicationContext appContext;
        public LayoutInflater inflater;
        public int layoutRes;


        /**
         * textViewResourceId goes to ArrayAdapter, but getView is overridden, so rows come from
         * layoutRes, which the caller picks as the dark or light topic card.
         */
        public TopicAdapter(Context context, int textViewResourceId, List<ForumItem> objects, int layoutRes) {
            super(context, textViewResourceId, objects);
            this.appContext = (ApplicationContext) context.getApplicationContext();
            this.layoutRes = layoutRes;
            this.inflater = (LayoutInflater) this.appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getViewTypeCount() {
            // Must cover every value getItemViewType returns: forum and topic rows give two types.
            return 2;
        }

        /**
         * The list needs a value from 0 to getViewTypeCount() - 1, so the type is the ItemType
         * ordinal. It reads the fragment's adapter field, which refers to this instance once the
         * list asks for views, since setAdapter runs after the assignment.
         */
        @Override
        public int getItemViewType(int position) {
            return adapter.getItem(position).type.ordinal();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (getItemViewType(position) == ForumItem.ItemType.Forum.ordinal()) {
                // Forum Item
                try {
                    ViewHolder holder;

                    // The forum layout is chosen by theme only when a new view is inflated;
                    // recycled views keep the theme they were made with.
                    if (convertView == null) {
                        if (appContext.themeManager.isDarkTheme())
                            convertView = inflater.inflate(R.layout.forum_browse_item_card_dark, null, false);
                        else
                            convertView = inflater.inflate(R.layout.forum_browse_item_card_light, null, false);

                        holder = new ViewHolder();
                        holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                        holder.title = (TextView) convertView.findViewById(R.id.title);
                        convertView.setTag(holder);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                    }

                    ForumItem forumItem = adapter.getItem(position);

                    holder.title.setText(forumItem.forumName);

                    if (appContext.themeManager.isDarkTheme()) {

                        // With read status on and the user signed in, a forum with no new posts is
                        // dimmed to the footer colour, title and icon alike; all other cases use
                        // the title colour.
                        if (forumModule.isReadStatusEnabled() && forumModule.isSignedIn() && !forumItem.hasNewPost) {
                            holder.title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                            holder.icon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_footer));
                        } else {
                            holder.title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                            holder.icon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_title));
                        }
                    } else {

                        if (forumModule.isReadStatusEnabled() && forumModule.isSignedIn() && !forumItem.hasNewPost) {
                            holder.title.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                            holder.icon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_footer));
                        } else {
                            holder.title.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                            holder.icon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                } catch (Exception ex) {
                    ErrorLogger.logException(ex);
                }

            } else {
                // Topic
                try {
                    ViewHolder holder;

                    if (convertView == null) {
                        convertView = inflater.inflate(layoutRes, null, false);

                        holder = new ViewHolder();
                        holder.topicTitle = (TextView) convertView.findViewById(R.id.topictitle);
                        holder.replyCount = (TextView) convertView.findViewById(R.id.reply_num);
                        holder.replyIcon = (ImageView) convertView.findViewById(R.id.reply_icon);
                        holder.breaker = (ImageView) convertView.findViewById(R.id.breaker);
                        holder.likeCount = (TextView) convertView.findViewById(R.id.like_num);
                        holder.likeIcon = (ImageView) convertView.findViewById(R.id.like_icon);
                        holder.breaker3 = (ImageView) convertView.findViewById(R.id.breaker3);
                        holder.viewCount = (TextView) convertView.findViewById(R.id.view_num);
                        holder.viewIcon = (ImageView) convertView.findViewById(R.id.view_icon);
                        holder.breaker2 = (ImageView) convertView.findViewById(R.id.breaker2);
                        holder.subscribeIcon = (ImageView) convertView.findViewById(R.id.subscribe_icon);
                        holder.topicAuthor = (TextView) convertView.findViewById(R.id.topicauthor);
                        holder.shortContent = (TextView) convertView.findViewById(R.id.shortcontent);
                        holder.topicTime = (TextView) convertView.findViewById(R.id.topictime);
                        holder.userIcon = (SimpleDraweeView) convertView.findViewById(R.id.usericon);
                        holder.stickyIcon = (ImageView) convertView.findViewById(R.id.topic_sticky);
                        holder.annIcon = (ImageView) convertView.findViewById(R.id.topic_ann);
                        holder.closeIcon = (ImageView) convertView.findViewById(R.id.close);
                        holder.forumTitleLayout = (RelativeLayout) convertView.findViewById(R.id.forumtitle_lay);
                        holder.forumTitle = (TextView) convertView.findViewById(R.id.forumtitle);
                        convertView.setTag(holder);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                    }

                    ForumItem entryItem = adapter.getItem(position);

                    // The title is dimmed in the same way as forum rows: read status on, signed
                    // in, and no new post.
                    if (appContext.themeManager.isDarkTheme()) {

                        if (forumModule.isReadStatusEnabled() && forumModule.isSignedIn() && !entryItem.hasNewPost) {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        } else {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        }
                    } else {

                        if (forumModule.isReadStatusEnabled() && forumModule.isSignedIn() && !entryItem.hasNewPost) {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        } else {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }

                    // The strike-through flag is cleared as well as set, because a recycled view
                    // may still carry it from a deleted topic.
                    if (!entryItem.isDeleted) {
                        holder.topicTitle.setPaintFlags((holder.topicTitle.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG));
                    } else {
                        holder.topicTitle.setPaintFlags((holder.topicTitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG));
                    }

                    holder.topicTitle.setText(entryItem.title);

                    if (appContext.themeManager.isDarkTheme()) {
                        holder.topicAuthor.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.replyCount.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.viewCount.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.likeCount.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.topicTime.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.shortContent.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    } else {
                        holder.topicAuthor.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.replyCount.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.likeCount.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.viewCount.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.topicTime.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.shortContent.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    }

                    // Author falls back from authorName to authorUserName to lastReplyAuthorName,
                    // and is shown empty when all three are null.
                    String author = entryItem.authorName;
                    if (author == null)
                        author = entryItem.authorUserName;
                    if (author == null)
                        author = entryItem.lastReplyAuthorName;

                    if (author == null) {
                        holder.topicAuthor.setText("");
                    } else {
                        holder.topicAuthor.setText(author);
                    }

                    // Each count, with its icon, shows only when greater than zero; a count of 0
                    // hides both.
                    int viewCount = entryItem.viewCount;
                    if (viewCount > 0) {
                        holder.viewCount.setText(String.valueOf(viewCount));
                        holder.viewCount.setVisibility(View.VISIBLE);
                        holder.viewIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.viewCount.setVisibility(View.GONE);
                        holder.viewIcon.setVisibility(View.GONE);
                    }

                    int replyCount = entryItem.replyCount;
                    if (replyCount > 0) {
                        holder.replyCount.setText(String.valueOf(replyCount));
                        holder.replyCount.setVisibility(View.VISIBLE);
                        holder.replyIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.replyCount.setVisibility(View.GONE);
                        holder.replyIcon.setVisibility(View.GONE);
                    }

                    // breaker3 goes with the like count, so it disappears with it.
                    int likeCount = entryItem.likeCount;
                    if (likeCount > 0) {
                        holder.likeCount.setText(String.valueOf(likeCount));
                        holder.likeCount.setVisibility(View.VISIBLE);
                        holder.likeIcon.setVisibility(View.VISIBLE);
                        holder.breaker3.setVisibility(View.VISIBLE);
                    } else {
                        holder.likeCount.setVisibility(View.GONE);
                        holder.likeIcon.setVisibility(View.GONE);
                        holder.breaker3.setVisibility(View.GONE);
                    }

                    // Shows the last reply time, or the post time when there is no reply. A date
                    // on today's date is shown as a time of day, any other date as a date, both in
                    // the device's time zone.
                    Date date = entryItem.lastReplyTime;
                    if (date == null)
                        date = entryItem.postTime;

                    if (date != null) {
                        holder.topicTime.setVisibility(View.VISIBLE);
                        if (DateFormatter.isSameDay(date, new Date())) {
                            holder.topicTime.setText(
                                    DateFormatter.formatTime(appContext, date, TimeZone.getDefault()));
                        } else {
                            holder.topicTime.setText(
                                    DateFormatter.formatDate(appContext, date, TimeZone.getDefault()));
                        }
                    } else {
                        holder.topicTime.setVisibility(View.VISIBLE);
                        holder.topicTime.setText("");
                    }

                    String shortContent = entryItem.shortContent;
                    if (shortContent != null && shortContent.length() > 0) {
                        holder.shortContent.setText(entryItem.shortContent);
                        holder.shortContent.setVisibility(View.VISIBLE);
                    } else {
                        holder.shortContent.setVisibility(View.GONE);
                    }

                    // A non-empty URL is loaded into the avatar view; otherwise the default avatar
                    // for the theme is used.
                    String avatar = entryItem.iconUrl;
                    if (avatar != null && avatar.length() > 0) {
                        Uri uri = Uri.parse(entryItem.iconUrl);
                        holder.userIcon.setImageURI(uri);
                    } else {
                        if (appContext.themeManager.isDarkTheme())
                            holder.userIcon.setImageResource(R.drawable.default_avatar_dark);
                        else
                            holder.userIcon.setImageResource(R.drawable.default_avatar_light);
                    }

                    if (entryItem.isClosed)
                        holder.closeIcon.setVisibility(View.VISIBLE);
                    else
                        holder.closeIcon.setVisibility(View.GONE);

                    if (entryItem.isSticky)
                        holder.stickyIcon.setVisibility(View.VISIBLE);
                    else
                        holder.stickyIcon.setVisibility(View.GONE);

                    if (entryItem.isAnnouncement)
                        holder.annIcon.setVisibility(View.VISIBLE);
                    else
                        holder.annIcon.setVisibility(View.GONE);

                    // separators are shown between the visible reply count, view count and time
                    int visibleCount = 0;
                    if (holder.replyCount.getVisibility() == View.VISIBLE)
                        visibleCount++;
                    if (holder.viewCount.getVisibility() == View.VISIBLE)
                        visibleCount++;
                    if (holder.topicTime.getVisibility() == View.VISIBLE)
                        visibleCount++;

                    // Both separators start hidden and are switched on only for the combinations
                    // below.
                    holder.breaker.setVisibility(View.GONE);
                    holder.breaker2.setVisibility(View.GONE);

                    // With reply count, view count and time all visible, both separators show.
                    // With two visible, only reply plus view without time uses breaker; any other
                    // pair, such as reply plus time, uses breaker2. One or none shows no
                    // separator.
                    if (visibleCount == 3) {
                        holder.breaker.setVisibility(View.VISIBLE);
                        holder.breaker2.setVisibility(View.VISIBLE);
                    } else if (visibleCount == 2) {
                        if (holder.replyCount.getVisibility() == View.VISIBLE && holder.viewCount.getVisibility() == View.VISIBLE && holder.topicTime.getVisibility() == View.GONE) {
                            holder.breaker.setVisibility(View.VISIBLE);
                            holder.breaker2.setVisibility(View.GONE);
                        } else {
                            holder.breaker.setVisibility(View.GONE);
                            holder.breaker2.setVisibility(View.VISIBLE);
                        }
                    }

                    // Reflects the flag that SubscribeTask sets, or restores on failure, before
                    // notifyDataSetChanged redraws the row.
                    if (entryItem.isSubscribed == true)
                        holder.subscribeIcon.setVisibility(View.VISIBLE);
                    else
                        holder.subscribeIcon.setVisibility(View.GONE);
                } catch (Exception ex) {
                    ErrorLogger.logException(ex);
                }
            }
            return convertView;
        }
    }

    /**
     * Loads one page for the current display mode. onPreExecute marks loading and restores paging
     * for a first-page reload; doInBackground fetches into the task's fields; onPostExecute merges
     * the results into the adapter, advances page and decides between footer, list and empty text.
     */
    public class LoadTopicsTask extends BackgroundTask<Void, Void, Boolean> {
        public List<TopicInfo> topics;
        public List<TopicInfo> topTopics;
        public List<TopicInfo> annTopics;
        public List<ForumInfo> forums;

        /**
         * Set only by the StartedBy and RepliedBy calls, from the server's reply.
         */
        public String errorMessage;
        /**
         * Server-reported outcome, true unless a StartedBy or RepliedBy call says otherwise. It is
         * separate from the Boolean that doInBackground returns, which is false only when an
         * exception was thrown.
         */
        public boolean success = true;

        public LoadTopicsTask() {
        }

        @Override
        public void onPreExecute() {
            loading = true;
            // A load from the first page, as a refresh, may page again, with the footer back in
            // the list as on the first load.
            if (page == -1 && !hasMore) {
                hasMore = true;
                listView.addFooterView(footerView, null, false);
            }
            // The progress bar shows only when there are no rows, that is on the first load or
            // after a clear; later pages rely on the footer.
            if (adapter == null || adapter.getCount() == 0)
                showProgress();
        }

        @Override
        public Boolean doInBackground(Void... params) {
            try {
                // Derived from page, which only onPostExecute changes, so a task that fails asks
                // for the same page again next time.
                int loadingPage = page + 1;

                // Before any topic call, the module config is loaded if absent. When user info is
                // missing, stored credentials sign in first if there is no session, and then the
                // user info is loaded.
                if (forumModule.config == null) {
                    appContext.forumManager.loadConfig(moduleId);
                }

                if (forumModule.userInfo == null) {
                    if (appContext.forumManager.hasSession() == false) {
                        String forumUserName = appContext.preferences.getForumUserName(forumModule);
                        String forumPassword = appContext.preferences.getForumPassword(forumModule);
                        appContext.forumManager.signIn(forumUserName, forumPassword);
                    }
                    appContext.forumManager.loadUserInfo(moduleId);
                }

                // Only the first Browse page also fetches the "TOP" and "ANN" lists, which
                // onPostExecute puts before the normal topics.
                if (displayMode == DisplayMode.Browse) {
                    if (loadingPage == 0) {
                        topTopics = appContext.forumManager.getTopics(moduleId, forumId, loadingPage, pageSize, "TOP");
                        annTopics = appContext.forumManager.getTopics(moduleId, forumId, loadingPage, pageSize, "ANN");
                    }
                    topics = appContext.forumManager.getTopics(moduleId, forumId, loadingPage, pageSize, "");
                } else if (displayMode == DisplayMode.Subscribed) {
                    // The first Subscribed page also refreshes the subscribed forums and fetches
                    // them, so forum rows lead that page.
                    topics = appContext.forumManager.getSubscribedTopics(moduleId, loadingPage, pageSize);
                    if (loadingPage == 0) {
                        appContext.forumManager.refreshSubscribedForums(moduleId);
                        forums = appContext.forumManager.getSubscribedForums(moduleId);
                    }
                } else if (displayMode == DisplayMode.Participated) {
                    topics = appContext.forumManager.getParticipatedTopics(moduleId, loadingPage, pageSize, userName, userId);
                } else if (displayMode == DisplayMode.Unread) {
                    topics = appContext.forumManager.getUnreadTopics(moduleId, loadingPage, pageSize);
                } else if (displayMode == DisplayMode.Timeline) {
                    topics = appContext.forumManager.getTimelineTopics(moduleId, loadingPage, pageSize);
                } else if (displayMode == DisplayMode.StartedBy) {
                    // StartedBy and RepliedBy fetch the whole list in one unpaged call and return
                    // an ApiResult whose success flag and message are copied into the fields.
                    ApiResult<List<TopicInfo>> result = appContext.forumManager.getTopicsStartedBy(moduleId, userName, userId);
                    if (result != null) {
                        topics = result.data;
                        success = result.success;
                        errorMessage = result.message;
                    }
                    // No further page exists for this mode, so the scroll listener stops here.
                    hasMore = false;
                } else if (displayMode == DisplayMode.RepliedBy) {
                    ApiResult<List<TopicInfo>> result = appContext.forumManager.getTopicsRepliedBy(moduleId, userName, userId);
                    if (result != null) {
                        topics = result.data;
                        success = result.success;
                        errorMessage = result.message;
                    }
                    hasMore = false;
                } else if (displayMode == DisplayMode.Search) {
                    // Uses the search query from the fragment's arguments. A mode matched by none
                    // of these branches leaves topics null, and onPostExecute then shows the empty
                    // text.
                    topics = appContext.forumManager.searchTopics(moduleId, loadingPage, pageSize, searchQuery);
                }

                return true;
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
                return false;
            }
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

        @Override
        public void onPostExecute(Boolean success) {
            try {

                // A fragment that was detached has no views to update, so the result is dropped.
                if (!isAdded()) {
                    return;
                }

                // this.success is the server flag; the parameter named success, which shadows it,
                // is the background result. On a server failure, any message is shown, and
                // existing rows stay visible or the empty text appears.
                if (!this.success) {
                    if (!TextUtils.isEmpty(errorMessage)) {
                        Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG).show();
                    }
                    if (adapter != null && adapter.getCount() > 0) {
                        emptyView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                        hideProgress();
                        return;
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                        hideProgress();
                        return;
                    }
                }

                if (success != null && success.booleanValue() == true) {
                    // No topics and no forums counts as an empty result, and page is not advanced.
                    if (topics == null && forums == null) {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                        hideProgress();
                        return;
                    }

                    // page now names the page just loaded: 0 after the first call.
                    page++;

                    // Each add(0, …) puts an item in front, so each group comes out reversed, and
                    // announcements end up before stickies. For example, TOP [a, b], ANN [c, d]
                    // and topics [x] give [d, c, b, a, x]; deleted items are skipped.
                    if (page == 0) {
                        if (topTopics != null && topTopics.size() > 0) {
                            for (TopicInfo topic : topTopics) {
                                if (topic.isDeleted)
                                    continue;
                                topic.isSticky = true;
                                topics.add(0, topic);
                            }
                        }
                        if (annTopics != null && annTopics.size() > 0) {
                            for (TopicInfo topic : annTopics) {
                                if (topic.isDeleted)
                                    continue;
                                topic.isAnnouncement = true;
                                topics.add(0, topic);
                            }
                        }
                    }

                    // Forum rows are added before topic rows, so in Subscribed mode the forums
                    // head the first page.
                    List<ForumItem> entries = new ArrayList<ForumItem>();

                    if (forums != null && forums.size() > 0) {
                        for (ForumInfo item : forums) {
                            ForumItem entry = new ForumItem();
                            entry.type = ForumItem.ItemType.Forum;
                            entry.forumId = item.id;
                            entry.forumName = item.name;
                            entry.forumDescription = item.description;
                            entry.hasNewPost = item.hasNewPost;
                            entry.forumLogoUrl = item.logoUrl;

                            entries.add(entry);
                        }
                    }

                    for (TopicInfo item : topics) {
                        ForumItem entry = new ForumItem();
                        entry.type = ForumItem.ItemType.Topic;
                        entry.forumId = item.forumId;
                        entry.topicId = item.topicId;
                        entry.title = item.title;
                        entry.isSticky = item.isSticky;
                        entry.isAnnouncement = item.isAnnouncement;
                        entry.isClosed = item.isClosed;
                        entry.isDeleted = item.isDeleted;
                        entry.replyCount = item.replyCount;
                        entry.hasNewPost = item.hasNewPost;
                        entry.viewCount = item.viewCount;
                        entry.authorName = item.authorName;
                        entry.authorUserName = item.authorUserName;
                        entry.lastReplyAuthorName = item.lastReplyAuthorName;
                        entry.likeCount = item.likeCount;
                        entry.lastReplyTime = item.lastReplyTime;
                        entry.postTime = item.postTime;
                        entry.shortContent = item.shortContent;
                        entry.iconUrl = item.iconUrl;
                        entry.isSubscribed = item.isSubscribed;
                        entry.canSubscribe = item.canSubscribe;
                        entry.canReply = item.canReply;
                        entry.isApproved = item.isApproved;
                        entry.canClose = item.canClose;
                        entry.canStick = item.canStick;
                        entry.canDelete = item.canDelete;
                        entry.canMove = item.canMove;
                        entry.canApprove = item.canApprove;


                        entries.add(entry);
                    }

                    // The first successful load creates the adapter around this page's entries.
                    // Later pages are appended, and the adapter is bound again if the list was
                    // rebuilt without one.
                    if (adapter == null) {
                        if (appContext.themeManager.isDarkTheme())
                            adapter = new TopicAdapter(appContext, R.layout.forum_topic, entries, R.layout.forum_topic_item_card_dark);
                        else
                            adapter = new TopicAdapter(appContext, R.layout.forum_topic, entries, R.layout.forum_topic_item_card_light);

                        listView.setAdapter(adapter);
                    } else {
                        adapter.addAll(entries);
                        if (listView.getAdapter() == null)
                            listView.setAdapter(adapter);
                    }

                    // For example, 20 requested and 13 returned ends paging. On the first Browse
                    // page the sticky and announcement topics are already in topics, so 18 normal
                    // plus 3 sticky counts as 21 and keeps paging on.
                    if (topics.size() < pageSize)
                        hasMore = false;

                    // Once paging ends, the footer goes; onPreExecute adds it back on a reload
                    // from page 0.
                    if (!hasMore)
                        listView.removeFooterView(footerView);

                    if (adapter == null || adapter.getCount() == 0) {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        listView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    }

                    // After the first page the list scrolls to the first row below the header.
                    if (page == 0) {
                        listView.setSelectionAfterHeaderView();
                    }

                    // Cleared only here, so only a successful load reopens scroll paging.
                    loading = false;
                    hideProgress();
                } else {
                    // Reached when doInBackground threw: a generic error message is shown, and the
                    // list is hidden only when it holds no topics yet.
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                    if (adapter == null || adapter.getCount() == 0) {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    hideProgress();
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
        }
    }

    /**
     * Toggles a topic's subscription on the server. The item is read in onPreExecute, its flag is
     * flipped in doInBackground before the call, and onPostExecute undoes the flip if the call
     * failed.
     */
    public class SubscribeTask extends BackgroundTask<Void, Void, ActionResult> {

        public ForumItem item;
        public int position;

        public SubscribeTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // Progress shows at once; onPostExecute fades it out whatever the outcome.
            showProgress();
            try {
                item = adapter.getItem(position);
                // Missing items and forum rows cannot be subscribed, so cancel(false) is requested
                // for them.
                if (item == null) {
                    cancel(false);
                    return;
                }
                if (item.type != ForumItem.ItemType.Topic) {
                    cancel(false);
                    return;
                }

            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
        }

        @Override
        public ActionResult doInBackground(Void... params) {
            try {

                // The flag is flipped before the request, so it holds the requested state,
                // matching the icon toggleSubscribe already changed. The server's ActionResult is
                // returned, or null when an exception was thrown.
                if (item.isSubscribed == true) {
                    item.isSubscribed = false;
                    return appContext.forumManager.unsubscribeTopic(moduleId, item.topicId);
                } else {
                    item.isSubscribed = true;
                    return appContext.forumManager.subscribeTopic(moduleId, item.topicId);
                }

            } catch (Exception ex) {
                ErrorLogger.logException(ex);
                return null;
            }
        }

        @Override
        public void onPostExecute(ActionResult result) {
            hideProgress();

            // Success shows nothing. On failure, the flag flipped in doInBackground goes back, with
            // the row's icon, and the server's message is preferred over the generic error; a
            // fragment no longer on screen shows no message.
            if (result != null && result.success == true) {
            } else {
                item.isSubscribed = !item.isSubscribed;
                adapter.notifyDataSetChanged();
                if (!isAdded()) {
                    return;
                }
                if (result != null && !TextUtils.isEmpty(result.message)) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Implemented by the host activity, which onAttach checks; openTopic calls it with the module,
     * forum and topic ids of the chosen row.
     */
    public interface OnTopicSelectedListener {
        /**
         * Callback for when an item has been selected.
         */
        public void onTopicSelected(Long moduleId, String forumId, String topicId);
    }

    /**
     * Ends hideProgress's fade by removing the bar from the layout once the animation is over.
     */
    public class HideProgressListener implements Animation.AnimationListener {

        public ProgressBar progressBar;

        public HideProgressListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Until this runs, the bar stays VISIBLE so that the fade can be seen.
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

    }

    @Override
    public void onDownMotionEvent() {

    }

    /**
     * Called when a finger lifts after a scroll. UP hides the action button with animation and
     * DOWN shows it, only in Browse mode and only when its state differs. Under MainActivity, the
     * toolbar and the app's bottom bar are hidden or shown in the same way.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        if (scrollState == ScrollState.UP) {
            if (showFab) {
                if (!fab.isHidden()) {
                    fab.hide(true);
                }
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (showFab) {
                if (fab.isHidden()) {
                    fab.show(true);
                }
            }
        }

        if (mainActivity != null) {
            if (scrollState == ScrollState.UP) {
                if (mainActivity.isToolbarShown()) {
                    mainActivity.hideToolbar(null);
                    appContext.bottomBar.hide();
                }
            } else if (scrollState == ScrollState.DOWN) {
                if (!mainActivity.isToolbarShown()) {
                    mainActivity.showToolbar(null);
                    appContext.bottomBar.show();
                }
            }
        }
    }

    /**
     * Runs before onActivityCreated, using the appContext set in onCreate; the refresh layout
     * wired here calls onRefresh on a pull.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Pull-to-refresh calls onRefresh() on this fragment.
        swipeRefresh = (MultiSwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light,
                android.R.color.holo_orange_light, android.R.color.holo_green_light);

        // The spinner's start and end offsets are each the action bar height plus 50 dp plus a
        // margin from resources. For instance, with a 168 px bar, 50 dp as 150 px and a 20 px
        // start margin, the start is 338 px.
        int swipeStart = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int swipeDistance = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        swipeRefresh.setProgressViewOffset(false, getActionBarHeight() + DisplayUtils.dpToPx(getContext(), 50) + swipeStart, getActionBarHeight() + DisplayUtils.dpToPx(getContext(), 50) + swipeDistance);
        // Both the list and the empty text are registered as swipeable children, so a pull works
        // whichever of the two is showing.
        swipeRefresh.setSwipeableChildren(R.id.list, R.id.empty);

        // The background follows the theme, so areas not covered by rows match the rows' theme.
        if (appContext.themeManager.isDarkTheme())
            swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_dark));
        else
            swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_light));
    }
}
