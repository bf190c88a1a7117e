/*
 * Shows a forum module's account and forum cards, loads the signed-in user in the background, and
 * sends taps on card rows and search queries to other forum screens. onCreate stores the
 * application context. onActivityCreated then reads the module id, looks up the module and starts
 * LoadAccountTask, whose onPostExecute builds an AccountCardList and a ForumCardList from the
 * module's current state and shows them. The inner card classes read the fragment's account and
 * moduleId fields directly, so they reflect whatever the last load left in the module. The refresh
 * item and a result with request code 111 start a new load, while sign-out clears the user and
 * asks the host activity to reload the module.
 */
package app.forum.account;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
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

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumConversationActivity;
import com.appyet.activity.forum.ForumMessageActivity;
import com.appyet.activity.forum.ForumPeopleActivity;
import com.appyet.activity.forum.ForumProfileActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSettingsActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.activity.forum.ForumSignUpActivity;
import com.appyet.activity.forum.ForumStatisticsActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.ohio.state.football.news.vzunnozfoukpkpxgriww.R;

import app.core.data.forum.ForumModule;
import app.core.common.BackgroundTask;
import app.core.common.MenuIconTinter;
import app.core.util.ColorUtils;
import app.core.util.ErrorLogger;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own search listener, so setupSearchView can register this instance for both query
 * and close events.
 */
public class ForumAccountFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {
    /**
     * Set in onCreate from the activity's application context; onCreateView and every inner class
     * rely on it, so nothing may use it before onCreate has run.
     */
    public ApplicationContext appContext;
    /**
     * The forum module for moduleId, looked up in onActivityCreated. The menu, the card builders
     * and the click handlers all read its sign-in state and feature flags at the moment they run.
     */
    public ForumModule account;
    public SearchView searchView;
    /**
     * Stays null until onCreateOptionsMenu runs, which is why onQueryTextSubmit checks it before
     * collapsing.
     */
    public MenuItem searchMenuItem = null;

    /**
     * Both cards are found in the host activity's view hierarchy, not in this fragment's own view,
     * and stay hidden until the first load finishes.
     */
    public CardViewNative forumCard;
    public CardViewNative accountCard;
    public long moduleId;
    /**
     * Holds the most recent load so the refresh item can tell whether one is still running.
     */
    public LoadAccountTask loadTask;

