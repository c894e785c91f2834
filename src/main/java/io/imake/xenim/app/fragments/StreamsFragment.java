/*
 * Shows the stream repository's list in a list view and tells other parts of the app which row was
 * tapped. The repository is fetched from the App in onCreateView, the adapter over its list is
 * built later in onActivityCreated, and onStreamUpdate redraws rows through that adapter. A tap
 * becomes a "play_stream" broadcast carrying the row index, and visibility changes toggle the
 * hosting activity's refresh button.
 */
package io.imake.xenim.app.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import io.imake.xenim.App;
import io.imake.xenim.R;
import io.imake.xenim.app.AppTutorial;
import io.imake.xenim.app.activities.BaseActivity;
import io.imake.xenim.app.lists.StreamArrayAdapter;
import io.imake.xenim.app.models.StreamRepository;

/**
 * Lists streams. In onCreateView it registers itself as the stream repository's delegate (until
 * onDestroyView), and each time it becomes visible it asks the repository to refresh.
 */
public class StreamsFragment extends ListFragment {

    private static final String TAG = "xenim_StreamsFragment";
    private StreamRepository streamRepository = null;
    private Context context = null;
    private StreamArrayAdapter adapter;

    /**
     * The context is kept only when the fragment is created here, and it is later cast to
     * BaseActivity, so it must be one. An instance built through the default constructor keeps it
     * null and skips the refresh-button toggle.
     */
    public static ListFragment newInstance(Context context) {
        StreamsFragment f = new StreamsFragment();
        f.context = context;
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        streamRepository = ((App) getActivity().getApplication()).getStreamRepository();
        streamRepository.setDelegate(this);
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_streams, null);

        AppTutorial.showTutorial(getActivity(), AppTutorial.TUTORIAL_TYPE.STREAMS);

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A destroyed fragment has no activity to show the repository's answers in.
        streamRepository.setDelegate(null);
    }

    /**
     * Needs the adapter built in onActivityCreated; it only redraws rows from the list the adapter
     * already wraps.
     */
    public void onStreamUpdate() {
        adapter.notifyDataSetChanged();
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Relies on streamRepository having been set in onCreateView, which the fragment lifecycle
        // runs first.
        adapter = new StreamArrayAdapter(getActivity(), streamRepository.getList());
        setListAdapter(adapter);

    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // PlayerFragment plays the stream at this index of the repository's list.
        Intent intent = new Intent("play_stream");
        intent.putExtra("stream", position);
        App.mBroadcaster.sendBroadcast(intent);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Log.i(TAG, "setUserVisibleHint isVisibleToUser:" + isVisibleToUser);

        if (context != null) {
            ((BaseActivity) context).enableRefreshButton(isVisibleToUser);
        }
        // Visibility hints can arrive before onCreateView has fetched the repository, hence the
        // null check.
        if (isVisibleToUser && streamRepository != null) {
            streamRepository.refresh();
        }

    }
}
