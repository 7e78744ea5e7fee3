/*
 * Shows one tab of videos, either every video or the play history, chosen by the list_type
 * argument. A background task loads the list. Tapping a row starts the player and records history.
 * The more-button stores selectedIndex and opens an action dialog whose detail, share, rename and
 * delete callbacks all act on the video at that index. Changes are pushed to the VideoFragment
 * found in content_layout, so its other pages and its play-last button stay in step, and recently
 * played ids are kept in preferences as one comma-separated string.
 */
package com.telvinix.musicplayer.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.goodapp.videoplayer.movie.musicplayer.pro.R;
import com.telvinix.musicplayer.adapter.VideoAdapter;
import com.telvinix.musicplayer.control.PlaybackController;
import com.telvinix.musicplayer.exoplayer.ExoPlayerActivity;
import com.telvinix.musicplayer.media.AppUtils;
import com.telvinix.musicplayer.media.DialogUtil;
import com.telvinix.musicplayer.media.FileUriUtils;
import com.telvinix.musicplayer.media.FolderScanner;
import com.telvinix.musicplayer.media.PlayerState;
import com.telvinix.musicplayer.media.ToastHelper;
import com.telvinix.musicplayer.model.Video;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoTabFragment extends Fragment implements VideoActionDialog.Listener {

    private VideoAdapter videoAdapter;
    private TextView emptyView;
    private RecyclerView recyclerView;
    private List<Video> videos;
    /**
     * Row picked through the more-button; every dialog callback reads the video at this index.
     */
    private int selectedIndex;
    private SwipeRefreshLayout refreshLayout;
    /**
     * The page holding this tab, captured once in onViewCreated; the scroll callbacks use it only
     * if it is a VideoFragment.
     */
    private Fragment contentFragment;
    // 0: all videos, 2: history
    private int listType = 0;

    public VideoTabFragment() {
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_all_video, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // requireArguments throws if the fragment was not built through newInstance, because the
        // tab type has no default here.
        listType = requireArguments().getInt("list_type");
        // The row picked in the menu is kept, so a dialog restored after recreation acts on it.
        if (savedInstanceState != null) {
            selectedIndex = savedInstanceState.getInt("selected_index");
        }
        emptyView = view.findViewById(R.id.text_no_item);
        // Only the history tab replaces the default empty text.
        if (listType == VideoFragment.TAB_HISTORY) {
            emptyView.setText(R.string.msg_no_history);
        }
        refreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.colorAccent);
        // Pulling to refresh reruns the full load for this tab.
        refreshLayout.setOnRefreshListener(this::loadVideos);

        contentFragment = requireActivity().getSupportFragmentManager().findFragmentById(R.id.content_layout);

        recyclerView = view.findViewById(R.id.rv_videos);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView rv, int newState) {
                super.onScrollStateChanged(rv, newState);
                // On the all-videos tab, any change of scroll state takes focus off the search
                // box.
                if (listType == VideoFragment.TAB_VIDEOS && contentFragment instanceof VideoFragment) {
                    ((VideoFragment) contentFragment).clearSearchFocus();
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                SharedPreferences preferences = AppUtils.getPreferences(requireContext());
                if (preferences.getBoolean("play_last_video", false)
                        && contentFragment instanceof VideoFragment) {
                    // The button shows while the last row is off screen and hides once the list
                    // reaches its end; this is checked only when play_last_video is on.
                    boolean showFab = layoutManager.findLastVisibleItemPosition() != videos.size() - 1;
                    ((VideoFragment) contentFragment).updatePlayLastButton(showFab);
                }
            }
        });
        videos = new ArrayList<>();
        videoAdapter = new VideoAdapter(getContext(), videos);
        videoAdapter.setListener(new VideoAdapter.VideoActionListener() {
            @Override
            public void onItemClick(int position) {
                // Audio playback is paused before a video starts, unless the keepAudioPlaying flag
                // is set.
                if (!PlayerState.keepAudioPlaying) {
                    PlaybackController.pause(getContext());
                }
                AppUtils.getPreferences(getContext()).edit().putInt("pref_playing_type", 0).apply();
                // Positions outside the list are ignored, so a stale tap saves and starts nothing.
                if (position < videos.size() && position >= 0) {
                    Video video = videos.get(position);
                    // The trailing comma matches the stored format, where each id is followed by a
                    // comma.
                    saveHistory(video.getId() + ",");
                    if (listType == VideoFragment.TAB_HISTORY) {
                        // On the history tab the list reloads, so the clicked video moves to the
                        // top; other tabs ask the parent to refresh the selected page instead.
                        loadVideos();
                    } else {
                        Fragment fragment = requireActivity().getSupportFragmentManager().findFragmentById(R.id.content_layout);
                        if (fragment instanceof VideoFragment) {
                            ((VideoFragment) fragment).notifyPageSelected(listType);
                        }
                    }
                    // The player receives the video's title and file path as extras.
                    Intent intent = new Intent(VideoTabFragment.this.getActivity(), ExoPlayerActivity.class);
                    intent.putExtra("video_name", video.getTitle());
                    intent.putExtra("video_path", video.getPath());
                    requireActivity().startActivity(intent);
                }
            }

            @Override
            public void onMoreClick(int position) {
                selectedIndex = position;
                VideoActionDialog.newInstance(VideoTabFragment.this).show(getChildFragmentManager(), null);
            }
        });
        recyclerView.setAdapter(videoAdapter);
        // The spinner is shown here and stopped in onPostExecute of the load.
        refreshLayout.setRefreshing(true);


        loadVideos();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore of selected_index in onViewCreated.
        outState.putInt("selected_index", selectedIndex);
    }

    @Override
    public void onDetail() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.AppCompatAlertDialogStyle);
        builder.setTitle(R.string.action_details);
        Video video = videos.get(selectedIndex);
        // The duration goes through AppUtils.formatTime; the title and path are shown as stored.
        builder.setMessage(getString(R.string.title) + ": " + video.getTitle() + "\n" +
                getString(R.string.duration) + ": " + AppUtils.formatTime(video.getDuration()) + "\n" +
                getString(R.string.path) + ": " + video.getPath());
        builder.setPositiveButton(R.string.dialog_btn_ok, null);
        builder.show();
    }

    @Override
    public void onShare() {
        Video video = videos.get(selectedIndex);
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.setType("video/*");
        // The stream is the URI built by FileUriUtils, and this flag lets the receiving app read
        // it.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        share.putExtra(Intent.EXTRA_STREAM, FileUriUtils.getUri(getContext(), new File(video.getPath())));
        startActivity(Intent.createChooser(share, getString(R.string.share_to)));
    }

    @Override
    public void onRename() {
        String title = videos.get(selectedIndex).getTitle();
        // The extension is left out of the suggested name: "clip.mp4" offers "clip", while ".mp4"
        // has its dot at position 0 and is offered whole.
        int pos = title.lastIndexOf(".");
        String oldName = pos > 0 ? title.substring(0, pos) : title;
        DialogUtil.showInputDialog(getContext(), getString(R.string.rename), oldName, getString(R.string.msg_video_title_empty), newName -> {
            // Surrounding spaces are dropped, and a name that is then empty is refused with a
            // toast instead of being renamed.
            newName = newName.trim();
            if (TextUtils.isEmpty(newName)) {
                ToastHelper.show(getActivity(), R.string.msg_video_title_empty, Toast.LENGTH_SHORT);
            } else {
                renameVideo(newName);
            }
        });
    }

    @Override
    public void onDelete() {
        new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.delete)
                .setMessage(R.string.msg_confirm_delete_video)
                .setPositiveButton(R.string.dialog_btn_ok, (dialogInterface, i) -> {
                    Video video = videos.get(selectedIndex);
                    File file = new File(video.getPath());
                    boolean isDeleteSuccess = true;
                    // A file already gone from disk still counts as deleted, so its database row
                    // is removed too; only a failed delete stops the steps below.
                    if (file.exists() && !file.delete()) {
                        ToastHelper.show(getContext(), getString(R.string.msg_delete_video_failed), Toast.LENGTH_SHORT);
                        isDeleteSuccess = false;
                    }
                    if (isDeleteSuccess) {
                        long deletedRows = FolderScanner.deleteVideo(getContext(), video.getId());
                        // The row count decides success; zero rows leaves the list unchanged and
                        // reports failure.
                        if (deletedRows > 0) {
                            videoAdapter.removeVideo(video);
                            // selectedIndex is the position notified, so it must still match the
                            // row of the removed video.
                            videoAdapter.notifyItemRemoved(selectedIndex);
                            Fragment contentFragment = requireActivity().getSupportFragmentManager().findFragmentById(R.id.content_layout);
                            boolean isVideoFragment = contentFragment instanceof VideoFragment;
                            if (isVideoFragment) {
                                VideoFragment videoFragment = (VideoFragment) contentFragment;
                                // The parent reloads its folders and the selected page so they no
                                // longer show this video.
                                videoFragment.refreshFolders();
                                videoFragment.notifyPageSelected(listType);
                            }
                            SharedPreferences preferences = AppUtils.getPreferences(requireContext());
                            // Deleting the video saved as last played also turns off
                            // play_last_video and hides its button.
                            if (video.getPath().equals(preferences.getString("last_video_path", ""))) {
                                if (isVideoFragment) {
                                    ((VideoFragment) contentFragment).hidePlayLastButton();
                                }
                                preferences.edit().putBoolean("play_last_video", false).apply();
                            }
                            ToastHelper.show(getContext(), getString(R.string.msg_delete_video_success), Toast.LENGTH_SHORT);
                        } else {
                            ToastHelper.show(getContext(), getString(R.string.msg_delete_video_failed), Toast.LENGTH_SHORT);
                        }
                    }
                })
                .setNegativeButton(R.string.dialog_btn_cancel, null)
                .show();

    }

    @SuppressLint("StaticFieldLeak")
    private class LoadVideosTask extends AsyncTask<Void, Void, List<Video>> {
        // Taken on the main thread, as the fragment may be detached before the load runs.
        private final Context context = requireContext().getApplicationContext();

        @Override
        protected List<Video> doInBackground(Void... voids) {
            List<Video> result;
            // listType is read from the fragment on the worker thread; it is set once in
            // onViewCreated, before this task starts.
            if (listType == VideoFragment.TAB_HISTORY) {
                result = FolderScanner.getHistoryVideos(context);
            } else {
                result = FolderScanner.getAllVideos(context);
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            emptyView.setVisibility(View.GONE);
        }

        @Override
        protected void onPostExecute(List<Video> result) {
            // The list the adapter shows changes here on the main thread, not while loading.
            videos.clear();
            videos.addAll(result);
            // videos holds a copy of result, which the dialog callbacks index with selectedIndex;
            // the adapter is separately given result itself.
            videoAdapter.setVideos(result);
            videoAdapter.notifyDataSetChanged();
            // Only an empty result shows the empty view; onPreExecute hid it for the duration of
            // the load.
            if (videos.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
            }
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Each call starts a new task on the shared pool; when loads overlap, each one clears and
     * refills the list as it finishes.
     */
    void loadVideos() {
        new LoadVideosTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void renameVideo(String newName) {
        Video video = videos.get(selectedIndex);
        String path = video.getPath();
        // Keeps the dot, so "a/b.mp4" renamed to "c" becomes "a/c.mp4". The extension comes from
        // the file name, and a name with no dot past its first character has none.
        int dot = path.lastIndexOf(".");
        String extension = dot > path.lastIndexOf("/") + 1 ? path.substring(dot) : "";
        String newPath = path.substring(0, path.lastIndexOf("/")) + "/" + newName + extension;
        // Refuses a name that matches another listed video or any other file in the same folder,
        // before touching the disk; renameTo would replace that file.
        for (Video tmpVideo : videos) {
            if (newPath.equals(tmpVideo.getPath())) {
                ToastHelper.show(getActivity(), R.string.msg_file_path_exist, Toast.LENGTH_SHORT);
                return;
            }
        }
        if (new File(newPath).exists()) {
            ToastHelper.show(getActivity(), R.string.msg_file_path_exist, Toast.LENGTH_SHORT);
            return;
        }
        File srcFile = new File(path);
        // renameTo returns false on failure without throwing, and in that case nothing else is
        // changed.
        boolean renamed = srcFile.renameTo(new File(newPath));
        if (renamed) {
            // The stored title keeps the extension, for example "c.mp4", while the last-played
            // title saved below is just "c".
            video.setTitle(newName + extension);
            video.setPath(newPath);
            // The database row, the adapter row and the last-played preference all follow the new
            // path, so the same video is found after a reload.
            FolderScanner.updateVideo(requireContext(), video.getTitle(), video.getPath(), video.getId());
            videoAdapter.updateVideo(selectedIndex, video);
            videoAdapter.notifyDataSetChanged();
            SharedPreferences preferences = AppUtils.getPreferences(requireContext());
            if (path.equals(preferences.getString("last_video_path", ""))) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("last_video_path", newPath);
                editor.putString("last_video_title", newName);
                editor.apply();
            }
            Fragment fragment = requireActivity().getSupportFragmentManager().findFragmentById(R.id.content_layout);
            if (fragment instanceof VideoFragment) {
                ((VideoFragment) fragment).notifyPageSelected(listType);
            }
            ToastHelper.show(getActivity(), R.string.rename_video_success, Toast.LENGTH_SHORT);
        } else {
            ToastHelper.show(getActivity(), R.string.rename_video_fail, Toast.LENGTH_SHORT);
        }
    }

    // Moves the id to the front of the comma separated history and keeps at most 20 entries
    private void saveHistory(String id) {
        SharedPreferences preferences = AppUtils.getPreferences(requireContext());
        String old = preferences.getString("pref_list_history_video", "");
        // An empty history stores the id as it is. Otherwise any earlier copy is cut out and the
        // id put in front: old "5,12,7," with id "12," becomes ",5,7," then "5,7,", and finally
        // "12,5,7,".
        if (!"".equals(old)) {
            // Prefixing a comma makes ",12," match only the whole id 12, not 112 or 120.
            boolean exist = ("," + old).contains("," + id);
            if (exist) {
                old = ("," + old).replace("," + id, ",").substring(1);
            }
            id += old;
        }
        // split drops the trailing empty piece, so "12,5,7," gives three ids; beyond twenty, only
        // the first twenty, the newest, are written back, each followed by its comma.
        String[] history = id.split(",");
        if (history.length > 20) {
            String newHistory = "";
            for (int i = 0; i < 20; i++) {
                newHistory += history[i] + ",";
            }
            id = newHistory;
        }
        preferences.edit().putString("pref_list_history_video", id).apply();
    }

    void filterVideos(String query) {
        videoAdapter.filter(query);
        // With no match, the whole refresh layout is hidden and the empty view shown; with
        // matches, the list scrolls back to the top.
        if (videoAdapter.getItemCount() > 0) {
            refreshLayout.setVisibility(View.VISIBLE);
            recyclerView.scrollToPosition(0);
            emptyView.setVisibility(View.GONE);
        } else {
            refreshLayout.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    public static VideoTabFragment newInstance(int type) {
        VideoTabFragment fragment = new VideoTabFragment();
        // Kept in the arguments, so it survives when the system recreates the fragment.
        Bundle args = new Bundle();
        args.putInt("list_type", type);
        fragment.setArguments(args);
        return fragment;
    }
}
