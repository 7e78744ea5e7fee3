/*
 * Lists the stored playlists through the BaseListFragment hooks. initViews builds the adapter over
 * an owned list, showLoading hides the content, loadItems refills the list, and onLoadFinished
 * shows either the rows or an empty message. Tapping a row opens that playlist's songs. Its more
 * button stores the row in selectedIndex and opens PlaylistActionDialog. The callbacks onRename
 * and onDelete and the song hooks all read that index, so it must still point at the same row when
 * they run.
 */
package com.telvinix.musicplayer.fragment;

import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.goodapp.videoplayer.movie.musicplayer.pro.R;
import com.telvinix.musicplayer.activity.MainActivity;
import com.telvinix.musicplayer.adapter.PlayListAdapter;
import com.telvinix.musicplayer.media.DialogUtil;
import com.telvinix.musicplayer.media.MediaUtils;
import com.telvinix.musicplayer.media.ToastHelper;
import com.telvinix.musicplayer.model.PlayList;

import java.util.ArrayList;
import java.util.List;

public class PlaylistListFragment extends BaseListFragment {

  private List<PlayList> playlists;
  private PlayListAdapter playlistAdapter;
  private TextView emptyText;
  private View loadingView;
  /**
   * Row chosen through the more button; shared by the rename, delete and song hooks.
   */
  private int selectedIndex;
  private RecyclerView recyclerView;

  public static PlaylistListFragment newInstance() {
    return new PlaylistListFragment();
  }

  private void openPlaylistSongs(int position) {
    PlayList playList = playlists.get(position);
    long id = playList.getId();
    String title = playList.getTitle();
    // The subtitle is the song count followed by the num_of_songs text, such as 12 and that label.
    String numOfSong = playList.getNumOfSong() + " " + getString(R.string.num_of_songs);
    FragmentManager fm = requireActivity().getSupportFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    ft.replace(R.id.content_layout, PlaylistFragment.newInstance(id, title, numOfSong));
    // The back-stack entry lets the back button return to this list.
    ft.addToBackStack(null);
    ft.commit();

    // show an interstitial on roughly every other opening
    if (System.currentTimeMillis() % 2 == 0) {
      ((MainActivity) requireActivity()).showInterstitialAd();
    }
  }

  @Override
  protected void onLoadFinished() {
    loadingView.setVisibility(View.GONE);
    // An empty result shows the message and leaves the list hidden, as showLoading left it.
    if (playlists.isEmpty()) {
      emptyText.setText(R.string.no_have_playlist);
      emptyText.setVisibility(View.VISIBLE);
    } else {
      recyclerView.setVisibility(View.VISIBLE);
      playlistAdapter.notifyDataSetChanged();
    }
  }

  @Override
  protected void shuffleSelectedSongs() {
    // Relies on loadSelectedSongs having already filled songs for the playlist at selectedIndex.
    MediaUtils.playShuffled(getActivity(), songs, playlists.get(selectedIndex).getId(), 3);
  }

  public void onDataRefreshed() {

  }

  // Album art is hidden for playlists.
  @Override
  public void onChangeAlbumArt() {
  }

  @Override
  protected void showLoading() {
    emptyText.setVisibility(View.GONE);
    loadingView.setVisibility(View.VISIBLE);
    recyclerView.setVisibility(View.GONE);
  }

  @Override
  protected void initViews(View root) {
    playlists = new ArrayList<>();
    // The adapter is built over the playlists list, which loadItems refills in place.
    playlistAdapter = new PlayListAdapter(getActivity(), playlists, PlayListAdapter.MODE_FULL, this::openPlaylistSongs);

    playlistAdapter.setMoreListener(index -> {
      selectedIndex = index;
      PlaylistActionDialog.newInstance(PlaylistActionDialog.TYPE_PLAYLIST, this)
                          .show(requireActivity().getSupportFragmentManager(), null);
    });

    recyclerView = root.findViewById(R.id.recycler_view);
    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    recyclerView.setAdapter(playlistAdapter);

    emptyText = root.findViewById(R.id.text_no_item);
    loadingView = root.findViewById(R.id.loading_layout);
  }

  @Override
  public void onRename() {
    DialogUtil.showInputDialog(getContext(),
                 getString(R.string.rename),
                 playlists.get(selectedIndex).getTitle(),
                 getString(R.string.msg_song_title_empty),
                 name -> {
                   // A positive count means the rename was stored; only then is the local title
                   // changed.
                   final int renamed = MediaUtils.renamePlaylist(getContext(), playlists.get(selectedIndex).getId(), name);
                   if (renamed > 0) {
                     playlists.get(selectedIndex).setTitle(name);
                     playlistAdapter.notifyDataSetChanged();
                     ToastHelper.show(getContext(), getString(R.string.msg_rename_playlist_success), Toast.LENGTH_SHORT);
                   } else {
                     ToastHelper.show(getContext(), getString(R.string.msg_rename_playlist_failed), Toast.LENGTH_SHORT);
                   }
                 });
  }

  @Override
  public void onDelete() {
    DialogUtil.showConfirmDialog(getActivity(),
                 getString(R.string.delete),
                 getString(R.string.msg_confirm_delete_playlist), () -> {
                   int deleted = MediaUtils.deletePlaylist(getActivity(), playlists.get(selectedIndex).getId());
                   if (deleted > 0) {
                     // Removes the local row at the same index once the stored deletion succeeds;
                     // if the list becomes empty, the view switches to the empty message.
                     playlists.remove(selectedIndex);
                     playlistAdapter.notifyDataSetChanged();
                     ToastHelper.show(getActivity(), getString(R.string.msg_delete_playlist_success), Toast.LENGTH_SHORT);
                     if (playlists.isEmpty()) {
                       recyclerView.setVisibility(View.GONE);
                       emptyText.setText(R.string.no_have_playlist);
                       emptyText.setVisibility(View.VISIBLE);
                     }
                   } else {
                     ToastHelper.show(getActivity(), getString(R.string.msg_delete_playlist_failed), Toast.LENGTH_SHORT);
                   }
                 });
  }

  @Override
  protected void loadItems() {
    // Clears and refills the list instead of reassigning the field, so the list object given to
    // the adapter stays current.
    this.playlists.clear();
    this.playlists.addAll(MediaUtils.getPlaylists(getContext()));
  }

  @Override
  protected void loadSelectedSongs() {
    // Loads the songs of the playlist at selectedIndex into the inherited songs list, which
    // shuffleSelectedSongs then plays.
    this.songs.clear();
    this.songs.addAll(MediaUtils.getPlaylistSongs(getActivity(), playlists.get(selectedIndex).getId()));
  }
}
