/*
 * Feeds a RecyclerView with tour rows and an optional trailing loading row, and asks for more data
 * when scrolling nears the end. Callers replace or append data through the setters, which sort by
 * title and refresh the list. A scroll listener raises the shared mLoading flag when it fires
 * loadMoreData, and the caller must later call setLoaded(true) before another load can be
 * requested. Row buttons forward their tour to the OnItemClickListner, and the delete and update
 * methods edit the list in place by tour_id.
 */
package com.galvatro.myguidecreator.feature.guides.adapter;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.galvatro.myguidecreator.R;
import com.galvatro.myguidecreator.feature.constant.GuideMeConstant;
import com.galvatro.myguidecreator.feature.details.adapter.OnLoadMoreListener;
import com.galvatro.myguidecreator.restapi.model.TourListItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GuideAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private OnItemClickListner mOnItemClickListner;
    private Context mContext;
    private List<TourListItem> mTourListItem;
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_PROGRESS = 2;
    private OnLoadMoreListener mOnLoadMoreListener;
    private int mTotalItemCount;
    private int mLastVisibleItem;
    /**
     * Number of rows from the end at which the next page is requested.
     */
    private int mVisibleThreshold = 2;
    /**
     * True from the moment a load is triggered until the caller calls setLoaded(true); blocks
     * repeat triggers in the meantime.
     */
    private boolean mLoading;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLinearLayoutManager;

    /**
     * The RecyclerView must already have a LinearLayoutManager, since the scroll listener reads
     * positions through that field.
     */
    public GuideAdapter(Context context, final RecyclerView recyclerView) {
        mContext = context;
        mTourListItem = new ArrayList<>();

        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            mLinearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        }

        mRecyclerView = recyclerView;
        setScrollListener();
        notifyDataSetChanged();
    }

    private void setScrollListener() {
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                mTotalItemCount = mLinearLayoutManager.getItemCount();
                mLastVisibleItem = mLinearLayoutManager.findLastVisibleItemPosition();
                // Example: with 10 rows, when the last visible row is 7, 10 <= 9 is false; when it
                // is 8, 10 <= 10 is true and one load fires. The flag is raised even with no
                // listener set.
                if (!mLoading && mTotalItemCount <= (mLastVisibleItem + mVisibleThreshold)) {
                    if (mOnLoadMoreListener != null) {
                        mOnLoadMoreListener.loadMoreData();
                    }
                    mLoading = true;
                }
            }
        });
    }

    public void setOnItemClickListner(OnItemClickListner onItemClickListner) {
        this.mOnItemClickListner = onItemClickListner;
    }

    /**
     * Passing true clears the loading flag so the next scroll near the end can trigger again;
     * passing false blocks further triggers.
     */
    public void setLoaded(boolean loaded) {
        this.mLoading = !loaded;
    }

    public interface OnItemClickListner {
        void onItemClicked(int tourId, String title);

        void tourUnlock(TourListItem tourListItem);

        void tourDelete(String tourId, String isPublished);

        void tourPublish(TourListItem tourListItem);

        void tourEdit(TourListItem tourListItem);
    }

    public void setTourListItem(List<TourListItem> tourListItem) {
        if (tourListItem != null) {
            this.mTourListItem = tourListItem;
            sortList();
            notifyDataSetChanged();
        }
    }

    /**
     * Appends a page and then re-sorts everything, so new rows are mixed in by title rather than
     * kept at the end.
     */
    public void setPullTourListItem(List<TourListItem> tourListItem) {
        if (tourListItem != null) {
            this.mTourListItem.addAll(tourListItem);
            sortList();
            notifyDataSetChanged();
        }
    }

    private void sortList() {
        if (mTourListItem != null && mTourListItem.size() > 1) {
            // Sorts in place by tour_title, rows without a title (such as the loading row) last.
            // Because setTourListItem stores the caller's list, the caller's own list is reordered
            // too.
            Collections.sort(mTourListItem, (o1, o2) -> o1.tour_title == null ? (o2.tour_title == null ? 0 : 1)
                    : o2.tour_title == null ? -1 : o1.tour_title.compareTo(o2.tour_title));
        }
    }

    /**
     * Only drops the last row, and only when its type matches PROGRESS. Example: with 5 rows,
     * index 4 is removed, the size becomes 4, and position 4 is reported as removed.
     */
    public void removeProgressItem() {
        if (mTourListItem != null && mTourListItem.size() > 0) {
            TourListItem progressView = mTourListItem.get(mTourListItem.size() - 1);
            if (progressView != null && GuideMeConstant.PROGRESS.equalsIgnoreCase(progressView.type)) {
                mTourListItem.remove(mTourListItem.size() - 1);
                notifyItemRemoved(mTourListItem.size());
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // A null or non-matching type falls through to TYPE_ITEM; the match ignores case.
        String tourListItemType = mTourListItem.get(position).type;
        return GuideMeConstant.PROGRESS.equalsIgnoreCase(tourListItemType) ? TYPE_PROGRESS : TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Only these two values come from getItemViewType; any other value would return a null
        // holder.
        switch (viewType) {
            case TYPE_ITEM:
                View itemView = inflater.inflate(R.layout.tour_list_data_item, parent, false);
                viewHolder = new TourListItemViewHolder(itemView);
                break;
            case TYPE_PROGRESS:
                View progressView = inflater.inflate(R.layout.progress_bar_load_more_item, parent, false);
                viewHolder = new GuideAdapter.ProgressViewHolder(progressView);
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Uses the holder's own view type, so each cast matches the layout inflated in
        // onCreateViewHolder.
        switch (holder.getItemViewType()) {
            case TYPE_ITEM:
                TourListItemViewHolder tourViewHolder = (TourListItemViewHolder) holder;
                configureTourListItemViewHolder(tourViewHolder, position);
                break;
            case TYPE_PROGRESS:
                GuideAdapter.ProgressViewHolder progressViewHolder = (GuideAdapter.ProgressViewHolder) holder;
                configureProgressViewHolder(progressViewHolder);
                break;
        }
    }

    /**
     * Listeners are set again on every bind because holders are recycled, and each closure has to
     * capture the item now at this position.
     */
    private void configureTourListItemViewHolder(final TourListItemViewHolder tourListItemViewHolder, int position) {
        final TourListItem tourListItem = mTourListItem.get(position);
        if (tourListItem.tour_title != null) {
            tourListItemViewHolder.mTourTitle.setText(tourListItem.tour_title.trim());
        } else {
            tourListItemViewHolder.mTourTitle.setText("");
        }

        tourListItemViewHolder.mTourTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnItemClickListner.onItemClicked(tourListItem.tour_id, tourListItem.tour_title);
            }
        });

        //Open Bottom Sheet
        tourListItemViewHolder.mShowBottomSheet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tourListItemViewHolder.mExpandSheetLayout.setVisibility(tourListItemViewHolder.mExpandSheetLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });

        enabledDisabled(tourListItemViewHolder, tourListItem);
    }

    private void enabledDisabled(TourListItemViewHolder tourListItemViewHolder, TourListItem tourListItem) {
        // Both flags count as set only when the string is "1".
        boolean isLocked = tourListItem.is_locked.equalsIgnoreCase("1");
        boolean isPublish = tourListItem.is_published.equalsIgnoreCase("1");

        tourListItemViewHolder.mUnPublishImage.setImageResource(isPublish ? R.drawable.ic_green_play_button : R.drawable.ic_gray_play_button);

        tourListItemViewHolder.mTourUnlock.setVisibility(isLocked ? View.VISIBLE : View.GONE);

        // step_count is a string parsed as an integer here.
        boolean hasNoSteps = Integer.valueOf(tourListItem.step_count) < 1;

        // The publish action is hidden only for a locked tour with no steps. Example: is_locked
        // "1" and step_count "0" hide it, while step_count "3" or is_locked "0" show it.
        tourListItemViewHolder.mTourPublish.setVisibility(isLocked ? hasNoSteps ? View.GONE : View.VISIBLE : View.VISIBLE);
        tourListItemViewHolder.mTourPublish.setText(isPublish ? "UnPublish" : "Publish");

        // Only an unpublished tour can be deleted from this row.
        tourListItemViewHolder.mTourDelete.setVisibility(isPublish ? View.GONE : View.VISIBLE);

        tourListItemViewHolder.mTourPublish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnItemClickListner.tourPublish(tourListItem);
            }
        });

        tourListItemViewHolder.mTourUnlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListner != null && tourListItem != null) {
                    mOnItemClickListner.tourUnlock(tourListItem);
                }
            }
        });

        tourListItemViewHolder.mTourDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnItemClickListner.tourDelete(String.valueOf(tourListItem.tour_id), tourListItem.is_published);
            }
        });

        tourListItemViewHolder.mTourEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnItemClickListner.tourEdit(tourListItem);
            }
        });
    }

    private void configureProgressViewHolder(ProgressViewHolder progressViewHolder) {
        progressViewHolder.mProgress.setIndeterminate(true);
    }

    @Override
    public int getItemCount() {
        return mTourListItem != null ? mTourListItem.size() : 0;
    }

    class TourListItemViewHolder extends RecyclerView.ViewHolder {

        AppCompatTextView mTourTitle;
        AppCompatTextView mTourUnlock;
        AppCompatTextView mTourDelete;
        AppCompatTextView mTourPublish;
        AppCompatTextView mShowBottomSheet;
        AppCompatTextView mTourEdit;
        LinearLayout mExpandSheetLayout;
        AppCompatImageView mUnPublishImage;

        TourListItemViewHolder(View v) {
            super(v);
            mUnPublishImage = v.findViewById(R.id.image_un_publish_tour);
            mTourTitle = v.findViewById(R.id.tour_title);
            mTourUnlock = v.findViewById(R.id.tour_unlock_text);
            mTourDelete = v.findViewById(R.id.tour_delete_text);
            mTourPublish = v.findViewById(R.id.tour_publish_text);
            mShowBottomSheet = v.findViewById(R.id.tour_open_bottom_sheet_text);
            mExpandSheetLayout = v.findViewById(R.id.expand_sheet_layout);
            mTourEdit = v.findViewById(R.id.tour_edit_text);
        }
    }

    class ProgressViewHolder extends RecyclerView.ViewHolder {
        ProgressBar mProgress;

        ProgressViewHolder(View v) {
            super(v);
            mProgress = v.findViewById(R.id.progress_bar);
        }
    }

    public void setLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        this.mOnLoadMoreListener = loadMoreListener;
    }

    public void addProgressItem() {
        // A row marked with the PROGRESS type and no title, so getItemViewType shows it as a
        // spinner.
        TourListItem progressItem = new TourListItem();
        progressItem.type = GuideMeConstant.PROGRESS;
        mTourListItem.add(progressItem);
        // The change is reported on a later pass of the UI thread, since RecyclerView does not
        // allow adapter change notices while a scroll callback is running. The index is worked out
        // when the Runnable runs, from the list size at that time.
        mRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                notifyItemInserted(mTourListItem.size() - 1);
            }
        });
    }

    /**
     * Replaces the list without sorting it and without a null check; getItemCount reports 0 for a
     * null list.
     */
    public void setTourCollection(List<TourListItem> tourListItem) {
        this.mTourListItem = tourListItem;
        notifyDataSetChanged();
    }

    /**
     * Removes only the first row whose tour_id equals tourId parsed as an int, and shows msg only
     * when a row matched. Returning right after the removal stops the loop before the iterator can
     * see the changed list. A tourId that is not a number makes parseInt throw.
     */
    public void deleteTourWithMsg(String tourId, String msg) {

        if (tourId != null) {
            int position = -1;
            for(TourListItem tourListItem : mTourListItem) {
                position++;
                if (tourListItem.tour_id == Integer.parseInt(tourId)) {
                    mTourListItem.remove(position);
                    notifyDataSetChanged();
                    Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
                    break;
                }
            }
        }
    }
    /**
     * Swaps in the new object at the index of the first row with the same tour_id. The list is not
     * sorted again, so a changed title keeps its old position.
     */
    public void updateTourList(final TourListItem tourListItem) {
        if (tourListItem != null) {
            int position = -1;
            for (TourListItem tour : mTourListItem) {
                position++;
                if (tour.tour_id == (tourListItem.tour_id)) {
                    mTourListItem.set(position, tourListItem);
                    notifyDataSetChanged();
                    break;
                }
            }
        }
    }
}
