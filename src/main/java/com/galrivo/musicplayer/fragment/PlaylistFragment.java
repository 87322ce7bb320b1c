/*
 * Lists the device's playlists in a RecyclerView and lets the user open, rename or delete one.
 * initViews builds the adapter over the playlists list; fetchItems fills that list from
 * MediaHelper, and showItems then switches between the loading layout, an empty message and the
 * list. A tap opens the playlist's detail screen, while a long press records selectedIndex and
 * opens a menu dialog. onRename, onDelete, loadContent and playItemsShuffled all act on the
 * playlist at that stored index, so they rely on a long press having set it first.
 */
package com.galrivo.musicplayer.fragment;

import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zigmabu.mp3musical.R;
import com.galrivo.musicplayer.adapter.PlaylistAdapter;
import com.galrivo.musicplayer.listener.RecyclerItemTouchListener;
import com.galrivo.musicplayer.model.Genre;
import com.galrivo.musicplayer.util.DialogUtils;
import com.galrivo.musicplayer.util.MediaHelper;
import com.galrivo.musicplayer.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class PlaylistFragment extends BaseListFragment {
  private PlaylistAdapter playlistAdapter;
  private RecyclerView recyclerView;
  /**
   * Created once in initViews and handed to the adapter; rows change by mutating this list and
   * then calling notifyDataSetChanged.
   */
  private List<Genre> playlists;
  private TextView emptyText;
  /**
   * Position of the last long-pressed row; it starts at 0, so any menu action taken before a long
   * press uses the first playlist.
   */
  private int selectedIndex;
  private View loadingLayout;

  public static PlaylistFragment newInstance() {
    return new PlaylistFragment();
  }

  @Override
  protected void initViews(View view) {
    playlists = new ArrayList<>();
    playlistAdapter = new PlaylistAdapter(getActivity(), playlists, PlaylistAdapter.VIEW_TYPE_PLAYLIST, null);
    recyclerView = view.findViewById(R.id.recycler_view);
    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    recyclerView.setAdapter(playlistAdapter);
    recyclerView.addOnItemTouchListener(new RecyclerItemTouchListener(getActivity(), recyclerView,
            new RecyclerItemTouchListener.ItemClickListener() {
              @Override
              public void onItemClick(View view, int position) {
                handleAction(position);
              }

              @Override
              public void onItemLongClick(View view, int position) {
                selectedIndex = position;
                ItemMenuDialog dialog = ItemMenuDialog.newInstance(ItemMenuDialog.TYPE_PLAYLIST);
                // Setting this fragment as target lets the dialog reach it through
                // getTargetFragment; 256 is the request code passed with it.
                dialog.setTargetFragment(PlaylistFragment.this, 256);
                dialog.show(getActivity().getSupportFragmentManager(), null);
              }
            }));
    emptyText = view.findViewById(R.id.text_no_item);
    loadingLayout = view.findViewById(R.id.loading_layout);
  }

  @Override
  protected void playItemsShuffled() {
    MediaHelper.playShuffled(getActivity(), items, playlists.get(selectedIndex).getId()
            , 3);
  }

  @Override
  protected void loadContent() {
    // Cleared first so items holds only the selected playlist's songs and none left from an
    // earlier selection.
    items.clear();
    items.addAll(MediaHelper.getPlaylistSongs(getActivity(), playlists.get(selectedIndex).getId()));
  }

  @Override
  protected void showLoading() {
    // Hides both the empty message and the list so only the loading layout is visible while items
    // are fetched.
    emptyText.setVisibility(View.GONE);
    loadingLayout.setVisibility(View.VISIBLE);
    recyclerView.setVisibility(View.GONE);
  }

  @Override
  protected void fetchItems() {
    playlists.addAll(MediaHelper.getPlaylists(getContext()));
  }

  @Override
  protected void showItems() {
    loadingLayout.setVisibility(View.GONE);
    // On an empty result only the message is shown and the RecyclerView stays hidden from
    // showLoading; otherwise the list is shown and fully redrawn.
    if (playlists.isEmpty()) {
      emptyText.setText(R.string.no_have_playlist);
      emptyText.setVisibility(View.VISIBLE);
    } else {
      recyclerView.setVisibility(View.VISIBLE);
      playlistAdapter.notifyDataSetChanged();
    }
  }

  private void handleAction(int position) {
    // Reads id and name at the tapped position rather than selectedIndex, so a tap never changes
    // the long-press selection.
    long playlistId = playlists.get(position).getId();
    String playlistName = playlists.get(position).getName();
    FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
    trans.replace(R.id.content_layout, PlaylistDetailFragment.newInstance(playlistId, playlistName));
    // The back stack entry lets Back return from the detail screen to this list; replace swaps out
    // whatever content_layout holds.
    trans.addToBackStack(null);
    trans.commit();
  }

  @Override
  public void onChangeAlbumArt() {
  }

  @Override
  public void onRename() {
    DialogUtils.showInputDialog(getContext(),
            getString(R.string.rename),
            getString(R.string.msg_song_title_empty),
            new DialogUtils.InputCallback() {
              @Override
              public void onInput(String name) {
                // The return value is treated as a count: only when it is above zero is the
                // in-memory name changed and the list redrawn, so the screen never shows a name
                // the store rejected.
                if (MediaHelper.renamePlaylist(getContext(), playlists.get(selectedIndex).getId(), name) > 0) {
                  playlists.get(selectedIndex).setName(name);
                  playlistAdapter.notifyDataSetChanged();
                  ToastUtils.showToast(getContext(), getString(R.string.msg_rename_playlist_success), Toast.LENGTH_SHORT);
                } else {
                  ToastUtils.showToast(getContext(), getString(R.string.msg_rename_playlist_failed), Toast.LENGTH_SHORT);
                }
              }
            });
  }

  @Override
  public void onDelete() {
    DialogUtils.showConfirmDialog(getActivity(), getString(R.string.delete),
            getString(R.string.msg_confirm_delete_playlist), new DialogUtils.ConfirmListener() {
              @Override
              public void onConfirm() {
                // The row is removed only after a positive count; remove(int) drops the entry at
                // selectedIndex, and a full redraw follows because every later row shifts up one
                // position.
                if (MediaHelper.deletePlaylist(getActivity(), playlists.get(selectedIndex).getId()) > 0) {
                  playlists.remove(selectedIndex);
                  playlistAdapter.notifyDataSetChanged();
                  ToastUtils.showToast(getActivity(), getString(R.string.msg_delete_playlist_success), Toast.LENGTH_SHORT);
                } else {
                  ToastUtils.showToast(getActivity(), getString(R.string.msg_delete_playlist_failed), Toast.LENGTH_SHORT);
                }
              }
            });
  }
}
