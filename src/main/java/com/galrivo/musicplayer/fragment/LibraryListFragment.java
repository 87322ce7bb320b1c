/*
 * Lists the library's albums, artists or folders, chosen by the kind argument, and acts on one
 * entry at a time. BaseListFragment drives the load: initViews builds the lists and the adapter
 * for the kind, showLoading runs first, fetchItems fills the list on a background thread, then
 * showItems shows it. A long press stores the row in selectedIndex before opening ItemMenuDialog.
 * The dialog's callbacks (loadContent, playItemsShuffled, onChangeAlbumArt) read that index later,
 * so it must still point at the same entry. Folders have no model of their own: each is a Track
 * built from a stored folder path.
 */
package com.galrivo.musicplayer.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zigmabu.mp3musical.R;
import com.galrivo.musicplayer.adapter.AlbumAdapter;
import com.galrivo.musicplayer.adapter.ArtistAdapter;
import com.galrivo.musicplayer.adapter.FolderAdapter;
import com.galrivo.musicplayer.listener.RecyclerItemTouchListener;
import com.galrivo.musicplayer.model.Album;
import com.galrivo.musicplayer.model.Artist;
import com.galrivo.musicplayer.model.Track;
import com.galrivo.musicplayer.util.AppConstants;
import com.galrivo.musicplayer.util.ArtworkUtils;
import com.galrivo.musicplayer.util.BitmapUtils;
import com.galrivo.musicplayer.util.MediaHelper;
import com.galrivo.musicplayer.util.PreferenceHelper;
import com.galrivo.musicplayer.util.ToastUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * The albums, artists or folders of the library, by kind. A tap lists the songs of the entry,
 * a long press opens ItemMenuDialog for it.
 */
public class LibraryListFragment extends BaseListFragment {
    /**
     * Kind values for the arguments. Any value other than 0 or 1 behaves as folders, because each
     * branch below tests albums, then artists, and then falls through.
     */
    public static final int KIND_ALBUMS = 0;
    public static final int KIND_ARTISTS = 1;
    public static final int KIND_FOLDERS = 2;

    private static final String KEY_KIND = "kind";
    private static final int REQUEST_ALBUM_ART = 259;

    /**
     * Read once in onCreate. It stays 0 (albums) when no arguments were set.
     */
    private int kind;
    private List<Album> albums;
    private List<Artist> artists;
    private List<Track> folders;
    private RecyclerView.Adapter adapter;
    private RecyclerView recyclerView;
    private TextView emptyText;
    private View loadingLayout;
    /**
     * Row of the last long press. It is set before the menu opens and is used by every menu
     * callback as an index into the list of the current kind.
     */
    private int selectedIndex;
    /**
     * Album id taken when the picker is launched, so onActivityResult saves to that album without
     * reading albums or selectedIndex again.
     */
    private long artAlbumId;

