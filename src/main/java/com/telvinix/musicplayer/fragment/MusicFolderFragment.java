/*
 * Lists the music folders saved in the folder preferences and shows them in a RecyclerView.
 * Tapping a folder opens its song list. A long press records the folder and opens a
 * PlaylistActionDialog for it. It fills the BaseListFragment hooks, sharing the folders list with
 * the adapter and the long-pressed position through selectedIndex. loadSelectedSongs and
 * shuffleSelectedSongs read both, so initViews must have created the list before any load.
 */
package com.telvinix.musicplayer.fragment;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.goodapp.videoplayer.movie.musicplayer.pro.R;
import com.telvinix.musicplayer.adapter.FolderAdapter;
import com.telvinix.musicplayer.listener.RecyclerItemClickListener;
import com.telvinix.musicplayer.media.AppUtils;
import com.telvinix.musicplayer.media.MediaUtils;
import com.telvinix.musicplayer.model.Folder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MusicFolderFragment extends BaseListFragment
{
    /**
     * The same list instance is handed to the adapter. Entries added in loadItems show up after
     * notifyDataSetChanged.
     */
    private List<Folder> folders;
    private FolderAdapter adapter;
    private RecyclerView recyclerView;
    private TextView emptyTextView;
    private View loadingLayout;

    /**
     * Set only by a long press and read by loadSelectedSongs and shuffleSelectedSongs. Before any
     * long press it is 0, the first folder.
     */
    private int selectedIndex;

    public static MusicFolderFragment newInstance()
    {
        return new MusicFolderFragment();
    }

    @Override
    protected void onLoadFinished()
    {
        loadingLayout.setVisibility(View.GONE);
        // With no folders, the recycler stays hidden as showLoading left it, and only the empty
        // text is shown.
        if (folders.isEmpty())
        {
            emptyTextView.setText(R.string.no_have_album);
            emptyTextView.setVisibility(View.VISIBLE);
        } else
        {
            recyclerView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void showLoading()
    {
        emptyTextView.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    @Override
    protected void shuffleSelectedSongs()
    {
        // Plays the base class's songs list shuffled, tagged with the long-pressed folder's id and
        // path.
        MediaUtils.playShuffledFrom(
                getActivity(),
                songs,
                folders.get(selectedIndex).getId(),
                8,
                folders.get(selectedIndex).getPath());
    }

    public void onRefresh()
    {

    }

    @Override
    protected void loadItems()
    {
        // stored entries map a folder path to its number of songs
        long count =0;
        // Each stored key is a full folder path and its value is the song count. The value's text
        // must parse as an int.
        Map<String, ?> folderPrefs = AppUtils.getFolderPreferences(getContext()).getAll();
        for (Map.Entry<String, ?> entry : folderPrefs.entrySet())
        {
            count++;
            String key = entry.getKey();
            Folder folder = new Folder();
            // count is incremented before use, so ids run -11, -12, -13… and all stay below -10.
            folder.setId(-10 - count);
            folder.setPath(key);
            // For the key "/storage/music/rock", the name becomes "rock" and the parent dir
            // "/storage/music".
            folder.setName(key.substring(key.lastIndexOf("/") + 1));
            folder.setParentDir(key.substring(0, key.lastIndexOf("/")));
            folder.setNumOfSongs(Integer.parseInt(entry.getValue().toString()));
            folders.add(folder);
        }
    }

    @Override
    protected void loadSelectedSongs()
    {
        // update song list to selected item
        songs.clear();
        // Replaces the shared songs list with the songs of the long-pressed folder's path.
        songs.addAll(MediaUtils.getSongsInFolder(getActivity(),
                folders.get(selectedIndex).getPath()));
    }

    @Override
    protected void initViews(View rootView)
    {
        folders = new ArrayList<>();

        adapter = new FolderAdapter(getActivity(), folders, null);

        // recycler view setup
        recyclerView = rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        // A tap opens the folder; a long press first stores its position, then shows the dialog
        // with this fragment passed to it.
        recyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(
                        getActivity(),
                        recyclerView,
                        new RecyclerItemClickListener.OnItemClickListener()
                        {
                            @Override
                            public void onItemClick(View view, int position)
                            {
                                MusicFolderFragment.this.openFolder(position);
                            }

                            @Override
                            public void onItemLongClick(View view, int position)
                            {
                                selectedIndex = position;
                                // Create an instance of the dialog fragment and show it
                                    PlaylistActionDialog dialog = PlaylistActionDialog.newInstance(MusicFolderFragment.this);
                                    dialog.show(
                                            getActivity().getSupportFragmentManager(),
                                            null
                                    );
                            }
                        }
                )
        );

        emptyTextView = rootView.findViewById(R.id.text_no_item);
        loadingLayout = rootView.findViewById(R.id.loading_layout);
    }

    private void openFolder(int position)
    {
        // open the folder's detail fragment
        Folder folder = folders.get(position);
        // Replaces the whole content_layout through the activity's manager, so Back returns to
        // this list. The negative id from loadItems is passed on with the folder's name and path.
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(
                R.id.content_layout,
                SongListDetailFragment.newInstance(folder.getId(),
                folder.getName(),
                folder.getPath())
        );
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Empty; retrying does nothing for the folder list.
     */
    public void onRetry(){
        
    }

    /**
     * Empty; clearing a search leaves the folder list as it is.
     */
    public void onSearchCleared(){
        
    }

    // Album art, rename and delete are hidden for folders.
    @Override
    public void onChangeAlbumArt()
    {
    }

    @Override
    public void onRename()
    {
    }

    @Override
    public void onDelete()
    {
    }

}
