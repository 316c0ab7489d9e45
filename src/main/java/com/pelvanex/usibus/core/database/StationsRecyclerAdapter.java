/*
 * A RecyclerView adapter that shows one row per station with its next trip and the time left.
 * setCellData swaps in a new list and redraws every row. There is one view type: each row inflates
 * listviewitem_station, and ViewHolderStation fills it from a CellData. A null distance shows the
 * all_gone string, and a null trip leaves the bus name and destination blank.
 */
package com.pelvanex.usibus.core.database;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvanex.usibus.R;
import com.pelvanex.usibus.core.Station;
import com.pelvanex.usibus.core.Trip;

import java.util.ArrayList;

/**
 * Adapter für Stationsliste
 */
public class StationsRecyclerAdapter  extends RecyclerView.Adapter<StationsRecyclerAdapter.ViewHolder> {


    private Context context;
    private ArrayList<CellData> cellData = new ArrayList<>();


    public StationsRecyclerAdapter(Context context, ArrayList<CellData> cd) {
        this.context = context;
        setCellData(cd);
    }

    /**
     * Keeps the caller's list itself. Later changes to it show only when rows are bound again or
     * this is called.
     */
    public void setCellData(ArrayList<CellData> cd) {
        this.cellData = cd;
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return cellData.size();
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // onCreateViewHolder always builds a ViewHolderStation, so this cast holds for every row.
        if(holder instanceof ViewHolderStation) {
            ViewHolderStation viewHolderStation = (ViewHolderStation) holder;
            viewHolderStation.updateUI(context,cellData.get(position));
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.listviewitem_station, parent, false);
        return new ViewHolderStation(v);

    }

    static class ViewHolder extends RecyclerView.ViewHolder   {

        public ViewHolder(View v) {
            super(v);
        }
    }


    @Override
    public int getItemViewType(int position) {
        return 0;
    }


    /**
     * distance is ready-made display text and is shown as is. trip may be null when no departure
     * exists.
     */
    public static class CellData {

        private Station station;
        private Trip trip;
        private String distance;


        public CellData(Station station, Trip trip, String distance) {
            this.station = station;
            this.trip = trip;
            this.distance = distance;
        }
    }

    public static class ViewHolderStation extends ViewHolder {

        TextView stationName;
        TextView time;
        TextView name;
        TextView destination;
        ImageView backgroundImage;

        public ViewHolderStation(View v) {
            super(v);
            stationName =  v.findViewById(R.id.stationName);
            time =  v.findViewById(R.id.time);
            name =  v.findViewById(R.id.name);
            destination =  v.findViewById(R.id.destination);
            backgroundImage =  v.findViewById(R.id.backgroundImage);
        }

        /**
         * Both null branches reset every text, so a recycled row keeps nothing from the station it
         * showed before.
         */
        public void updateUI(Context context, CellData cellData) {

            stationName.setText(cellData.station.getStationTitle());
            backgroundImage.setImageResource(cellData.station.getBackgroundImage());

            if (cellData.distance != null) {
                time.setText(cellData.distance);
            } else {
                time.setText(context.getString(R.string.all_gone));
            }

            if (cellData.trip != null) {
                name.setText(cellData.trip.getBusname());
                destination.setText(cellData.trip.getDestination());
            } else {
                name.setText("");
                destination.setText("");
            }

        }

    }


}