    public static LibraryListFragment newInstance(int kind) {
        Bundle arguments = new Bundle();
        arguments.putInt(KEY_KIND, kind);

        LibraryListFragment fragment = new LibraryListFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            kind = getArguments().getInt(KEY_KIND);
        }
    }

    @Override
    protected void initViews(View view) {
        // The adapter keeps these list objects, and fetchItems fills the same objects rather than
        // new ones. The adapter therefore sees the rows after notifyDataSetChanged. Only the list
        // for kind is ever filled.
        albums = new ArrayList<>();
        artists = new ArrayList<>();
        folders = new ArrayList<>();
        if (kind == KIND_ALBUMS) {
            adapter = new AlbumAdapter(getActivity(), albums, null);
        } else if (kind == KIND_ARTISTS) {
            adapter = new ArtistAdapter(getActivity(), artists, null);
        } else {
            adapter = new FolderAdapter(getActivity(), folders, null);
        }
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        recyclerView.addOnItemTouchListener(new RecyclerItemTouchListener(getActivity(), recyclerView,
                new RecyclerItemTouchListener.ItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // Only non-negative positions are used as indexes into the lists.
                        if (position >= 0) {
                            openItem(position);
                        }
                    }

                    @Override
                    public void onItemLongClick(View view, int position) {
                        if (position < 0) return;
                        selectedIndex = position;
                        // Albums get the album menu, while artists and folders get the song menu.
                        ItemMenuDialog dialog = ItemMenuDialog.newInstance(kind == KIND_ALBUMS
                                ? ItemMenuDialog.TYPE_ALBUM : ItemMenuDialog.TYPE_SONG);
                        dialog.setTargetFragment(LibraryListFragment.this, 256);
                        dialog.show(getActivity().getSupportFragmentManager(), null);
                    }
                }));
        emptyText = (TextView) view.findViewById(R.id.text_no_item);
        loadingLayout = view.findViewById(R.id.loading_layout);
    }

    @Override
    protected void showLoading() {
        emptyText.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    @Override
    protected void fetchItems() {
        Context context = getContext();
        // fetchItems runs off the main thread, and the fragment may be detached by then. With no
        // context the list stays empty, and showItems shows the empty text if the fragment is
        // still added.
        if (context == null) return;
        if (kind == KIND_ALBUMS) {
            albums.addAll(MediaHelper.getAlbums(context));
        } else if (kind == KIND_ARTISTS) {
            artists.addAll(MediaHelper.getArtists(context));
        } else {
            // Reading every song makes MediaHelper count the songs of each folder again.
            MediaHelper.querySongs(context, null);
            // Each stored entry is one folder: the key is its full path, and the value must be an
            // Integer or the cast throws ClassCastException. For a key "/storage/Music/Rock" the
            // title is "Rock". A key with no slash gives lastIndexOf -1, so the whole key becomes
            // the title. The path also goes into album and its hashCode into id, which openItem
            // and playItemsShuffled pass on.
            for (Map.Entry<String, ?> entry : PreferenceHelper.getMusicPreferences(context).getAll().entrySet()) {
                String path = entry.getKey();
                Track folder = new Track();
                folder.setId(path.hashCode());
                folder.setTitle(path.substring(path.lastIndexOf('/') + 1));
                folder.setAlbum(path);
                folder.setTrackNumber((Integer) entry.getValue());
                folders.add(folder);
            }
            // Sorted by folder name ignoring case, so "Rock" comes after "pop".
            Collections.sort(folders, new Comparator<Track>() {
                @Override
                public int compare(Track first, Track second) {
                    return first.getTitle().compareToIgnoreCase(second.getTitle());
                }
            });
        }
    }

    @Override
    protected void showItems() {
        loadingLayout.setVisibility(View.GONE);
        // With no rows, the list stays GONE from showLoading and only the empty text shows.
        if (adapter.getItemCount() == 0) {
            emptyText.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        }
    }

    private void openItem(int position) {
        Fragment page;
        if (kind == KIND_ALBUMS) {
            // Albums and artists open SongListFragment with the entry's name and id. Folders open
            // SongDetailFragment with the path hash, name and full path. The new page replaces the
            // content and goes on the back stack, so Back returns here.
            page = SongListFragment.newInstance(5, albums.get(position).getName(), albums.get(position).getId());
        } else if (kind == KIND_ARTISTS) {
            page = SongListFragment.newInstance(4, artists.get(position).getName(), artists.get(position).getId());
        } else {
            Track folder = folders.get(position);
            page = SongDetailFragment.newInstance(folder.getId(), folder.getTitle(), folder.getAlbum());
        }
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_layout, page)
                .addToBackStack(null)
                .commit();
    }

    @Override
    protected void loadContent() {
        // Cleared first because BaseListFragment checks items.isEmpty() after this call to decide
        // whether to act.
        items.clear();
        if (kind == KIND_ALBUMS) {
            items.addAll(MediaHelper.querySongs(getActivity(),
                    SongListFragment.ALBUM_SELECTION + albums.get(selectedIndex).getId()));
        } else if (kind == KIND_ARTISTS) {
            items.addAll(MediaHelper.querySongs(getActivity(),
                    SongListFragment.ARTIST_SELECTION + artists.get(selectedIndex).getId()));
        } else {
            // Folder songs are matched by the full path kept in album.
            items.addAll(MediaHelper.searchSongsByPath(getActivity(), folders.get(selectedIndex).getAlbum()));
        }
    }

    @Override
    protected void playItemsShuffled() {
        if (kind == KIND_ALBUMS) {
            MediaHelper.playShuffled(getActivity(), items, albums.get(selectedIndex).getId(), 5);
        } else if (kind == KIND_ARTISTS) {
            MediaHelper.playShuffled(getActivity(), items, artists.get(selectedIndex).getId(), 4);
        } else {
            Track folder = folders.get(selectedIndex);
            // Folders pass type 8 with the path, which PlaybackController sends as the folder a
            // folder list came from.
            MediaHelper.playShuffledFromSource(getActivity(), items, folder.getId(), 8, folder.getAlbum());
        }
    }

    @Override
    public void onChangeAlbumArt() {
        // Only album entries have artwork to change here.
        if (kind != KIND_ALBUMS) return;
        artAlbumId = albums.get(selectedIndex).getId();
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, getString(R.string.select_picture)), REQUEST_ALBUM_ART);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, a cancelled picker and a result without a Uri are all ignored.
        if (requestCode != REQUEST_ALBUM_ART || resultCode != Activity.RESULT_OK
                || data == null || data.getData() == null) {
            return;
        }
        // The picked image is scaled to DEFAULT_ART_SIZE before saving. On success,
        // notifyDataSetChanged lets the rows redraw with the new art; a false from saveArtwork
        // shows a short failure toast instead.
        Bitmap bitmap = BitmapUtils.loadScaledBitmap(getActivity(), data.getData(), AppConstants.DEFAULT_ART_SIZE);
        if (ArtworkUtils.saveArtwork(getActivity(), bitmap, artAlbumId)) {
            adapter.notifyDataSetChanged();
        } else {
            ToastUtils.showToastById(getActivity(), R.string.msg_change_album_art_failed, Toast.LENGTH_SHORT);
        }
    }

    // ItemMenuDialog offers rename and delete for playlists only, never for these entries.
    @Override
    public void onRename() {
    }

    @Override
    public void onDelete() {
    }
}
