/*
 * Lists the videos stored directly in one folder, with search, pull to refresh and a per-item
 * action menu. The folder path and title come from the fragment arguments set by newInstance. The
 * videos are loaded on a background AsyncTask and copied into a list that is shared with
 * VideoAdapter. Tapping a row records it in the watch history kept in preferences and starts
 * ExoPlayerActivity. The more button stores selectedIndex and opens VideoActionDialog, whose
 * detail, share, rename and delete callbacks all act on that index. The search box filters through
 * the adapter and swaps between the list and the empty view.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.goodapp.core.AdBannerLoader;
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

public class VideoListFragment extends Fragment implements VideoActionDialog.Listener {

    private List<Video> videos;
    private VideoAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    private View emptyView;
    private String title;
    private int selectedIndex;

    private String folderPath;
    private SearchView searchView;

    /**
     * The path and title go in the arguments, so they are kept when the system recreates the
     * fragment.
     */
    public static VideoListFragment newInstance(String path, String title) {
        VideoListFragment fragment = new VideoListFragment();
        Bundle args = new Bundle();
        args.putString("folder_path", path);
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_video, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Drops focus from the search field when the fragment returns, so the field is not left
        // focused after coming back from the player.
        searchView.clearFocus();
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // requireArguments throws when no arguments were set, so the fragment has to be created
        // through newInstance.
        folderPath = requireArguments().getString("folder_path");
        title = requireArguments().getString("title");
        // The row picked in the menu is kept, so a dialog restored after recreation acts on it.
        if (savedInstanceState != null) {
            selectedIndex = savedInstanceState.getInt("selected_index");
        }
        // The title has to be read before setupToolbar runs, since the toolbar shows it;
        // setupToolbar also creates searchView, which onResume and handleBackPressed use.
        setupToolbar(view);
        setupList(view);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selected_index", selectedIndex);
    }

    private void setupList(View view) {

        // banner ad
        final FrameLayout bannerLayout = view.findViewById(R.id.admob_banner);
        AdBannerLoader.with(requireActivity(), bannerLayout)
                .setAdUnitId(getString(R.string.smart_banner_ad_id))
                .load();

        // recycler view
        refreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.colorAccent);
        // A pull to refresh starts a new LoadVideosTask, whose result replaces the shared videos
        // list on the main thread.
        refreshLayout.setOnRefreshListener(this::loadVideos);
        emptyView = view.findViewById(R.id.text_no_item);
        RecyclerView list = view.findViewById(R.id.rv_videos);
        list.setLayoutManager(new LinearLayoutManager(getContext()));

        // adapter
        videos = new ArrayList<>();
        adapter = new VideoAdapter(getContext(), videos);
        adapter.setListener(new VideoAdapter.VideoActionListener() {
            @Override
            public void onItemClick(int position) {
                // Audio playback is paused before a video starts, unless the keepAudioPlaying flag
                // asks to keep it running.
                if (!PlayerState.keepAudioPlaying) {
                    PlaybackController.pause(getContext());
                }
                SharedPreferences pref = AppUtils.getPreferences(getContext());
                pref.edit().putInt("pref_playing_type", 0).apply();

                // The position is bounds-checked against the current list, so a stale click on a
                // row that no longer exists does nothing.
                if (position < videos.size() && position >= 0) {
                    Video video = videos.get(position);
                    // The id is passed with a trailing comma because the history string is stored
                    // as comma-terminated ids.
                    saveHistory(video.getId() + ",");
                    Intent i = new Intent(getActivity(), ExoPlayerActivity.class);
                    i.putExtra("video_name", video.getTitle());
                    i.putExtra("video_path", video.getPath());
                    requireActivity().startActivity(i);
                }
            }

            @Override
            public void onMoreClick(int position) {
                // The index is kept for onDetail, onShare, onRename and onDelete,
                // which run later from the dialog.
                selectedIndex = position;
                VideoActionDialog.newInstance(VideoListFragment.this)
                        .show(getChildFragmentManager(), null);
            }
        });
        list.setAdapter(adapter);

        //load video
        refreshLayout.setRefreshing(true);
        loadVideos();
    }

    private void loadVideos() {
        // Runs on the shared thread pool, so a load is not queued behind other AsyncTasks on the
        // default serial executor.
        new LoadVideosTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void setupToolbar(View view) {
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(title);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(v -> {
            // The back arrow first closes an open search; only when the search is already
            // collapsed does it pop this fragment.
            if (!handleBackPressed()) {
                requireActivity().getSupportFragmentManager().popBackStack();
            }
        });
        toolbar.inflateMenu(R.menu.menu_list_video);
        Menu menu = toolbar.getMenu();
        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        // The search view is the action view declared on the search item of the inflated menu.
        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                filterVideos(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                filterVideos(newText);
                return true;
            }
        });
    }

    /**
     * Moves the given id to the front of the comma-terminated history and keeps at most 20
     * entries. For example, with old "7,3,9," and add "3,", ",7,3,9," loses ",3," to give "7,9,",
     * and the result is "3,7,9,". The leading comma keeps "3," from matching the tail of "13,".
     */
    private void saveHistory(String add) {
        SharedPreferences pref = AppUtils.getPreferences(requireContext());
        String videoIds = add;
        String oldVideoIds = pref.getString("pref_list_history_video", "");
        // With an empty history the new id is stored on its own.
        if (!"".equals(oldVideoIds)) {
            // check current play
            if (("," + oldVideoIds).contains("," + add)) {
                oldVideoIds = ("," + oldVideoIds).replace("," + add, ",").substring(1);
            }
            videoIds = add + oldVideoIds;
        }
        // keep at most 20 ids
        String[] ids = videoIds.split(",");
        // split drops the empty string after the last comma, so the length is the real count of
        // ids; the first 20, which are the newest, are kept.
        if (ids.length > 20) {
            videoIds = "";
            for (int i = 0; i < 20; i++) {
                videoIds = videoIds + ids[i] + ",";
            }
        }
        pref.edit().putString("pref_list_history_video", videoIds).apply();
    }

    @SuppressLint("StaticFieldLeak")
    private class LoadVideosTask extends AsyncTask<Void, Void, List<Video>> {
        // Taken on the main thread, as the fragment may be detached before the load runs.
        private final Context context = requireContext().getApplicationContext();

        @Override
        protected List<Video> doInBackground(Void... args) {
            // This runs off the UI thread and builds a new list; videos and the adapter change
            // only in onPostExecute.
            List<Video> vids = FolderScanner.getVideosInFolder(context, folderPath);
            List<Video> found = new ArrayList<>();
            for (Video video : vids) {
                // only videos directly inside the folder, not in subfolders
                if (!video.getPath().replace(folderPath + "/", "").contains("/")) {
                    found.add(video);
                }
            }
            return found;
        }

        @Override
        protected void onPostExecute(List<Video> found) {
            // Cleared and refilled in place, because the adapter was built around this same list.
            videos.clear();
            videos.addAll(found);
            adapter.refresh();
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Shows the selected video's title, its duration formatted by AppUtils.formatTime, and its
     * path in an alert with a single OK button.
     */
    @Override
    public void onDetail() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.AppCompatAlertDialogStyle);
        builder.setTitle(R.string.action_details);
        Video video = videos.get(selectedIndex);
        StringBuilder message = new StringBuilder();
        message.append(getString(R.string.title)).append(": ").append(video.getTitle()).append("\n");
        message.append(getString(R.string.duration)).append(": ").append(AppUtils.formatTime(video.getDuration())).append("\n");
        message.append(getString(R.string.path)).append(": ").append(video.getPath());
        builder.setMessage(message.toString());
        builder.setPositiveButton(R.string.dialog_btn_ok, null);
        builder.show();
    }

    @Override
    public void onShare() {
        Video selectedVideo = videos.get(selectedIndex);
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("video/*");
        // The stream is a Uri from FileUriUtils, and the read-grant flag lets the app picked in
        // the chooser open it.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_STREAM,
                FileUriUtils.getUri(getContext(), new File(selectedVideo.getPath())));
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_to)));
    }

    @Override
    public void onRename() {
        Video selectedVideo = videos.get(selectedIndex);
        String oldTitle = selectedVideo.getTitle();
        // Only the part before the last dot is offered for editing, and renameFile adds the
        // extension back. "clip.mp4" is shown as "clip"; because the check is index > 0, a name
        // such as ".mp4" is shown whole.
        int extensionIndex = oldTitle.lastIndexOf(".");
        String title;
        if (extensionIndex > 0) {
            title = oldTitle.substring(0, extensionIndex);
        } else {
            title = oldTitle;
        }
        DialogUtil.showInputDialog(getContext(), getString(R.string.rename), title, getString(R.string.msg_video_title_empty), newTitle -> {
            // Input is trimmed, so a title made only of spaces counts as empty and is rejected.
            newTitle = newTitle.trim();
            if (TextUtils.isEmpty(newTitle)) {
                ToastHelper.show(getActivity(), R.string.msg_video_title_empty, Toast.LENGTH_SHORT);
            } else {
                renameFile(newTitle);
            }
        });
    }

    @Override
    public void onDelete() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setTitle(R.string.delete)
                .setMessage(R.string.msg_confirm_delete_video)
                .setPositiveButton(R.string.dialog_btn_ok, (dialog, id) -> {
                    Video selectedVideo = videos.get(selectedIndex);
                    // If the file is already gone, canDelete stays true, so the media store entry
                    // is still removed and the row disappears.
                    boolean canDelete = true;
                    File f = new File(selectedVideo.getPath());
                    if (f.exists()) {
                        canDelete = f.delete();
                        if (!canDelete) {
                            ToastHelper.show(getContext(), getString(R.string.msg_delete_video_failed), Toast.LENGTH_SHORT);
                        }
                    }
                    if (canDelete) {
                        // FolderScanner.deleteVideo returns a count; only a positive count removes
                        // the row and reports success.
                        if (FolderScanner.deleteVideo(getContext(), selectedVideo.getId()) > 0) {
                            adapter.removeVideo(selectedVideo);
                            // The adapter drops the video object and then the row at selectedIndex
                            // is animated out.
                            adapter.notifyItemRemoved(selectedIndex);
                            SharedPreferences pref = AppUtils.getPreferences(requireContext());
                            String lastVideoPath = pref.getString("last_video_path", "");
                            // If the deleted video was the one saved as the last played, the
                            // play_last_video flag is cleared.
                            if (selectedVideo.getPath().equals(lastVideoPath)) {
                                pref.edit().putBoolean("play_last_video", false).apply();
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

    private void renameFile(String newTitle) {
        Video video = videos.get(selectedIndex);
        String oldPath = video.getPath();
        // The extension comes from the file name and includes its dot; a name with no "." past
        // its first character has none.
        int dot = oldPath.lastIndexOf(".");
        // "/s/Movies/clip.mp4" gives ".mp4". "/s/Movies/.hidden" gives "" because its dot sits
        // right after the slash, and "/s/my.dir/clip" gives "" because its dot comes before the
        // slash.
        String ext = dot > oldPath.lastIndexOf("/") + 1 ? oldPath.substring(dot) : "";
        String newPath = oldPath.substring(0, oldPath.lastIndexOf("/"));
        newPath += "/" + newTitle + ext;
        // Paths among the loaded videos are checked, then any other file on disk, which renameTo
        // would replace.
        for (Video v : videos) {
            if (newPath.equals(v.getPath())) {
                ToastHelper.show(getActivity(), R.string.msg_file_path_exist, Toast.LENGTH_SHORT);
                return;
            }
        }
        if (new File(newPath).exists()) {
            ToastHelper.show(getActivity(), R.string.msg_file_path_exist, Toast.LENGTH_SHORT);
            return;
        }
        File current = new File(oldPath);
        File newFile = new File(newPath);
        // renameTo returns false on failure instead of throwing, so the result decides between
        // updating and showing the failure toast.
        boolean result = current.renameTo(newFile);
        if (result) {
            // The stored title keeps the extension, and the media store entry is updated with the
            // new title and path before the adapter is refreshed.
            video.setTitle(newTitle + ext);
            video.setPath(newPath);
            FolderScanner.updateVideo(requireContext(), video.getTitle(), video.getPath(), video.getId());
            adapter.updateVideo(selectedIndex, video);
            adapter.notifyDataSetChanged();
            SharedPreferences pref = AppUtils.getPreferences(requireContext());
            String lastVideoPath = pref.getString("last_video_path", "");
            // The saved last-video path and title are updated when the renamed file is the one
            // they point at.
            if (oldPath.equals(lastVideoPath)) {
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("last_video_path", newPath);
                editor.putString("last_video_title", newTitle);
                editor.apply();
            }
            ToastHelper.show(getActivity(), R.string.rename_video_success, Toast.LENGTH_SHORT);
        } else {
            ToastHelper.show(getActivity(), R.string.rename_video_fail, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Returns true when an open search was collapsed, which consumes the back action; returns
     * false when the search is already iconified, leaving the caller to navigate.
     */
    public boolean handleBackPressed() {
        if (searchView.isIconified()) {
            return false;
        }
        // close search view
        searchView.onActionViewCollapsed();
        return true;
    }

    private void filterVideos(String key) {
        adapter.filter(key);
        // After filtering, either the list or the empty view is visible, never both, depending on
        // whether any item matched.
        if (adapter.getItemCount() > 0) {
            refreshLayout.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            refreshLayout.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }
}
