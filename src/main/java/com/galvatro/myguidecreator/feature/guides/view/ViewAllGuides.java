/*
 * Shows the tours of the session user's organization in a paged, pull-to-refresh list with a local
 * title search, row actions and a launcher for each tour. onCreateView builds the list and asks
 * the cloud API for the first page. Each page that arrives is appended to mTourListItem, mOffset
 * moves to the row count, and searchItem pushes the rows matching the search box to the adapter.
 * Scrolling asks for the next page, while the cross button and the swipe gesture reset mOffset to
 * zero and rebuild the adapter before fetching again. Choosing the inline mode loads the tour's
 * steps, asks for screen-capture consent and hands the tour and the consent result to an overlay
 * service.
 */
package com.galvatro.myguidecreator.feature.guides.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.galvatro.myguidecreator.OverlayViewService;
import com.galvatro.myguidecreator.R;
import com.galvatro.myguidecreator.feature.details.activity.MGGuideDetailActivity;
import com.galvatro.myguidecreator.feature.details.adapter.OnLoadMoreListener;
import com.galvatro.myguidecreator.feature.details.adapter.WrapContentLinearLayoutManager;
import com.galvatro.myguidecreator.feature.guides.adapter.GuideAdapter;
import com.galvatro.myguidecreator.restapi.api.GuidemeCloudImpl;
import com.galvatro.myguidecreator.restapi.model.Tour;
import com.galvatro.myguidecreator.restapi.model.TourApiResponse;
import com.galvatro.myguidecreator.restapi.model.TourDeleteBody;
import com.galvatro.myguidecreator.restapi.model.TourEditBody;
import com.galvatro.myguidecreator.restapi.model.TourListApiObject;
import com.galvatro.myguidecreator.restapi.model.TourListItem;
import com.galvatro.myguidecreator.restapi.model.TourPublishBody;
import com.galvatro.myguidecreator.restapi.model.TourUnlockBody;
import com.galvatro.myguidecreator.util.AppSessionManager;
import com.galvatro.myguidecreator.util.MyGuideApplication;
import com.galvatro.myguidecreator.util.SystemUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import rx.Single;
import rx.SingleSubscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Every request here observes on the main thread, so the fields below are read and written from
 * that one thread, by lifecycle methods and by request callbacks alike.
 */
public class ViewAllGuides extends Fragment {

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    private AppCompatImageView mCrossButton;
    private GuideAdapter mGuideAdapter;
    private AppCompatEditText mEtSearch;
    private Context mContext;
    private GuidemeCloudImpl mCloud;
    /**
     * Page size sent with each list request. A page with at least this many rows is reported to
     * the adapter through setLoaded as true, and a shorter one as false.
     */
    private int mLimit = 50;
    /**
     * Index of the first row of the next page. The refresh paths reset it to zero, and each loaded
     * page sets it to the number of rows held.
     */
    private int mOffset = 0;
    /**
     * Filled from the session user in setUpUI and sent with every list request; later changes to
     * the session are not picked up.
     */
    private String mOrganizationId = "";
    /**
     * Current text of the search box, sent to the API with each page and used by searchItem to
     * filter loaded rows.
     */
    private String searchText = "";
    private AppSessionManager appSessionManager;
    /**
     * getTourDetailInfoFromAPI replaces this dialog with a new one, and each callback dismisses
     * whichever dialog the field holds when it runs.
     */
    ProgressDialog progressDialog;


    private int successCount = 0;

    /**
     * Set by the detail request only when the tour has at least one step, and read in
     * onActivityResult, so it must be set before the consent screen is opened.
     */
    Tour tourResponse;

    private int requestCount = 0;


