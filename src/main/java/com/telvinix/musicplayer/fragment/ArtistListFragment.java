/*
 * Lists the device's artists and opens a detail page for the artist tapped. The more-button opens
 * a playlist action dialog. The base class serves that dialog's queue, play-next and shuffle
 * callbacks through loadSelectedSongs and shuffleSelectedSongs. selectedPosition, set by the
 * more-button, is the shared state that ties each dialog action to one artist.
 */
package com.telvinix.musicplayer.fragment;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.goodapp.videoplayer.movie.musicplayer.pro.R;
import com.telvinix.musicplayer.activity.MainActivity;
import com.telvinix.musicplayer.adapter.ArtistAdapter;
import com.telvinix.musicplayer.media.MediaUtils;
import com.telvinix.musicplayer.model.Artist;

import java.util.ArrayList;
import java.util.List;

public class ArtistListFragment extends BaseListFragment {
    private TextView emptyView;
    private View loadingView;
    private RecyclerView recyclerView;
    private ArtistAdapter artistAdapter;
    private List<Artist> artists = new ArrayList<>();
    /**
     * Row of the artist the action dialog acts on; both loadSelectedSongs and shuffleSelectedSongs
     * read the artist at this index.
     */
    private int selectedPosition;

    public ArtistListFragment() {
        super();
    }

    public static ArtistListFragment newInstance() {
        return new ArtistListFragment();
    }

    private void openArtist(int position) {
        Artist artist = artists.get(position);
        long id = artist.getId();
        String title = artist.getTitle();
        // Built as count, space, label, so an artist with 12 tracks gives "12 " followed by the
        // num_of_songs string.
        String detail = artist.getNumOfTrack() + " " + getString(R.string.num_of_songs);
        FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_layout, ArtistDetailFragment.newInstance(id, title, detail));
        // Kept on the back stack so that Back returns to this list.
        transaction.addToBackStack(null);
        transaction.commit();
        // Shows the interstitial only when the current millisecond count is even, so on about
        // every other opening.
        if (System.currentTimeMillis() % 2 == 0) {
            ((MainActivity) requireActivity()).showInterstitialAd();
        }
    }

    @Override
    protected void onLoadFinished() {
        loadingView.setVisibility(View.GONE);
        // An empty result shows the no-artist message and leaves the list hidden, as showLoading
        // left it.
        if (artists.isEmpty()) {
            emptyView.setText(R.string.no_have_artist);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            artistAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void showLoading() {
        emptyView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);

    }

    @Override
    protected void shuffleSelectedSongs() {
        // 4: songs of an artist
        MediaUtils.playShuffled(getActivity(), songs, artists.get(selectedPosition).getId(), 4);
    }

    @Override
    protected void initViews(View view) {
        // The adapter is handed this same list object, so the rows update only because loadItems
        // fills it and onLoadFinished calls notifyDataSetChanged; assigning a new list to artists
        // elsewhere would break that link.
        artists = new ArrayList<>();
        artistAdapter = new ArtistAdapter(getActivity(), artists, this::openArtist);
        artistAdapter.setMoreListener(pos -> {
            selectedPosition = pos;
            PlaylistActionDialog.newInstance(ArtistListFragment.this).show(requireActivity().getSupportFragmentManager(), null);
        });
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(artistAdapter);

        emptyView = view.findViewById(R.id.text_no_item);
        loadingView = view.findViewById(R.id.loading_layout);
    }

    @Override
    protected void loadItems() {
        artists.clear();
        artists.addAll(MediaUtils.getArtists(getContext()));
    }

    @Override
    protected void loadSelectedSongs() {
        songs.clear();
        // The selection is the artist-id clause with the artist's id appended as text.
        songs.addAll(MediaUtils.querySongs(getActivity(), SongListFragment.ARTIST_ID_WHERE + artists.get(selectedPosition).getId()));
    }

    /**
     * Does nothing for artists; onDelete and onDismiss are empty as well.
     */
    @Override
    public void onRename() {

    }

    @Override
    public void onDelete() {

    }

    // Album art is hidden for artists.
    @Override
    public void onChangeAlbumArt() {

    }

    public void onDismiss() {

    }
}
