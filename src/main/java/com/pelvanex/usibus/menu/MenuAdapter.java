/*
 * Shows a navigation menu as one flat list: a header, one cell per station, a separator, then four
 * fixed text items. Each CellData carries a ViewTypes value that getItemViewType hands to
 * RecyclerView and onCreateViewHolder maps back to a layout and holder. Selection lives in
 * selectedPosition together with each cell's isSelected flag; setActiveStationIndex and the click
 * handlers both move it, and updateUI paints the selected cell's background. Clicks on station and
 * text cells are reported to the RecyclerSelectListener, and the highlight moves only while a
 * listener is set.
 */
package com.pelvanex.usibus.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvanex.usibus.R;
import com.pelvanex.usibus.core.Station;

import java.util.ArrayList;

public class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.ViewHolder> {

    private RecyclerSelectListener selectListener;
    public void setSelectListener(RecyclerSelectListener selectListener) {
        this.selectListener = selectListener;
    }

    /**
     * Both methods fire for one click: first with the adapter position, where the header is 0 and
     * the first station is 1, then with the CellData at that position.
     */
    public interface RecyclerSelectListener {
        void onRecyclerItemSelected(int position);
        void onRecyclerItemSelectedObject(Object object);
    }

    /**
     * An index into cellData, not into the station list; -1 means nothing is selected yet.
     */
    int selectedPosition = -1;
    /**
     * Order after construction: 0 header, 1 to n stations, n+1 separator, n+2 to n+5 text items.
     */
    ArrayList<CellData> cellData = new ArrayList<>();
    Context context;

    /**
     * activeStationIndex is zero-based into stationList; with three stations, index 2 selects cell
     * position 3.
     */
    public MenuAdapter(Context context, ArrayList<Station> stationList, int activeStationIndex) {
        this.context = context;

        cellData.add(new CellData(ViewTypes.HEADER));

        for (Station station : stationList) {
            cellData.add(new CellData(station));
        }

        cellData.add(new CellData(ViewTypes.SEPARATOR));
        cellData.add(new CellData("App Bewerten"));
        cellData.add(new CellData("Kontakt"));
        cellData.add(new CellData("Datenschutz"));
        cellData.add(new CellData("Impressum"));
        this.setActiveStationIndex(activeStationIndex);
    }

    public void setActiveStationIndex(int activeStationIndex) {
        if (selectedPosition >= 0)
            cellData.get(selectedPosition).isSelected = false;

        // The +1 skips the header, so station 0 maps to position 1; an index of stationList.size()
        // or more makes get throw IndexOutOfBoundsException.
        selectedPosition = activeStationIndex+1;
        cellData.get(selectedPosition).isSelected = true;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return cellData.size();
    }

