/*
 * Joins several cursors into one RecyclerView list in the order given, with a header row placed
 * before the third cursor's rows when it has any. Item count and view type are recomputed from the
 * cursors' counts on each call, and the view type picks both the layout and the holder class.
 * Binding walks the cursors, subtracting each count until the position falls inside one, then
 * moves that cursor there and fills the row from it.
 */
package com.pelvanex.usibus.core.database;

import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvanex.usibus.R;
import com.pelvanex.usibus.core.Trip;

import java.util.ArrayList;

public class TripRecyclerAdapter extends RecyclerView.Adapter<TripRecyclerAdapter.ViewHolder> {
    /**
     * Indices 0, 1 and 2 are read directly in getItemCount and getItemViewType, so at least three
     * cursors must be set.
     */
    ArrayList<Cursor> cursors = new ArrayList<>();

    enum TripViewType {
        PAST(0),
        TODAY(1),
        TOMORROW(2),
        TOMORROWHEAD(4);
        int value;
        TripViewType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public TripRecyclerAdapter(Cursor... cursors) {
        setCursors(cursors);
    }

    /**
     * A null array leaves the current cursors in place; otherwise the list is replaced and the
     * whole view is refreshed.
     */
    public void setCursors(Cursor... cursors) {
        if(cursors != null) {
            this.cursors.clear();
            for(Cursor cursor : cursors) {
                this.cursors.add(cursor);
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        int c = 0;
        for(Cursor cursor : cursors) {
            c += cursor.getCount();
        }
        if(cursors.get(2).getCount() > 0) {
            c++; //for tomorrow - header
        }
        return c;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int rawPosition) {
        if(viewHolder instanceof ViewHolderTrip) {
            int position = rawPosition;
            if(viewHolder instanceof ViewHolderTomorrow) {
                position--;
            }
            for (Cursor cursor : cursors) {
                if(position >= cursor.getCount()) {
                    position -= cursor.getCount();
                } else {
                    cursor.moveToPosition(position);
                    onBindViewHolderCursor((ViewHolderTrip) viewHolder, cursor);
                    break;
                }
            }
        }
    }

    /**
     * Expects the cursor already moved to the row to show.
     */
    public void onBindViewHolderCursor(ViewHolderTrip viewHolder, Cursor cursor) {
        viewHolder.updateUI(new Trip(cursor));
    }

    @Override
    public int getItemViewType(int position) {
        // With counts 2, 3 and 4, positions 0 to 1 are PAST, 2 to 4 TODAY, 5 the header and 6 to 9
        // TOMORROW.
        if(position < cursors.get(0).getCount()) {
            return TripViewType.PAST.getValue();
        } else if((position - cursors.get(0).getCount()) < cursors.get(1).getCount()){
            return TripViewType.TODAY.getValue();
        } else if(cursors.get(2).getCount() > 0 && position == cursors.get(0).getCount()+cursors.get(1).getCount()) {
            return TripViewType.TOMORROWHEAD.getValue();
        } else {
            return TripViewType.TOMORROW.getValue();
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Past rows get their own layout; today and tomorrow rows share the trip layout, and the
        // tomorrow holder exists so binding can step over the header.
        if(viewType == TripViewType.TOMORROWHEAD.getValue()) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.listviewitem_tomorrow_head, viewGroup, false);
            return new ViewHolderTomorrowHead(v);
        } else if(viewType == TripViewType.PAST.getValue()) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.listviewitem_trip_past, viewGroup, false);
            return new ViewHolderPast(v);
        } else {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.listviewitem_trip, viewGroup, false);
            if (viewType == TripViewType.TOMORROW.getValue()) {
                return new ViewHolderTomorrow(v);
            } else {
                return new ViewHolderTrip(v);
            }
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View view) {
            super(view);
        }
    }

    static class ViewHolderTomorrowHead extends ViewHolder {
        TextView textView;

        public ViewHolderTomorrowHead(View v) {
            super(v);
            textView = v.findViewById(R.id.textView);
        }
    }

    static class ViewHolderTomorrow extends ViewHolderTrip {
        public ViewHolderTomorrow(View v) {
            super(v);
        }
    }

    static class ViewHolderPast extends ViewHolderTrip {
        public ViewHolderPast(View v) {
            super(v);
        }
    }

    static class ViewHolderTrip extends ViewHolder {
        TextView time;
        TextView busname;
        TextView destination;
        TextView passing;

        public ViewHolderTrip(View v) {
            super(v);
            time = v.findViewById(R.id.time);
            busname = v.findViewById(R.id.name);
            destination = v.findViewById(R.id.destination);
            passing = v.findViewById(R.id.passing);
        }

        public void updateUI(Trip trip) {
            time.setText(trip.getTime());
            busname.setText(trip.getBusname());
            destination.setText(trip.getDestination());
            passing.setText(trip.getPassing());
        }
    }
}