    /**
     * All rows loaded so far, in page order; null until the first page arrives.
     */
    private List<TourListItem> mTourListItem;
    /**
     * Filtered rows, rebuilt on each non-empty search and handed to the adapter.
     */
    private List<TourListItem> mSubTourListItem;
    /**
     * Requests in flight; cleared with the view, so no answer reaches a screen the user has left.
     */
    private final CompositeSubscription mSubscriptions = new CompositeSubscription();
  
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // clear() unsubscribes every pending request but leaves the composite usable, so a view
        // created again can still add new requests; unsubscribe() would refuse them.
        mSubscriptions.clear();
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootview = inflater.inflate(R.layout.guide_list, container, false);
        mContext = getActivity();
        appSessionManager = new AppSessionManager(mContext);
        mCloud = MyGuideApplication.mCloud;
        setUpUI(rootview);
        // The request starts before the dialog exists, but its answer is posted to the main thread
        // and cannot run until this method returns, so the dialog is there to dismiss.
        getTourListFromAPI(searchText);
        progressDialog = new ProgressDialog(mContext);
        // Cancelable, so the user can close it with back while the list keeps loading.
        progressDialog.setCancelable(true);
        progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
        progressDialog.show();

        return rootview;
    }


    private void setUpUI(View rootview) {

        mOrganizationId = appSessionManager.getUser().organizationId;

        mSwipeRefreshLayout = rootview.findViewById(R.id.swipeToRefresh);
        mRecyclerView = rootview.findViewById(R.id.content_recyclerView);
        AppCompatImageView ivBack = rootview.findViewById(R.id.iv_back_button);
        mCrossButton = rootview.findViewById(R.id.iv_cross_button);
        mEtSearch = rootview.findViewById(R.id.edit_search);

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back finishes the whole host activity, not only this fragment.
                getActivity().finish();
            }
        });

        mCrossButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mEtSearch.getText().toString().isEmpty()) {

                }
                // Clearing the field also fires the text watcher below, which refilters the loaded
                // rows with empty text before refreshItems fetches from offset zero.
                searchText = "";
                mEtSearch.setText("");
                mEtSearch.requestFocus();
                refreshItems();
            }

        });
        mEtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke only filters rows already loaded; no request is sent, so tours on
                // pages not yet fetched are found only after scrolling loads them.
                searchText = mEtSearch.getText().toString();
                searchItem(searchText);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        setUpAdapter();
    }

    private void setUpAdapter() {
        // The loading row is added first, then the next page is asked for at the current mOffset
        // with the current search text.
        OnLoadMoreListener onLoadMoreListener = new OnLoadMoreListener() {
            @Override
            public void loadMoreData() {
                if (mGuideAdapter != null)
                    mGuideAdapter.addProgressItem();
                getTourListFromAPI(searchText);
            }
        };
        final WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(mContext
                , LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(layoutManager);
        // A replaced adapter's scroll listener goes with it, so it asks for no further page.
        mRecyclerView.clearOnScrollListeners();
        // A fresh adapter starts with an empty collection; rows reach it through setTourListItem
        // from searchItem.
        mGuideAdapter = new GuideAdapter(mContext, mRecyclerView);
        mGuideAdapter.setLoadMoreListener(onLoadMoreListener);
        mGuideAdapter.setTourCollection(new ArrayList<TourListItem>());
        mGuideAdapter.setOnItemClickListner(displayTourListAdapterOnItemClickListner);
        mRecyclerView.setAdapter(mGuideAdapter);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // With no network the spinner is just stopped and the rows on screen stay.
                if (!SystemUtil.isNetworkAvailable(mContext)) {
                    onItemLoadCompleted();
                } else {
                    pullToRefreshItems();
                }
            }
        });
    }

    /**
     * With non-empty text, the matching rows of mTourListItem go to the adapter. With empty text
     * the full list goes, which is null before the first page. When text is non-empty but nothing
     * is loaded yet, the adapter is left as it is.
     */
    private void searchItem(String text) {

        try {
            if (mGuideAdapter != null) {

                if (text != null && text.length() > 0) {
                    mSubTourListItem = new ArrayList<>();
                    if (mTourListItem != null && mTourListItem.size() > 0) {
                        for (TourListItem tourListItem : mTourListItem) {
                            // This is a case-insensitive substring match on the title, so "gui"
                            // matches "My Guide". A tour without a title never matches.
                            if (tourListItem.tour_title != null && tourListItem.tour_title.toLowerCase().contains(text.toLowerCase())) {
                                mSubTourListItem.add(tourListItem);
                            }
                        }

                        mGuideAdapter.setTourListItem(mSubTourListItem);
                    }

                } else {
                    mGuideAdapter.setTourListItem(mTourListItem);
                }
            }
        } catch (Exception e) {
            // Any failure while filtering is only logged, and the adapter keeps what it showed
            // before.
            Log.e("Error", "Error -----: " + e.getMessage());

        }

    }

    /**
     * Resetting mOffset makes the next answer start a new list instead of appending. The adapter
     * is rebuilt only if one exists, and the fetch uses the current search text.
     */
    private void refreshItems() {
        mOffset = 0;
        if (mGuideAdapter != null) {
            // The old adapter is detached before setUpAdapter attaches its replacement.
            mRecyclerView.setAdapter(null);
            setUpAdapter();
        }
        getTourListFromAPI(searchText);
    }

    private void pullToRefreshItems() {
        mOffset = 0;
        if (mGuideAdapter != null) {
            // Unlike refreshItems, the loaded rows are handed to the outgoing adapter before it is
            // replaced.
            mGuideAdapter.setPullTourListItem(mTourListItem);
            mRecyclerView.setAdapter(null);
            setUpAdapter();
        }
        getTourListFromAPI(searchText);
    }

    /**
     * Asks for mLimit rows starting at mOffset. When mCloud is null nothing is sent and the
     * progress dialog stays up. An answer with no data, no tour list or no adapter changes
     * nothing, not even the dialog or the spinner.
     */
    private void getTourListFromAPI(String searchText) {
        if (mCloud != null) {
            mSubscriptions.add(mCloud.getTourList(mLimit, mOffset, mOrganizationId, searchText)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread()).
                    subscribe(new SingleSubscriber<TourListApiObject>() {
                        @Override
                        public void onSuccess(TourListApiObject tourListApiObject) {
                            if (tourListApiObject != null && tourListApiObject.data != null
                                    && tourListApiObject.data.tours != null && mGuideAdapter != null) {
                                // The loading row added by the load-more listener is removed
                                // before the rows change.
                                mGuideAdapter.removeProgressItem();
                                // The first page starts the list and a next page is appended, so
                                // this holds every loaded row and searchItem filters all of them.
                                if (mOffset == 0 || mTourListItem == null) {
                                    mTourListItem = new ArrayList<>();
                                }
                                mTourListItem.addAll(tourListApiObject.data.tours);
                                // The current filter is applied again, so a new page shows up
                                // already filtered, or in full when the search box is empty.
                                searchItem(searchText);
                                // A page of 50 rows passes true and a page of 37 passes false.
                                mGuideAdapter.setLoaded(tourListApiObject.data.tours.size() >= mLimit);
                                // The next page starts after all rows loaded. For example, two
                                // pages of 50 give a next offset of 100.
                                mOffset = mTourListItem.size();
                                onItemLoadCompleted();
                                // Dismisses the dialog opened in onCreateView, or the later one if
                                // getTourDetailInfoFromAPI has replaced it.
                                progressDialog.dismiss();
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            Log.e("Error", "Error : " + e.getMessage());
                            // A failed page takes its loading row and the dialog away too.
                            if (mGuideAdapter != null) {
                                mGuideAdapter.removeProgressItem();
                            }
                            onItemLoadCompleted();
                            progressDialog.dismiss();
                        }
                    }));
        }
    }

    private void onItemLoadCompleted() {
        // The spinner is stopped only when it is showing, so paths that never started it can call
        // this.
        if (mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Each row action sends its request through callCloud and changes the row only in the success
     * callback, so a failed request leaves the row as it was.
     */
    private GuideAdapter.OnItemClickListner displayTourListAdapterOnItemClickListner =
            new GuideAdapter.OnItemClickListner() {
                @Override
                public void onItemClicked(int tourId, String tourTitle) {
                    // A tap opens the mode chooser in showDialogue.
                    showDialogue(tourId, tourTitle);
                }


                @Override
                public void tourDelete(String tourId, String isPublished) {
                    TourDeleteBody body = new TourDeleteBody();
                    body.tour_id = tourId;
                    // The adapter gets the id together with the first entry of the server's
                    // message array.
                    callCloud(mCloud.postTourDelete(body),
                            response -> mGuideAdapter.deleteTourWithMsg(tourId, response.message[0]));
                }

                @Override
                public void tourEdit(TourListItem tourListItem) {
                    // The dialog's only content is a text field prefilled with the current title.
                    // OK sends the typed title and keeps the stored description.
                    AppCompatEditText title = new AppCompatEditText(mContext);
                    title.setText(tourListItem.tour_title);
                    new AlertDialog.Builder(getActivity())
                            .setView(title)
                            .setNegativeButton(getString(R.string.cancel), null)
                            .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                                TourEditBody body = new TourEditBody();
                                body.tour_id = tourListItem.tour_id;
                                body.tour_title = title.getText().toString();
                                body.tour_description = tourListItem.tour_description;
                                callCloud(mCloud.getEditSearch(body), response -> {
                                    // The row takes the title from the server's answer, not the
                                    // typed text, so it shows what the server stored.
                                    tourListItem.tour_title = response.data.tour.tour_title;
                                    mGuideAdapter.updateTourList(tourListItem);
                                });
                            })
                            .show();
                }

                @Override
                public void tourPublish(TourListItem tourListItem) {
                    TourPublishBody body = new TourPublishBody();
                    body.tour_id = tourListItem.tour_id;
                    callCloud(mCloud.postTourPublish(body), response -> {
                        // Toggled locally after success: "1" becomes "0", and any other value,
                        // null included, becomes "1".
                        tourListItem.is_published = "1".equals(tourListItem.is_published) ? "0" : "1";
                        mGuideAdapter.updateTourList(tourListItem);
                    });
                }

                @Override
                public void tourUnlock(TourListItem tourListItem) {
                    TourUnlockBody body = new TourUnlockBody();
                    body.tour_id = tourListItem.tour_id;
                    callCloud(mCloud.postTourUnlock(body), response -> {
                        // After a successful unlock the row is marked unlocked as "0" without
                        // reloading it.
                        tourListItem.is_locked = "0";
                        mGuideAdapter.updateTourList(tourListItem);
                    });
                }
            };

    /**
     * Runs a row action's call and hands its answer to the main thread; a failure shows a toast.
     */
    private <T> void callCloud(Single<T> call, Action1<T> onAnswer) {
        mSubscriptions.add(call.subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onAnswer, e -> {
                    Log.e("Error", "Error : " + e.getMessage());
                    Toast.makeText(getActivity(), "Something went Wrong Please try again later!", Toast.LENGTH_LONG).show();
                }));
    }


    /**
     * Index 0 opens the detail activity with the tour id and title as extras. Index 1 goes through
     * getTourDetailInfoFromAPI, which ends in the overlay service. Cancel only closes the dialog.
     */
    public void showDialogue(final int tourId, final String tourTitle) {

        final CharSequence[] options = {getResources().getString(R.string.showMe),
                getResources().getString(R.string.inlineMode)};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.create();
        builder.setTitle(getResources().getString(R.string.select_mode));
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        Intent intent = new Intent(getActivity(), MGGuideDetailActivity.class);
                        // The extras are stored under the keys "tour_id" as an int and
                        // "tour_title" as a string.
                        intent.putExtra("tour_id", tourId);
                        intent.putExtra("tour_title", tourTitle);
                        startActivity(intent);
                        break;
                    case 1:
                        getTourDetailInfoFromAPI(tourId);
                        break;
                }
            }
        });

        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    // Request for screen capture permission and on success call the serviceIntent

    private void requestForScreenShot() {
        // Opens the system consent screen for screen capture; its answer comes back to
        // onActivityResult under the same request code 59706.
        MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) mContext.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), 59706);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes go to the superclass; a declined consent does nothing, and the
        // screen stays.
        if (requestCode == 59706) {
            if (resultCode == Activity.RESULT_OK) {

                // The consent's result code and data intent go to the service together with the
                // tour loaded earlier. The host activity then finishes, and the service keeps
                // running without it.
                Intent i =
                        new Intent(getActivity(), OverlayViewService.class)
                                .putExtra(OverlayViewService.EXTRA_RESULT_CODE, resultCode)
                                .putExtra(OverlayViewService.EXTRA_RESULT_INTENT, data)
                                .putExtra(OverlayViewService.EXTRA_TOUR_INTENT, tourResponse);
                getActivity().startService(i);
                getActivity().finish();
            }
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A new dialog replaces progressDialog. It cannot be cancelled and is shown only while the
     * activity is not finishing. A tour is accepted only if it has at least one step; any other
     * answer shows "No data found".
     */
    private void getTourDetailInfoFromAPI(int tourId) {

        progressDialog = new ProgressDialog(mContext);
        progressDialog.setCancelable(false);
        progressDialog.addContentView(new ProgressBar(mContext),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
        if (!getActivity().isFinishing()) {
            progressDialog.show();
        }

        if (mCloud != null) {
            mSubscriptions.add(mCloud.getTourDetailInfo(String.valueOf(tourId))
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread()).
                    subscribe(new SingleSubscriber<TourApiResponse>() {
                        @Override
                        public void onSuccess(TourApiResponse tourApiResponse) {
                            if (tourApiResponse != null && tourApiResponse.data != null && tourApiResponse.data.tour != null && tourApiResponse.data.tour.steps != null && tourApiResponse.data.tour.steps.size() > 0) {
                                // Stored before the consent screen opens, because onActivityResult
                                // reads it when that screen returns.
                                tourResponse = tourApiResponse.data.tour;
                                progressDialog.dismiss();
                                requestForScreenShot();
                            } else {
                                progressDialog.dismiss();
                                Toast.makeText(getActivity(), "No data found", Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            progressDialog.dismiss();
                            Log.e("Error", "Error : " + e.getMessage());
                            Toast.makeText(getActivity(), "Something went Wrong Please try again later!", Toast.LENGTH_LONG).show();

                        }
                    }));
        }
    }

    private void getRetrofitImage(final String path, String patchImage, final int size) {
        if (mCloud != null) {
            requestCount++;
            mCloud.getImage(patchImage)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread()).
                    subscribe(new SingleSubscriber<ResponseBody>() {
                        @Override
                        public void onSuccess(ResponseBody response) {
                            try {
                                Log.d("onResponse", "Response came from server");

                                File file = new File(
                                        mContext.getFilesDir()
                                                + File.separator
                                                + path);
                                boolean isWritten = writeResponseBodyToDisk(response, file);
                                if (isWritten) {
                                    requestCount--;
                                    if(requestCount<=0) {
                                        progressDialog.dismiss();
                                        requestForScreenShot();
                                    }
                                }
                                Log.d("onResponse", "Response came from server" + response.string());

                            } catch (Exception e) {
                                progressDialog.dismiss();
                                Log.d("onResponse", "There is an error");
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(Throwable t) {
                            progressDialog.dismiss();
                            Log.d("onFailure", t.toString());

                        }
                    });
        }
    }

    /**
     * Copies the body's stream to the file in 4096-byte chunks until read returns -1, then flushes
     * and returns true. An IOException during the copy returns false. The finally block closes
     * both streams, and an IOException while closing reaches the outer catch, which also returns
     * false, even after a complete copy.
     */
    private boolean writeResponseBodyToDisk(ResponseBody body, File file) {
        try {

            InputStream inputStream = null;
            OutputStream outputStream = null;

            try {
                byte[] fileReader = new byte[4096];

                // contentLength is -1 when the size is unknown; here it only appears in the
                // progress log.
                long fileSize = body.contentLength();
                long fileSizeDownloaded = 0;

                inputStream = body.byteStream();


                outputStream = new FileOutputStream(file);

                while (true) {
                    int read = inputStream.read(fileReader);

                    if (read == -1) {
                        break;
                    }
                    outputStream.write(fileReader, 0, read);

                    fileSizeDownloaded += read;

                    Log.d("TAG", "file download: " + fileSizeDownloaded + " of " + fileSize);
                }

                Log.d("TAG", "file path: " + file.getAbsolutePath());
                outputStream.flush();
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }

                if (outputStream != null) {
                    outputStream.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }


}