    // Bind data to UI elements.
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Listeners are attached once per holder in onCreateViewHolder, so they read this field at
        // click time to get the row the recycled holder shows now.
        holder.position = position;
        CellData data = cellData.get(position);
        if (holder instanceof ViewHolderStation) {
            ((ViewHolderStation) holder).updateUI(context, data);
        }
        // ViewHolderNormal extends ViewHolderStation, so a normal holder passes both checks and
        // its override runs twice with the same data.
        if (holder instanceof ViewHolderNormal) {
            ((ViewHolderNormal) holder).updateUI(context, cellData.get(position));
        }
    }

    // The view type is the value of the cell's ViewTypes entry.
    @Override
    public int getItemViewType(int position) {
        // Values 1 to 4 serve as view type ids; header and separator holders bind nothing.
        return cellData.get(position).getType().getValue();
    }

    // Create the views for header, station, normal and separator cells.
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == ViewTypes.SEPARATOR.getValue()) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.main_menu_separator,
                    parent, false);
            return new ViewHolderSeparator(view);
        } else if (viewType == ViewTypes.HEADER.getValue()) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.main_menu_header,
                    parent, false);
            return new ViewHolderHeader(view);
        } else if (viewType == ViewTypes.STATION.getValue()) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.main_menu_item,
                    parent, false);
            final ViewHolderStation holder = new ViewHolderStation(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (selectListener != null) {
                        selectListener.onRecyclerItemSelected(holder.position);
                        selectListener.onRecyclerItemSelectedObject(cellData.get(holder.position));

                        // Only the old and new rows are redrawn instead of the whole list; the old
                        // flag is cleared only when previousPosition is above 0.
                        int previousPosition = selectedPosition;
                        if (previousPosition > 0) // Reset previous.
                            cellData.get(previousPosition).isSelected = false;
                        selectedPosition = holder.position;
                        cellData.get(holder.position).isSelected = true;
                        notifyItemChanged(holder.position);
                        notifyItemChanged(previousPosition);
                    }
                }
            });
            return holder;
        } else if (viewType == ViewTypes.NORMAL.getValue()) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.main_menu_item,
                    parent, false);
            final ViewHolderNormal holder = new ViewHolderNormal(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (selectListener != null) {
                        selectListener.onRecyclerItemSelected(holder.position);
                        selectListener.onRecyclerItemSelectedObject(cellData.get(holder.position));
                        int previousPosition = selectedPosition;
                        if (previousPosition > 0) // Reset previous.
                            cellData.get(previousPosition).isSelected = false;
                        selectedPosition = holder.position;
                        cellData.get(holder.position).isSelected = true;
                        notifyItemChanged(holder.position);
                        notifyItemChanged(previousPosition);
                    }
                }
            });
            return holder;
        }
        // getItemViewType only returns the four ViewTypes values, each handled above.
        return null;
    }

    // ViewHolder
    abstract static class ViewHolder extends RecyclerView.ViewHolder {
        int position;
        public ViewHolder(View view) {
            super(view);
        }
    }

    // ViewHolder Header
    static class ViewHolderHeader extends ViewHolder {
        public ViewHolderHeader(View view) {
            super(view);
        }
    }

    // Separator
    static class ViewHolderSeparator extends ViewHolder {
        public ViewHolderSeparator(View view) {
            super(view);
        }
    }

    // ViewHolder Item
    static class ViewHolderStation extends ViewHolder {
        TextView textView;
        ImageView imageView;
        RelativeLayout focusBackground;

        public ViewHolderStation(View view) {
            super(view);
            focusBackground = view.findViewById(R.id.focusBackground);
            imageView = view.findViewById(R.id.imageView);
            textView = view.findViewById(R.id.textView);
        }

        /**
         * Station is null for text cells, so title and icon are set only for stations; the
         * background is repainted from isSelected on every bind because holders are reused.
         */
        public void updateUI(Context context, CellData cellData) {
            if (cellData.getStation() != null) {
                textView.setText(cellData.getStation().getStationTitle());
                imageView.setImageDrawable(context.getResources().getDrawable(cellData.getStation().getTabIcon()));
            }
            if (cellData.isSelected())
                focusBackground.setBackgroundColor(context.getResources().getColor(R.color.menuBackgroundColor));
            else
                focusBackground.setBackgroundColor(context.getResources().getColor(R.color.clearcolor));
        }
    }

    // ViewHolder for the text-only items below the separator
    static class ViewHolderNormal extends ViewHolderStation {
        public ViewHolderNormal(View view) {
            super(view);
        }

        @Override
        public void updateUI(Context context, CellData cellData) {
            super.updateUI(context, cellData);
            // INVISIBLE hides the station icon the shared layout holds while keeping its space.
            if (cellData.getTitle() != null) {
                textView.setText(cellData.title);
                imageView.setVisibility(View.INVISIBLE);
            }
        }
    }

    enum ViewTypes {
        HEADER(1),
        STATION(2),
        NORMAL(3),
        SEPARATOR(4);

        private final int value;

        ViewTypes(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    /**
     * Exactly one constructor runs, so a cell holds a station, a title or neither, and its type
     * follows from which one was used.
     */
    public static class CellData {
        Station station;
        String title;
        boolean isSelected = false;
        boolean isSelectable = false;

        ViewTypes type;

        /**
         * Used for the header and separator, which carry neither station nor title.
         */
        public CellData(ViewTypes type) {
            this.type = type;
        }

        public CellData(Station station) {
            this.type = ViewTypes.STATION;
            this.station = station;
        }

        public CellData(String title) {
            this.type = ViewTypes.NORMAL;
            this.title = title;
        }

        /**
         * Returns this so the call can be chained onto a constructor.
         */
        public CellData setSelectable(boolean selectable) {
            isSelectable = selectable;
            return this;
        }

        public ViewTypes getType() {
            return type;
        }
        public Station getStation() { return station; }
        public String getTitle() { return title; }
        public boolean isSelected() { return isSelected; }
        public boolean isSelectable() { return isSelectable; }
    }

}
