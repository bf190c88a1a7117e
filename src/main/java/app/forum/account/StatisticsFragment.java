/*
 * Loads one forum module's statistics and shows them as rows in a themed list card, with a refresh
 * menu item. onCreate stores the application context that every later step reads, onCreateView
 * inflates a dark or light layout, and onActivityCreated resolves the module from its id argument,
 * hides both the card and the empty view, and starts a StatisticsLoadTask. The task shows the
 * progress bar, loads the module config if needed, and fetches the statistics. It then turns each
 * present counter into a StatisticRow, puts them in a StatisticsCard or shows the empty view, and
 * fades the progress bar out through ProgressHideListener. A refresh tap or a result for request
 * code 111 starts a new load into the same card.
 */
package app.forum.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.ohio.state.football.news.vzunnozfoukpkpxgriww.R;

import app.core.common.BackgroundTask;
import app.core.common.BackgroundTask.TaskStatus;
import app.core.common.MenuIconTinter;
import app.core.model.StatisticRow;
import app.core.data.forum.ForumModule;
import app.core.model.forum.StatisticsResponse;
import app.core.service.ForumService.ApiResult;
import app.core.util.ColorUtils;
import app.core.util.ErrorLogger;

import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class StatisticsFragment extends Fragment {
    public ApplicationContext appContext;
    /**
     * The most recent load; refresh reads its status so a second load does not start while one is
     * running.
     */
    public StatisticsLoadTask statisticsTask;

    /**
     * Id from the ARG_MODULE_ID argument; Bundle.getLong gives 0 when the key is absent.
     */
    public long moduleId;
    public ForumModule module;
    public CardViewNative statisticsCard;
    public TextView emptyView;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        moduleId = getArguments().getLong("ARG_MODULE_ID");
        // Needs appContext, which onCreate sets earlier in the lifecycle.
        module = appContext.forumManager.getForumModule(moduleId);
        // Both views are looked up through the activity rather than this fragment's view, so the
        // activity's layout must contain them.
        statisticsCard = (CardViewNative) getActivity().findViewById(R.id.card_statistics_stats);
        // Card and empty view stay hidden until onPostExecute decides which one to show.
        statisticsCard.setVisibility(View.GONE);
        emptyView = (TextView) getActivity().findViewById(R.id.empty);
        emptyView.setVisibility(View.GONE);
        statisticsTask = new StatisticsLoadTask();
        statisticsTask.execute();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case 111:
            // Unlike the refresh item, this reload does not check whether a load is already
            // running.
            statisticsTask = new StatisticsLoadTask();
            statisticsTask.execute();
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
        // onCreateView, the menu, the task and the card classes all read appContext, so it is set
        // here before any of them run.
        appContext = (ApplicationContext) this.getActivity().getApplicationContext();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_statistics_option_menu, menu);
        try {
            MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
            // White icon when white contrasts with the action bar background, grey600 otherwise; a
            // theme or lookup failure is only logged, so the inflated menu still shows.
            if (ColorUtils.getContrastColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
                refreshItem.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(appContext, refreshItem, R.color.white);
            } else {
                refreshItem.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(appContext, refreshItem, R.color.grey600);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (appContext.themeManager.isDarkTheme()) {
            View view = inflater.inflate(R.layout.forum_statistics_dark, null);
            return view;
        } else {
            View view = inflater.inflate(R.layout.forum_statistics_light, null);
            return view;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_refresh:
            // A tap while a load is still running is ignored; a new task is built because each one
            // is executed once here.
            if (statisticsTask == null || statisticsTask.getStatus() == TaskStatus.FINISHED) {
                statisticsTask = new StatisticsLoadTask();
                statisticsTask.execute();
            }
            break;
        }
        // Returns the superclass result even after handling refresh.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        this.setMenuVisibility(true);
    }

    /**
     * Fades the progress bar out, with a listener that hides it when the fade ends, because the
     * animation alone does not change its visibility.
     */
    public final void fadeOutProgress() {
        try {
            // The view can already be gone when a load finishes, so the fade is then skipped.
            if (this.getView() != null) {
                final ProgressBar progress = (ProgressBar) this.getView().findViewById(R.id.progress);
                Animation anim = AnimationUtils.loadAnimation(this.getActivity(), R.anim.fade_out_fast);
                anim.setAnimationListener(new ProgressHideListener(progress));
                progress.startAnimation(anim);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public final void showProgress() {
        try {
            // No null check here; if the view is missing, the exception is caught and logged.
            ProgressBar progress = (ProgressBar) this.getView().findViewById(R.id.progress);
            progress.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Takes no parameters and reports no progress; the result is the service's ApiResult, or null
     * after a failure.
     */
    public class StatisticsLoadTask extends BackgroundTask<Void, Void, ApiResult<StatisticsResponse>> {
        @Override
        public void onPreExecute() {
            showProgress();
        }

        @Override
        public ApiResult<StatisticsResponse> doInBackground(Void... params) {
            try {
                // Load the module's forum configuration first when it is missing
                if (module.config == null) {
                    appContext.forumManager.loadConfig(moduleId);
                }
                return appContext.forumManager.getStatistics(moduleId);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                // A null result is shown by onPostExecute as a failure with no toast.
                return null;
            }
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

        @Override
        public void onPostExecute(ApiResult<StatisticsResponse> result) {
            // Once the fragment is detached, getString and getActivity can no longer be used, so
            // the result is dropped and the progress bar is left as it is.
            if (!StatisticsFragment.this.isAdded()) {
                return;
            }
            // Success needs a result, its success flag and its data all present; any other case
            // shows the empty view.
            if (result != null && result.success && result.data != null) {
                // Default-locale DecimalFormat groups digits, so 1234567 becomes "1,234,567" in an
                // English locale.
                DecimalFormat f = new DecimalFormat();
                List<StatisticRow> statisticRows = new ArrayList<StatisticRow>();
                // Each counter becomes a row only when it is non-null, in a fixed order, so a card
                // holds zero to six rows.
                if (result.data.totalThreads != null) {
                    StatisticRow statisticRow = new StatisticRow();
                    statisticRow.label = getString(R.string.total_threads);
                    statisticRow.value = f.format(result.data.totalThreads);
                    statisticRows.add(statisticRow);
                }
                if (result.data.totalPosts != null) {
                    StatisticRow statisticRow = new StatisticRow();
                    statisticRow.label = getString(R.string.total_posts);
                    statisticRow.value = f.format(result.data.totalPosts);
                    statisticRows.add(statisticRow);
                }
                if (result.data.totalMembers != null) {
                    StatisticRow statisticRow = new StatisticRow();
                    statisticRow.label = getString(R.string.total_members);
                    statisticRow.value = f.format(result.data.totalMembers);
                    statisticRows.add(statisticRow);
                }
                if (result.data.activeMembers != null) {
                    StatisticRow statisticRow = new StatisticRow();
                    statisticRow.label = getString(R.string.active_members);
                    statisticRow.value = f.format(result.data.activeMembers);
                    statisticRows.add(statisticRow);
                }
                if (result.data.totalOnline != null) {
                    StatisticRow statisticRow = new StatisticRow();
                    statisticRow.label = getString(R.string.total_online);
                    statisticRow.value = f.format(result.data.totalOnline);
                    statisticRows.add(statisticRow);
                }
                if (result.data.guestOnline != null) {
                    StatisticRow statisticRow = new StatisticRow();
                    statisticRow.label = getString(R.string.guest_online);
                    statisticRow.value = f.format(result.data.guestOnline);
                    statisticRows.add(statisticRow);
                }
                // A successful reply with every counter null still ends in the empty view.
                if (statisticRows.size() > 0) {
                    StatisticsCard statisticsCardObj = new StatisticsCard(appContext);
                    statisticsCardObj.setStatisticRows(statisticRows);
                    // The first successful load sets the card; later loads hand the new card to replaceCard
                    // instead.
                    if (statisticsCard.getCard() == null) {
                        statisticsCard.setCard(statisticsCardObj);
                    } else {
                        statisticsCard.replaceCard(statisticsCardObj);
                    }
                    statisticsCard.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                } else {
                    statisticsCard.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            } else {
                statisticsCard.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                // The toast appears only for a non-empty server message; a null result or empty
                // message fails silently.
                if (result != null && result.message != null && result.message.length() > 0) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                }
            }
            // Reached on both the success and the failure path.
            fadeOutProgress();
        }
    }

    /**
     * List card with a titled header and one child row per statistic; the rows must be set before
     * its children are built.
     */
    public class StatisticsCard extends CardWithList {
        public List<StatisticRow> statisticRows;
        public List<ListObject> rows;

        public StatisticsCard(Context context) {
            super(context);
        }

        @Override
        public int getChildLayoutId() {
            // Child rows use the layout for the current theme.
            if (appContext.themeManager.isDarkTheme()) {
                return R.layout.forum_statistics_cardwithlist_item_dark;
            } else {
                return R.layout.forum_statistics_cardwithlist_item_light;
            }
        }

        @Override
        public it.gmariotti.cardslib.library.internal.CardHeader initCardHeader() {
            StatisticsHeaderCard header = new StatisticsHeaderCard(getContext());
            header.setTitle(getString(R.string.statistics));
            return header;
        }

        /**
         * Must run before initChildren(), which iterates these rows and has no null check.
         */
        public void setStatisticRows(List<StatisticRow> rows) {
            statisticRows = rows;
            // init() rebuilds the card, and initChildren reads statisticRows during that rebuild.
            init();
        }

        @Override
        public List<ListObject> initChildren() {
            // Rebuilt from scratch on each call, so an earlier row list is replaced rather than
            // added to.
            rows = new ArrayList<ListObject>();
            for (StatisticRow statisticRow : statisticRows) {
                StatisticsRow row = new StatisticsRow(this);
                // All rows share the same icon; only label and value differ.
                row.iconRes = R.drawable.label_variant_outline;
                row.label = statisticRow.label;
                row.value = statisticRow.value;
                rows.add(row);
            }
            return rows;
        }

        /**
         * Holds the display text for one row and binds its click handler in the constructor, so
         * every row shows its full value on tap.
         */
        public class StatisticsRow extends DefaultListObject {
            public String label;
            public String value;
            public int iconRes;

            public StatisticsRow(it.gmariotti.cardslib.library.internal.Card card) {
                super(card);
                bindClickListener();
            }

            public final void bindClickListener() {
                setOnItemClickListener(new CardWithList.OnItemClickListener() {
                    @Override
                    public void onItemClick(LinearListView parent, View view, int position, ListObject objRow) {
                        // The toast shows the full value, which setupChildView may have cut short.
                        StatisticsRow row = (StatisticsRow) objRow;
                        // Uses the application context, so the toast does not depend on the
                        // activity still being present.
                        Toast.makeText(appContext, row.value, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

        @Override
        public View setupChildView(int position, ListObject objRow, View view, ViewGroup parent) {
            TextView labelTextView = (TextView) view.findViewById(R.id.row_label);
            TextView valueTextView = (TextView) view.findViewById(R.id.row_value);
            ImageView icon = (ImageView) view.findViewById(R.id.icon);

            StatisticsRow row = (StatisticsRow) objRow;
            labelTextView.setText(row.label);
            // Long values are shortened to fit the row
            if (row.value.length() > 20) {
                valueTextView.setText(row.value.substring(0, 19) + "...");
            } else {
                valueTextView.setText(row.value);
            }
            icon.setImageResource(row.iconRes);
            // The icon is tinted with the value's text color, so it follows the dark or light row
            // layout.
            icon.setColorFilter(valueTextView.getCurrentTextColor());
            return view;
        }

        @Override
        public void initCard() {
        }

        /**
         * Header with an optional remote icon and a title colored for the theme.
         */
        public class StatisticsHeaderCard extends it.gmariotti.cardslib.library.internal.CardHeader {
            public String headerIconUrl;

            public StatisticsHeaderCard(Context context) {
                super(context, R.layout.forum_statistics_cardwithlist_header_info);
            }

            @Override
            public void setupInnerViewElements(ViewGroup parent, View view) {
                if (view != null) {
                    SimpleDraweeView icon = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
                    if (icon != null) {
                        // A null or empty headerIconUrl hides the icon instead of loading it.
                        if (TextUtils.isEmpty(headerIconUrl)) {
                            icon.setVisibility(View.GONE);
                        } else {
                            try {
                                // Reusing the old controller lets Fresco replace the current
                                // image; animations do not autoplay, and a bad URL or load setup
                                // error is only logged.
                                icon.setController(com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(headerIconUrl)).build())
                                        .setAutoPlayAnimations(false)
                                        .setOldController(icon.getController())
                                        .build());
                            } catch (Exception e) {
                                ErrorLogger.log(e);
                            }
                        }
                    }
                    TextView title = (TextView) view.findViewById(R.id.card_header_title);
                    if (title != null) {
                        // mTitle is the statistics string given through setTitle in
                        // initCardHeader.
                        title.setText(mTitle);
                        if (appContext.themeManager.isDarkTheme()) {
                            title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            title.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }
        }
    }

    /**
     * Hides the progress bar when its fade-out animation ends; start and repeat need no action.
     */
    public class ProgressHideListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public ProgressHideListener(ProgressBar progressBar) {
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
}
