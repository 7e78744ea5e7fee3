/*
 * Lists the media folders found by FolderScanner in a swipe-to-refresh list, and opens a
 * VideoListFragment for a tapped folder. onViewCreated builds the adapter around the folders list,
 * shows the spinner and starts a first load, and each later swipe starts another load. A
 * FolderLoadTask hides the empty text and scans on a pool thread. Back on the main thread, it
 * swaps its result into folders, notifies the adapter, shows the empty text when nothing was found
 * and stops the spinner.
 */
package com.telvinix.musicplayer.fragment;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.goodapp.videoplayer.movie.musicplayer.pro.R;
import com.telvinix.musicplayer.activity.MainActivity;
import com.telvinix.musicplayer.adapter.FolderAdapter;
import com.telvinix.musicplayer.media.FolderScanner;
import com.telvinix.musicplayer.model.Folder;

import java.util.ArrayList;
import java.util.List;

public class FolderFragment extends Fragment {
    /**
     * The adapter reads this same list object, so rows change by clearing and refilling it,
     * followed by a notify.
     */
    private List<Folder> folders;
    private FolderAdapter adapter;
    private TextView emptyView;
    private SwipeRefreshLayout refreshLayout;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_folder_video, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View root, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);

        emptyView = root.findViewById(R.id.text_no_item);

        refreshLayout = root.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.colorAccent);
        refreshLayout.setOnRefreshListener(this::loadFolders);

        folders = new ArrayList<>();
        adapter = new FolderAdapter(requireActivity(), folders, position -> {
            // The replace goes on the activity's back stack, so Back returns to the folder list.
            Folder folder = folders.get(position);
            requireActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_layout, VideoListFragment.newInstance(folder.getPath(), folder.getName()))
                    .addToBackStack(null)
                    .commit();

            // Shows an interstitial ad on roughly every other folder opening.
            if (System.currentTimeMillis() % 2 == 0) {
                ((MainActivity) requireActivity()).showInterstitialAd();
            }
        });

        RecyclerView recyclerView = root.findViewById(R.id.rv_folders);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        // The spinner is turned on by hand because setRefreshing(true) from code does not fire the
        // refresh listener. onPostExecute turns it off.
        refreshLayout.setRefreshing(true);
        loadFolders();
    }

    /**
     * Each call starts a new task; each task scans into its own list and hands it to the shared
     * list on the main thread, so overlapping refreshes do not mix their rows.
     */
    void loadFolders() {
        new FolderLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * As an inner class it reaches the fragment's views and list. It runs on the thread pool
     * executor, so several tasks can be in flight at once.
     */
    @SuppressLint("StaticFieldLeak")
    private class FolderLoadTask extends AsyncTask<Void, Void, List<Folder>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Hidden at the start, and shown again only if the finished scan comes back empty.
            emptyView.setVisibility(View.GONE);
        }

        @Override
        protected List<Folder> doInBackground(Void... voids) {
            // Scans off the main thread; the adapter's own list changes only in onPostExecute.
            return FolderScanner.scanFolders(getContext());
        }

        @Override
        protected void onPostExecute(List<Folder> result) {
            super.onPostExecute(result);

            // Clear then addAll keeps the adapter's list object, so the old rows are replaced
            // rather than added to.
            folders.clear();
            folders.addAll(result);
            adapter.notifyDataSetChanged();
            if (folders.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
            }
            refreshLayout.setRefreshing(false);
        }
    }
}
