package com.SoldeDex.andapps14;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.SoldeDex.andapps14.CacheItem.CacheState;

import java.util.Date;

/**
 * Shows a playlist's episodes, a row each: title, date, duration, the episode's state in the
 * download cache with its download or saved-position progress, and a play or pause mark on the
 * playlist's current track while it plays or is paused. A tap goes to the click listener; a long
 * press opens the row's context menu, which the context-menu listener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /** Told which row was tapped. */
    public interface EpisodeClickListener {

        void onEpisodeClick(int position);
    }

    /**
     * Fills a row's context menu. The items carry the row's position as their id, which is how
     * onContextItemSelected finds the row.
     */
    public interface ContextMenuListener {

        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;

    private final EpisodeClickListener clickListener;

    private final ContextMenuListener menuListener;

    private final int rowLayoutRes;

    private Playlist playlist;

    private CacheStatusSource cacheStatusSource;

    public PlaylistAdapter(Context context, EpisodeClickListener clickListener,
            ContextMenuListener menuListener, Playlist playlist,
            CacheStatusSource cacheStatusSource, int rowLayoutRes) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cacheStatusSource = cacheStatusSource;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** Null shows the rows without cache state, as before the cache service is bound. */
    public void setCacheStatusSource(CacheStatusSource cacheStatusSource) {
        this.cacheStatusSource = cacheStatusSource;
        notifyDataSetChanged();
    }

    /** The episode of a row, or null. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(context).inflate(rowLayoutRes, parent, false);
        final RowHolder holder = new RowHolder(row);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getAdapterPosition gives the row's current position, which is
                // RecyclerView.NO_POSITION (-1) while the row is being removed.
                clickListener.onEpisodeClick(holder.getAdapterPosition());
            }
        });
        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                // The position follows the same rule as for clicks.
                menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // A null playlist gives zero rows, so binding happens only with a playlist set.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);

        // A date the parser knows is shown relative to now, any other as the feed gives it.
        Date date = DateParser.parse(item.date);
        show(holder.date, date == null ? item.date : DateUtils.getRelativeTimeSpanString(
                date.getTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH));
        // Durations are in seconds and the formatter takes milliseconds, so 90 s is passed as
        // 90000.
        show(holder.duration, item.duration > 0 ? TimeFormatter.formatTime(item.duration * 1000) : null);

        // Without a cache source, every row shows the NONE state and no heard progress.
        CacheState state = cacheStatusSource != null ? cacheStatusSource.getStatus(item.uri) : CacheState.NONE;
        int progress = cacheStatusSource != null ? cacheStatusSource.getProgress(item.uri) : -1;
        show(holder.status, state.getLabel(context));
        // A queued or downloading episode shows an indeterminate bar, whatever its heard progress.
        if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
            holder.progress.setIndeterminate(true);
            holder.progress.setVisibility(View.VISIBLE);
        } else if (progress > 0 && item.duration > 0) {
            // How far the episode has been heard.
            holder.progress.setIndeterminate(false);
            // The maximum is in milliseconds, so progress is too: a 30-minute episode has a
            // maximum of 1800000.
            holder.progress.setMax(item.duration * 1000);
            holder.progress.setProgress(progress);
            holder.progress.setVisibility(View.VISIBLE);
        } else {
            holder.progress.setVisibility(View.GONE);
        }

        boolean current = playlist.isCurrentIndex(position);
        // Activated marks the current row even when nothing is playing.
        holder.itemView.setActivated(current);
        // Preparing already shows the play mark.
        if (current && (playlist.state == AudioService.PlaybackState.Playing
                || playlist.state == AudioService.PlaybackState.Preparing)) {
            holder.playing.setImageResource(android.R.drawable.ic_media_play);
            holder.playing.setVisibility(View.VISIBLE);
        } else if (current && playlist.state == AudioService.PlaybackState.Paused) {
            holder.playing.setImageResource(android.R.drawable.ic_media_pause);
            holder.playing.setVisibility(View.VISIBLE);
        } else {
            holder.playing.setVisibility(View.GONE);
        }
    }

    /** Sets the text, hiding the view when there is none. */
    private static void show(TextView view, CharSequence text) {
        view.setText(text);
        // Empty text hides the view just as null does.
        view.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
    }

    /** The views of one row. */
    static class RowHolder extends RecyclerView.ViewHolder {

        final TextView title;

        final TextView date;

        final TextView duration;

        final TextView status;

        final ProgressBar progress;

        final ImageView playing;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title_text);
            date = (TextView) row.findViewById(R.id.date_text);
            duration = (TextView) row.findViewById(R.id.time_total);
            status = (TextView) row.findViewById(R.id.status_text);
            progress = (ProgressBar) row.findViewById(R.id.download_progress);
            playing = (ImageView) row.findViewById(R.id.now_playing);
        }
    }
}