    /**
     * Returning false leaves typing to SearchView's default handling; nothing is searched until
     * the query is submitted.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // The search itself runs in ForumSearchActivity, which gets the module id and raw query as
        // extras.
        Intent intent = new Intent(appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        appContext.startActivity(intent);

        // Collapses the expanded search box after the screen is launched, so the action bar is
        // back to normal when the user returns.
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded())
            searchMenuItem.collapseActionView();
        // Returning true marks the submit as handled, so SearchView does not also run its own
        // default submit behaviour.
        return true;
    }

    @Override
    public boolean onClose() {
        // False lets SearchView carry out its normal close behaviour.
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getLong returns 0 when the argument is missing, so a fragment created without
        // ARG_MODULE_ID looks up module 0.
        moduleId = getArguments().getLong("ARG_MODULE_ID");
        account = appContext.forumManager.getForumModule(moduleId);
        // Hiding both cards here means the screen shows only the progress bar until
        // LoadAccountTask's onPostExecute makes them visible.
        accountCard = (CardViewNative) getActivity().findViewById(R.id.card_account);
        accountCard.setVisibility(View.GONE);
        forumCard = (CardViewNative) getActivity().findViewById(R.id.card_forum);
        forumCard.setVisibility(View.GONE);
        // Each call starts a fresh task without checking whether an earlier one is still running.
        loadTask = new LoadAccountTask();
        loadTask.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 111 triggers a reload here; any other result is passed to super and
        // otherwise ignored.
        if (requestCode == 111) {
            loadTask = new LoadAccountTask();
            loadTask.execute();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected would not
        // be invoked.
        setHasOptionsMenu(true);
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    /**
     * Any exception here, for example from a missing menu item, is logged and leaves the menu as
     * inflated.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.forum_browse_option_menu, menu);
        try {
            MenuItem item = menu.findItem(R.id.menu_refresh);
            searchMenuItem = menu.findItem(R.id.menu_search);
            // Search is shown only when the module allows guest search or the user is signed in,
            // and only inside MainActivity. A guest on a module without guest search, or the same
            // fragment in any other activity, gets the search item hidden.
            if ((account.isGuestSearchAllowed() || account.isSignedIn()) && getActivity() instanceof MainActivity) {
                searchMenuItem.setVisible(true);

                searchView = (SearchView) searchMenuItem.getActionView();
                setupSearchView();

                // Tints the icons to match the action bar. When the contrasting colour for the
                // bar's background is white, as on a dark bar, both icons are tinted white;
                // otherwise they are tinted grey600 so they stay visible on a light bar.
                if (ColorUtils.getContrastColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
                    item.setIcon(R.drawable.refresh);
                    MenuIconTinter.tint(appContext, item, R.color.white);

                    searchMenuItem.setIcon(R.drawable.magnify);
                    MenuIconTinter.tint(appContext, searchMenuItem, R.color.white);
                } else {
                    item.setIcon(R.drawable.refresh);
                    MenuIconTinter.tint(appContext, item, R.color.grey600);

                    searchMenuItem.setIcon(R.drawable.magnify);
                    MenuIconTinter.tint(appContext, searchMenuItem, R.color.grey600);
                }
            } else {
                searchMenuItem.setVisible(false);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;
        // Chooses the dark or light layout from the current theme. Both are expected to contain
        // the progress bar with id progress that showProgress and fadeOutProgress look up.
        if (appContext.themeManager.isDarkTheme()) {
            // Inflating with a null parent means the root's layout attributes from the XML are not
            // applied against a container.
            rootView = inflater.inflate(R.layout.forum_account_dark, null);
        } else {
            rootView = inflater.inflate(R.layout.forum_account_light, null);
        }

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        if (id == R.id.menu_refresh) {
            // A refresh is ignored while the previous load is still pending or running, so
            // repeated taps never stack up overlapping loads.
            if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                loadTask = new LoadAccountTask();
                loadTask.execute();
            }
        }
        // The item is passed on to super even after a refresh starts, so other handlers can still
        // see it.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Makes the options menu visible again when the fragment resumes.
        setMenuVisibility(true);
    }

    public final void fadeOutProgress() {
        try {
            // Does nothing once the fragment's view is gone, for example after the fragment has
            // been detached.
            if (getView() != null) {
                ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);

                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                // The fade only animates transparency. The listener hides the bar at the end of
                // the animation so it does not reappear once the animation is over.
                anim.setAnimationListener(new ProgressAnimationListener(progressBar));
                progressBar.startAnimation(anim);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Called from onCreateOptionsMenu once searchView has been taken from the menu item; any
     * failure is logged and leaves the view partly configured.
     */
    public final void setupSearchView() {
        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search));

            SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
            if (searchManager != null) {
                // Links the search box to the host activity's searchable configuration, if the
                // system search service is available.
                SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(info);
            }

            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public final void showProgress() {
        try {
            // If the view is not created yet, getView returns null and the resulting exception is
            // caught and logged, so no progress bar is shown.
            ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);

            progressBar.setVisibility(View.VISIBLE);

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * The card listing account actions. Its header and rows are built from account's state when
     * init() is called in LoadAccountTask.onPostExecute, so a later change in sign-in state only
     * shows after the next load.
     */
    public class AccountCardList extends CardWithList {
        public List<ListObject> rows;

        public AccountCardList(Context context) {
            super(context);
        }

        @Override
        public int getChildLayoutId() {
            // Row layout follows the theme; both layouts must contain row_label, row_value and
            // icon for setupChildView.
            if (appContext.themeManager.isDarkTheme()) {
                return R.layout.forum_account_cardwithlist_item_dark;
            } else {
                return R.layout.forum_account_cardwithlist_item_light;
            }
        }

        @Override
        public CardHeader initCardHeader() {
            AccountHeaderCard header = new AccountHeaderCard(getContext());
            // The user's name and avatar are shown only when signed in with a non-empty user name.
            // Otherwise the header is titled with the generic account string and imageUrl stays
            // null, which makes the header show the default avatar.
            if (account.isSignedIn() && !TextUtils.isEmpty(account.userInfo.userName)) {
                header.setTitle(account.userInfo.userName);
                header.imageUrl = account.userInfo.avatarUrl;
            } else {
                header.setTitle(getString(R.string.account));

            }
            return header;
        }

        @Override
        public List<ListObject> initChildren() {
            // Rows are rebuilt from scratch on every init, in a fixed order that depends on
            // sign-in state. Signed out with sign-up enabled gives sign in and sign up. Signed in
            // with messages off and conversations on gives conversations, profile and sign out.
            rows = new ArrayList<>();

            if (!account.isSignedIn()) {
                AccountRowCard row = new AccountRowCard(this);
                row.label = getString(R.string.sign_in);
                row.action = "SIGNIN";
                row.iconRes = R.drawable.account_outline;
                rows.add(row);
            }

            // Sign-up is offered only to a signed-out user and only when the module enables it.
            if (!account.isSignedIn() && account.isSignUpEnabled()) {
                AccountRowCard row = new AccountRowCard(this);
                row.label = getString(R.string.sign_up);
                row.action = "SIGNUP";
                row.iconRes = R.drawable.account_outline;
                rows.add(row);
            }

            // Messages and conversations each need both a signed-in user and the module's feature
            // flag.
            if (account.isSignedIn() && account.isMessageEnabled()) {
                AccountRowCard row = new AccountRowCard(this);
                row.label = getString(R.string.messages);
                row.action = "MESSAGE";
                row.iconRes = R.drawable.message_text_outline;
                rows.add(row);
            }

            if (account.isSignedIn() && account.isConversationEnabled()) {
                AccountRowCard row = new AccountRowCard(this);
                row.label = getString(R.string.conversations);
                row.action = "CONVERSATION";
                row.iconRes = R.drawable.message_text_outline;
                rows.add(row);
            }

            if (account.isSignedIn()) {
                AccountRowCard row = new AccountRowCard(this);
                row.label = getString(R.string.profile);
                row.action = "PROFILE";
                row.iconRes = R.drawable.account_outline;
                rows.add(row);
            }

            if (account.isSignedIn()) {
                AccountRowCard row = new AccountRowCard(this);
                row.label = getString(R.string.sign_out);
                row.action = "SIGNOUT";
                row.iconRes = R.drawable.logout_variant;
                rows.add(row);
            }

            return rows;
        }

        @Override
        public View setupChildView(int row, ListObject listItem, View convertView, ViewGroup parent) {
            // Looks up the three views in each row layout. Nothing here sets a value, so value is
            // left unset and the value view gets no text.
            TextView labelView = (TextView) convertView.findViewById(R.id.row_label);
            TextView valueView = (TextView) convertView.findViewById(R.id.row_value);
            ImageView icon = (ImageView) convertView.findViewById(R.id.icon);

            AccountRowCard accountRow = (AccountRowCard) listItem;

            labelView.setText(accountRow.label);
            valueView.setText(accountRow.value);
            icon.setImageResource(accountRow.iconRes);
            // Tints the icon with the value view's text colour, so the icon follows the theme
            // colour set in the row layout.
            icon.setColorFilter(valueView.getCurrentTextColor());

            return convertView;
        }

        @Override
        public void initCard() {}

        /**
         * One tappable account row. The action string chooses what a tap does, and label and
         * iconRes are what setupChildView draws.
         */
        public class AccountRowCard extends DefaultListObject {
            public String label;
            public String value;
            public String action;
            public int iconRes;

            public AccountRowCard(Card parentCard) {
                super(parentCard);
                // The listener is attached as each row is created, so every row built by
                // initChildren is clickable without further setup.
                setupClickListener();
            }

            public final void setupClickListener() {
                setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(LinearListView listView, View convertView, int position, ListObject listItem) {
                        // The tapped row arrives as a ListObject and is cast back to this type to
                        // read its action; the checks below compare that string with equals, so it
                        // must not be null.
                        AccountRowCard row = (AccountRowCard) listItem;

                        if (row.action.equals("MESSAGE")) {
                            Intent intent =
                                    new Intent(appContext, ForumMessageActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (row.action.equals("CONVERSATION")) {
                            Intent intent =
                                    new Intent(appContext, ForumConversationActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (row.action.equals("SETTINGS")) {
                            Intent intent =
                                    new Intent(appContext, ForumSettingsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (row.action.equals("PEOPLE")) {
                            Intent intent =
                                    new Intent(appContext, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (row.action.equals("PROFILE")) {
                            // Sign-in state is checked again at tap time, because the row was
                            // built during an earlier load and account.userInfo may have been
                            // cleared since.
                            if (account.isSignedIn()) {
                                Intent intent =
                                        new Intent(appContext, ForumProfileActivity.class);
                                intent.putExtra("ARG_MODULE_ID", moduleId);
                                // The profile screen is told which user to show through the
                                // signed-in user's name and id.
                                intent.putExtra("ARG_USER_NAME", account.userInfo.userName);
                                intent.putExtra("ARG_USER_ID", account.userInfo.userId);
                                appContext.startActivity(intent);
                            }
                        } else if (row.action.equals("SIGNIN")) {
                            Intent intent =
                                    new Intent(appContext, ForumSignInActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            // Started through the host activity with request code 3, so the result
                            // is delivered to that activity's onActivityResult.
                            getActivity().startActivityForResult(intent, 3);
                        } else if (row.action.equals("SIGNUP")) {
                            Intent intent =
                                    new Intent(appContext, ForumSignUpActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            // Same as sign-in, but with request code 7.
                            getActivity().startActivityForResult(intent, 7);
                        } else if (row.action.equals("SIGNOUT")) {
                            // Sign-out asks for confirmation first; choosing no just dismisses the
                            // dialog and changes nothing.
                            new MaterialAlertDialogBuilder(getActivity()).setIcon(android.R.drawable.ic_dialog_alert)
                                    .setMessage(getString(R.string.sign_out_prompt))
                                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Forget the signed-in user and the stored credentials
                                            account.userInfo = null;
                                            // Clearing the stored user name and password keeps
                                            // LoadAccountTask from signing in again with them on
                                            // the next load.
                                            appContext.preferences.setForumUserName(account, null);
                                            appContext.preferences.setForumPassword(account, null);
                                            // The token refresh and cache reset in SignOutTask run
                                            // in the background, and the module reload below is
                                            // requested straight after, without waiting for that
                                            // task.
                                            new SignOutTask().execute();
                                            ((MainActivity) getActivity()).reloadModule(true, false, moduleId);
                                        }

                                    }).setNegativeButton(getString(R.string.no), null).show();
                        }
                    }
                });
            }
        }

        /**
         * Header for the account card, showing the user's avatar or a themed default avatar beside
         * the title.
         */
        public class AccountHeaderCard extends CardHeader {
            /**
             * Set by initCardHeader only for a signed-in user with a user name; null selects the
             * default avatar.
             */
            public String imageUrl;

            public AccountHeaderCard(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public void setupInnerViewElements(ViewGroup viewGroup, View view) {
                // Both the icon and the title are optional in the header layout; each is filled
                // only if present.
                if (view != null) {
                    SimpleDraweeView img = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
                    if (img != null) {
                        try {
                            // An empty or null URL falls back to the bundled default avatar,
                            // picked for the dark or light theme. Otherwise the URL is parsed and
                            // loaded by Fresco.
                            if (TextUtils.isEmpty(imageUrl)) {
                                if (appContext.themeManager.isDarkTheme()) {
                                    // Passing the view's current controller to setOldController
                                    // lets Fresco reuse it instead of building a new one each time
                                    // the header is bound.
                                    img.setController(
                                            Fresco.newDraweeControllerBuilder()
                                                    .setImageRequest(
                                                            ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_dark)
                                                                    .build()

                                                    )

                                                    .setAutoPlayAnimations(false)
                                                    .setOldController(img.getController())

                                                    .build()
                                    );
                                } else {
                                    img.setController(
                                            Fresco.newDraweeControllerBuilder()
                                                    .setImageRequest(
                                                            ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_light)

                                                                    .build()

                                                    )

                                                    .setAutoPlayAnimations(false)
                                                    .setOldController(img.getController())

                                                    .build()
                                    );
                                }
                            } else {
                                img.setController(
                                        Fresco.newDraweeControllerBuilder()
                                                .setImageRequest(
                                                        ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl))
                                                                .build()

                                                )

                                                .setAutoPlayAnimations(false)
                                                .setOldController(img.getController())

                                                .build()
                                );
                            }
                        } catch (Exception e) {
                            // Any failure building the image request is logged, and the title is
                            // still set below.
                            ErrorLogger.log(e);
                        }
                    }

                    TextView title = (TextView) view.findViewById(R.id.card_header_title);
                    if (title != null) {
                        // mTitle is the value given to setTitle in initCardHeader.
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
     * The card listing forum-wide screens, built alongside the account card on each load.
     */
    public class ForumCardList extends CardWithList {
        public List<ListObject> rows;

        public ForumCardList(Context context) {
            super(context);
        }

        @Override
        public int getChildLayoutId() {
            if (appContext.themeManager.isDarkTheme()) {
                return R.layout.forum_account_cardwithlist_item_dark;
            } else {
                return R.layout.forum_account_cardwithlist_item_light;
            }
        }

        @Override
        public CardHeader initCardHeader() {
            ForumHeaderCard header = new ForumHeaderCard(getContext());
            // The forum header always uses the generic forum title and never gets an image URL
            // here.
            header.setTitle(getString(R.string.forum));
            return header;
        }

        @Override
        public List<ListObject> initChildren() {
            // People comes before statistics, each only when the module enables it; with both
            // disabled the list is empty and only the header remains.
            rows = new ArrayList<>();

            if (account.isPeopleEnabled()) {
                ForumRowCard row = new ForumRowCard(this);
                row.label = getString(R.string.people);
                row.action = "PEOPLE";
                row.iconRes = R.drawable.account_outline;
                rows.add(row);
            }

            if (account.isStatisticsEnabled()) {
                ForumRowCard row = new ForumRowCard(this);
                row.label = getString(R.string.statistics);
                row.action = "STATISTICS";
                row.iconRes = R.drawable.label_variant_outline;
                rows.add(row);
            }

            return rows;
        }

        @Override
        public View setupChildView(int row, ListObject listItem, View convertView, ViewGroup parent) {
            TextView labelView = (TextView) convertView.findViewById(R.id.row_label);
            TextView valueView = (TextView) convertView.findViewById(R.id.row_value);
            ImageView icon = (ImageView) convertView.findViewById(R.id.icon);

            ForumRowCard forumRow = (ForumRowCard) listItem;

            labelView.setText(forumRow.label);
            valueView.setText(forumRow.value);
            icon.setImageResource(forumRow.iconRes);

            // As in the account card, the icon takes the value text colour so it matches the
            // theme.
            icon.setColorFilter(valueView.getCurrentTextColor());

            return convertView;
        }

        @Override
        public void initCard() {}

        /**
         * One tappable forum row. Its listener handles only the STATISTICS and PEOPLE actions, the
         * two that initChildren creates.
         */
        public class ForumRowCard extends DefaultListObject {
            public String label;
            public String value;
            public String action;
            public int iconRes;

            public ForumRowCard(Card parentCard) {
                super(parentCard);
                setupClickListener();
            }

            public final void setupClickListener() {
                setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(LinearListView listView, View convertView, int position, ListObject listItem) {
                        // Both screens take only the module id, so they work whether or not a user
                        // is signed in.
                        ForumRowCard row = (ForumRowCard) listItem;

                        if (row.action.equals("STATISTICS")) {
                            Intent intent =
                                    new Intent(appContext, ForumStatisticsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (row.action.equals("PEOPLE")) {
                            Intent intent =
                                    new Intent(appContext, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        }
                    }
                });
            }
        }

        /**
         * Header for the forum card. Its icon is shown only when an image URL is set.
         */
        public class ForumHeaderCard extends CardHeader {
            public String imageUrl;

            public ForumHeaderCard(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public void setupInnerViewElements(ViewGroup viewGroup, View view) {
                if (view != null) {
                    SimpleDraweeView img = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
                    if (img != null) {
                        // With no URL the icon view is hidden entirely, instead of showing a
                        // placeholder as the account header does.
                        if (TextUtils.isEmpty(imageUrl)) {
                            img.setVisibility(View.GONE);
                        } else {
                            try {
                                img.setController(
                                        Fresco.newDraweeControllerBuilder()
                                                .setImageRequest(
                                                        ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl))
                                                                .build()

                                                )

                                                .setAutoPlayAnimations(false)
                                                .setOldController(img.getController())

                                                .build()
                                );

                            } catch (Exception e) {
                                ErrorLogger.log(e);
                            }
                        }
                    }

                    TextView title = (TextView) view.findViewById(R.id.card_header_title);
                    if (title != null) {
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
     * Loads the module's token and, when needed, the user's session and info off the main thread,
     * then rebuilds both cards on completion.
     */
    public class LoadAccountTask extends BackgroundTask<Void, Void, Boolean> {

        @Override
        public void onPreExecute() {
            // Runs before the background work, so the progress bar shows for the whole load.
            showProgress();
        }

        @Override
        public Boolean doInBackground(Void... params) {
            try {
                // Each step is skipped when its data is already in the module, so a refresh on a
                // fully loaded module does no network work here.
                if (account.token == null)
                    appContext.forumManager.loadToken(moduleId);
                if (account.userInfo == null) {
                    // Without a session, sign in again with the stored credentials
                    if (!appContext.forumManager.hasSession()) {
                        String username = appContext.preferences.getForumUserName(account);
                        String password = appContext.preferences.getForumPassword(account);
                        appContext.forumManager.signIn(username, password);
                    }
                    // Runs whether or not sign-in was needed or succeeded, and fills in
                    // account.userInfo, which the card headers and rows read afterwards.
                    appContext.forumManager.loadUserInfo(moduleId);
                }
                return true;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                return false;
            }
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

        @Override
        public void onPostExecute(Boolean result) {
            // The task can finish after the fragment has been removed. Touching its views or
            // calling getString then would fail, so the result is dropped.
            if (!isAdded()) {
                return;
            }

            // The cards are rebuilt whatever the background step returned. After a failed load
            // they show the signed-out rows if userInfo is still null.
            CardWithList accountCardList = new AccountCardList(appContext);
            accountCardList.init();
            // The first load attaches the card. Later loads pass the new card to replaceCard() on the
            // existing view instead.
            if (accountCard.getCard() == null) {
                accountCard.setCard(accountCardList);
            } else {
                accountCard.replaceCard(accountCardList);
            }
            accountCard.setVisibility(View.VISIBLE);

            CardWithList forumCardList = new ForumCardList(appContext);
            forumCardList.init();
            if (forumCard.getCard() == null) {
                forumCard.setCard(forumCardList);
            } else {
                forumCard.replaceCard(forumCardList);
            }
            forumCard.setVisibility(View.VISIBLE);

            // Fades the progress bar out only after both cards are visible.
            fadeOutProgress();
        }

    }

    /**
     * Does the network side of sign-out after the dialog has already cleared the user and the
     * stored credentials.
     */
    public class SignOutTask extends BackgroundTask<Void, Void, Void> {
        /**
         * Holds what refreshToken returned, for the module id that was signed out of.
         */
        public boolean refreshed;

        @Override
        public void onPreExecute() {
        }

        @Override
        public Void doInBackground(Void... params) {
            refreshed = appContext.forumManager.refreshToken(moduleId);
            // Clears the forum manager's cached data so no content from the signed-out session is
            // reused.
            appContext.forumManager.resetCache();
            return null;
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

        @Override
        public void onPostExecute(Void result) {
            try {
                // Only checks that the fragment is still attached; nothing needs updating here,
                // because the sign-out dialog already asked the activity to reload the module.
                if (!isAdded()) {
                    return;
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

    }

    /**
     * Hides the progress bar when its fade-out animation ends; the bar passed in must be non-null.
     */
    public class ProgressAnimationListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public ProgressAnimationListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // GONE also removes the bar from layout, so it takes up no space after the fade.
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
