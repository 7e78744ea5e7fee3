/*
 * Gives list pages a shared layout and two background tasks. onViewCreated calls initViews, then
 * creates the songs buffer, then starts the first load. Subclasses can therefore rely on their
 * views existing before showLoading runs, and on songs existing before any action. Both tasks hold
 * the fragment through a weak reference and skip a step if it has been collected.
 */
package com.telvinix.musicplayer.fragment;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.goodapp.videoplayer.movie.musicplayer.pro.R;
import com.telvinix.musicplayer.media.MediaUtils;
import com.telvinix.musicplayer.model.Song;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses load items in the background through loadItems, then show them in onLoadFinished.
 * Queue, play-next and shuffle actions first fill songs in loadSelectedSongs on a worker thread, then
 * act on the main thread.
 */
public abstract class BaseListFragment extends Fragment implements PlaylistActionDialog.Listener {
    /**
     * Buffer for the songs an action works on. loadSelectedSongs fills it on a worker thread and
     * onActionComplete reads it; it is null until onViewCreated runs.
     */
    List<Song> songs;

    public BaseListFragment() {
    }

    protected abstract void onLoadFinished();

    protected abstract void loadItems();

    protected abstract void loadSelectedSongs();

    protected abstract void showLoading();

    protected abstract void shuffleSelectedSongs();

    protected abstract void initViews(View view);

    /**
     * Runs the same load as the first one, for subclasses that need to refresh.
     */
    void reloadData() {
        new LoadTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onPlayNext() {
        new ActionTask(this, ActionTask.ACTION_PLAY_NEXT).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onAddToQueue() {
        new ActionTask(this, ActionTask.ACTION_ADD_QUEUE).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_base, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        songs = new ArrayList<>();
        new LoadTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onShuffle() {
        new ActionTask(this, ActionTask.ACTION_PLAY_SHUFFLE).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static class ActionTask extends AsyncTask<Void, Void, Void> {
        /**
         * Distinct action ids; onActionComplete switches on them to pick what to do with songs.
         */
        static final int ACTION_ADD_QUEUE = 4098;
        static final int ACTION_PLAY_SHUFFLE = 4105;
        static final int ACTION_PLAY_NEXT = 4097;
        int actionId;
        ProgressDialog progressDialog;
        WeakReference<BaseListFragment> fragmentRef;

        ActionTask(BaseListFragment fragment, int id) {
            actionId = id;
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Only the song query runs here; the playback call waits for onPostExecute on the main
            // thread.
            if (fragmentRef.get() != null) {
                fragmentRef.get().loadSelectedSongs();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (fragmentRef.get() != null) {
                progressDialog = new ProgressDialog(fragmentRef.get().getActivity());
                progressDialog.setMessage(fragmentRef.get().getString(R.string.dialog_waiting));
                progressDialog.show();
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Closes the waiting dialog before handing the action id back to the fragment.
            if (progressDialog.isShowing()) progressDialog.dismiss();
            if (fragmentRef.get() != null) {
                fragmentRef.get().onActionComplete(actionId);
            }
        }
    }

    private static class LoadTask extends AsyncTask<Void, Void, Void> {
        WeakReference<BaseListFragment> fragmentRef;

        LoadTask(BaseListFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (fragmentRef.get() != null) {
                fragmentRef.get().loadItems();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            // showLoading runs on the main thread before loadItems starts on the worker, so the
            // loading view is up for the whole load.
            if (fragmentRef.get() != null) {
                fragmentRef.get().showLoading();
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (fragmentRef.get() != null) {
                // onLoadFinished sees whatever loadItems put into the subclass's list.
                fragmentRef.get().onLoadFinished();
            }
        }
    }

    /**
     * Runs on the main thread after loadSelectedSongs has filled songs. An unknown id does nothing.
     */
    private void onActionComplete(int actionId) {
        switch (actionId) {
            case ActionTask.ACTION_ADD_QUEUE:
                MediaUtils.addToQueue(getActivity(), songs);
                break;
            // Shuffle is left to the subclass, which supplies the id and type of what was
            // selected.
            case ActionTask.ACTION_PLAY_SHUFFLE:
                shuffleSelectedSongs();
                break;
            case ActionTask.ACTION_PLAY_NEXT:
                MediaUtils.playNext(getActivity(), songs);
                break;
        }
    }
}
