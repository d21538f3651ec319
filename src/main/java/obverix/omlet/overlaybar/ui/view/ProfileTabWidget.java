/*
 * Three-tab header that shows a title, an optional count and an underline for each tab, and
 * highlights the selected one. A TabHandler supplies the titles and counts and is told the index
 * of each selection. applyTab is the common path for clicks and setTab: it resets all three tabs
 * to gray, refreshes the counts, colors the chosen tab blue and then notifies the handler.
 * currentTab starts at FIRST in initViews, so setTabHandler can apply it straight away.
 */
package obverix.omlet.overlaybar.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import android.support.v4.content.ContextCompat;

import omlet.game.sdk.R;

public class ProfileTabWidget extends LinearLayout {

    /**
     * May be null until setTabHandler is called; updateCounts and applyTab skip it then, but
     * refreshTitles requires it.
     */
    private TabHandler tabHandler;
    private TabType currentTab;

    private View fansTabView;
    private View followTabView;
    private View uploadTabView;

    private TextView uploadText;
    private TextView fansText;
    private TextView followText;
    private TextView uploadCount;
    private TextView fansCount;
    private TextView followCount;
    private View uploadLine;
    private View fansLine;
    private View followLine;
    /**
     * Tabs are addressed by the indices 0, 1 and 2, which match FIRST, SECOND and THIRD.
     */
    public interface TabHandler {
        void onTabSelected(int index);
        List<String> getTabTitles();
        /**
         * A null result hides that tab's count view instead of showing a number.
         */
        Integer getBadgeCount(int title);
    }

    public enum TabType{

        FIRST(0),
        SECOND(1),
        THIRD(2);

        /**
         * The position passed to onTabSelected, equal to the constant's declaration order.
         */
        int index;

        TabType(int i) {
            index = i;
        }
    }
    /**
     * Queries indices 0, 1 and 2 in turn; for example, counts 5, null and 12 show "5", hide the
     * middle count and show "12". With no handler, nothing changes.
     */
    public void updateCounts(){
        if (tabHandler!=null){
            Integer upload = tabHandler.getBadgeCount(0);
            Integer fan = tabHandler.getBadgeCount(1);
            Integer follow = tabHandler.getBadgeCount(2);
            if(upload != null){
                uploadCount.setVisibility(VISIBLE);
                uploadCount.setText(Integer.toString(upload));
            }
            else
                uploadCount.setVisibility(GONE);
            if(fan != null){
                fansCount.setVisibility(VISIBLE);
                fansCount.setText(Integer.toString(fan));
            }
            else
                fansCount.setVisibility(GONE);
            if(follow != null){
                followCount.setVisibility(VISIBLE);
                followCount.setText(Integer.toString(follow));
            }
            else
                followCount.setVisibility(GONE);
        }
    }
    /**
     * All tabs are reset first so the previously selected one loses its blue color and underline.
     * Underlines use INVISIBLE rather than GONE, so the layout keeps the same size.
     */
    private void applyTab(TabType tab){
        currentTab = tab;
        int gray = ContextCompat.getColor(getContext(), R.color.gray_text_70706f);
        int blue = ContextCompat.getColor(getContext(), R.color.omlet_blue);
        uploadText.setTextColor(gray);
        fansText.setTextColor(gray);
        followText.setTextColor(gray);

        uploadCount.setTextColor(gray);
        fansCount.setTextColor(gray);
        followCount.setTextColor(gray);

        uploadLine.setVisibility(INVISIBLE);
        fansLine.setVisibility(INVISIBLE);
        followLine.setVisibility(INVISIBLE);

        updateCounts();
        switch (tab){
            case FIRST:
                uploadText.setTextColor(blue);
                uploadCount.setTextColor(blue);
                uploadLine.setVisibility(VISIBLE);
                break;
            case SECOND:
                fansText.setTextColor(blue);
                fansCount.setTextColor(blue);
                fansLine.setVisibility(VISIBLE);
                break;
            case THIRD:
                followText.setTextColor(blue);
                followCount.setTextColor(blue);
                followLine.setVisibility(VISIBLE);
                break;
        }

        // The handler is notified even when the tab was already selected, and again on every
        // setTabHandler call.
        if (tabHandler!=null){
            tabHandler.onTabSelected(tab.index);
        }
    }

    public void setTabHandler(TabHandler handler){
        tabHandler = handler;
        // Titles are loaded before the current tab is re-applied, so a new handler at once gets
        // onTabSelected for the tab already showing.
        refreshTitles();
        applyTab(currentTab);
    }
    public void refreshTitles(){
        // Needs a non-null handler and a list of at least three titles; entries 0 to 2 go to the
        // upload, fans and follow text.
        List<String> titles = tabHandler.getTabTitles();

        uploadText.setText(titles.get(0));
        fansText.setText(titles.get(1));
        followText.setText(titles.get(2));
    }
    public TabType getCurrentTab(){
        return currentTab;
    }
    public void setTab(TabType tab){
        applyTab(tab);
    }

    public ProfileTabWidget(Context context) {
        super(context);
        initViews();
    }

    public ProfileTabWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ProfileTabWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    private void initViews(){
        setOrientation(VERTICAL);
        currentTab = TabType.FIRST;
        // Inflating into this view attaches the layout as children, so the findViewById calls
        // below look inside it.
        inflate(getContext(), R.layout.omp_profile_tab, this);
        uploadText = (TextView) findViewById(R.id.upload_text);
        fansText = (TextView) findViewById(R.id.fans_text);
        followText = (TextView) findViewById(R.id.follow_text);
        uploadCount = (TextView) findViewById(R.id.upload_count);
        fansCount = (TextView) findViewById(R.id.fans_count);
        followCount = (TextView) findViewById(R.id.follow_count);
        uploadLine = findViewById(R.id.upload_line);
        fansLine = findViewById(R.id.fans_line);
        followLine = findViewById(R.id.follow_line);
        uploadTabView = findViewById(R.id.user_profile_upload);
        // The click on each tab goes through applyTab with that tab's fixed TabType.
        uploadTabView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                applyTab(TabType.FIRST);
            }
        });
        fansTabView = findViewById(R.id.user_profile_fans);
        fansTabView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                applyTab(TabType.SECOND);
            }
        });
        followTabView = findViewById(R.id.user_profile_follow);
        followTabView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                applyTab(TabType.THIRD);
            }
        });
    }
}
