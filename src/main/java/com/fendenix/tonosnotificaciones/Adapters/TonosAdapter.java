/*
 * Binds each tone row of the list that has ads mixed in: its name, a heart showing whether the
 * tone is a favourite, and a tinted background for the selected tone. Taps on the heart go to the
 * Listener with both the list position and the data index; the adapter itself does not change
 * favourites.
 */
package com.fendenix.tonosnotificaciones.Adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendenix.tonosnotificaciones.Database.FavoritosDao;
import com.fendenix.tonosnotificaciones.Model.Tono;
import com.fendenix.tonosnotificaciones.R;

import java.util.ArrayList;

public class TonosAdapter extends BaseTonosAdapter {

    protected final Listener mListener;
    private static final int DEFAULT_COLOR = Color.WHITE;
    /**
     * Opaque tint for the row whose data index equals getDataSelection.
     */
    private static final int SELECTED_COLOR = Color.argb(255, 209, 215, 236);

    public TonosAdapter(Context context, Listener listener, ArrayList<Tono> data) {
        super(context, data);
        this.mListener = listener;
    }

    @Override
    protected View getToneView(final int adapterPosition, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder holder;
        if (rowView == null) {
            rowView = LayoutInflater.from(parent.getContext())
              .inflate(R.layout.item_tono_new2, parent, false);

            holder = new ViewHolder();
            holder.nameTextView = rowView.findViewById(R.id.menuItem);
            holder.likeImageView = rowView.findViewById(R.id.ivLike);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        // Turns the list position into a data index; the base class calls this only for tone rows,
        // so the index is not negative.
        final int dataPosition = getDataPosition(adapterPosition);
        Tono tone = getData().get(dataPosition);
        holder.nameTextView.setText(tone.getNombre());
        final View finalConvertView = rowView;
        // A new listener is set on every bind, so a recycled row reports its current positions,
        // not those of the tone it showed before.
        holder.likeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onLikeClick(TonosAdapter.this, finalConvertView, adapterPosition, dataPosition);
                }
            }
        });
        // Queries the favourites table on each bind; a row matching either the id or the name
        // counts as a favourite.
        boolean isFavorito = FavoritosDao.getInstance(getContext()).get(tone.getId(), tone.getNombre()) != null;
        holder.likeImageView.setImageResource((isFavorito) ? R.drawable.ic_heart_check : R.drawable.ic_heart_dark);
        rowView.findViewById(R.id.container).setBackgroundColor(
                (getDataSelection() == -1 || dataPosition != getDataSelection()) ? DEFAULT_COLOR : SELECTED_COLOR);
        return rowView;
    }

    public interface Listener {
        /**
         * position is the list position, and dataPosition is the index into getData().
         */
        void onLikeClick(TonosAdapter adapter ,View view, int position, int dataPosition);
    }

    private static class ViewHolder {
        private ImageView likeImageView;
        private TextView nameTextView;
    }
}
