/*
 * Supplies the row of beauty-mode tabs to a RecyclerView. The constructor builds the list once:
 * Face, Nail, and Hair unless the device model matches one of four listed codes. Each row shows
 * its title, and the row at currentSelectedItem is drawn as selected. A tap passes the row's mode
 * and position to the ClickListener given through setClickListener, but the adapter does not move
 * the highlight itself, so the caller moves it with setCurrentSelectedItem.
 */
package com.raldevel.ficto.adapter;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.raldevel.ficto.R;
import com.raldevel.ficto.utils.BaseLineTextView;

import java.util.ArrayList;

public class ModeAdapter extends RecyclerView.Adapter<ModeAdapter.ModeViewHolder> {

    // list of modes
    private ArrayList<Mode> modes = new ArrayList<>();
    private ClickListener clickListener;
    /**
     * Index of the highlighted row; it starts at 0, the Face entry. It is not range-checked, so a
     * value outside 0..size-1 leaves every row drawn unselected.
     */
    private int currentSelectedItem = 0;

    /**
     * A full redraw is used so that the old tab loses its highlight and the new one gains it in
     * one pass.
     */
    public void setCurrentSelectedItem(int currentSelectedItem) {
        this.currentSelectedItem = currentSelectedItem;
        notifyDataSetChanged();
    }

    public int getCurrentSelectedItem() {
        return currentSelectedItem;
    }

    public ModeAdapter(){
        initializeModes();
    }

    /**
     * The order of the adds fixes the positions: Face 0, Nail 1, and Hair 2 when it is present.
     */
    private void initializeModes(){
        modes.add(new Mode(BeautyMode.FACE, "Face"));
        modes.add(new Mode(BeautyMode.NAIL, "Nail"));

        // If Build.MODEL contains any of these four codes, Hair is left out and the list has two
        // entries. OfferingCardAdapter runs the same check, so both lists agree.
        if(!(Build.MODEL.contains("SM-G981") || Build.MODEL.contains("SM-G986")
                || Build.MODEL.contains("SM-G980") || Build.MODEL.contains("SM-G988"))){
            modes.add(new Mode(BeautyMode.HAIR, "Hair"));
        }
    }

    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @NonNull
    @Override
    public ModeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = View.inflate(parent.getContext(), R.layout.itemview_mode, null);
        return new ModeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ModeViewHolder holder, final int position) {
        final Mode mode = modes.get(position);
        holder.modeName.setText(mode.title);

        // Both branches set both the background and the text color because rows are recycled. A
        // reused row would otherwise keep the look of the row it last showed.
        if(position == currentSelectedItem){
            holder.modeName.setBackground(holder.modeName.getResources().getDrawable(R.drawable.rounded_selected_tab));
            holder.modeName.setTextColor(holder.modeName.getResources().getColor(R.color.white));
        } else {
            holder.modeName.setBackgroundColor(holder.modeName.getResources().getColor(R.color.white));
            holder.modeName.setTextColor(holder.modeName.getResources().getColor(R.color.black));
        }

        holder.modeName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is the one captured when the row was bound. The third argument is
                // always true from here.
                clickListener.clicked(mode.beautyMode, position, true);
            }
        });
    }

    /**
     * Maps a position to its mode, for example 2 to HAIR when Hair is listed. A position past the
     * end makes the list throw IndexOutOfBoundsException.
     */
    public BeautyMode getBeautyMode(int position){
        return modes.get(position).beautyMode;
    }

    @Override
    public int getItemCount() {
        return modes.size();
    }

    public class ModeViewHolder extends RecyclerView.ViewHolder{

        BaseLineTextView modeName;

        public ModeViewHolder(@NonNull View itemView) {
            super(itemView);
            modeName = itemView.findViewById(R.id.modeName);
        }
    }


    /**
     * Interface to listen click on any item
     */
    public interface ClickListener {
        void clicked(BeautyMode beautyMode, int position, boolean isClicked);
    }

    public class Mode {
        BeautyMode beautyMode;
        String title;

        public Mode(BeautyMode beautyMode, String title) {
            this.beautyMode = beautyMode;
            this.title = title;
        }
    }

    /**
     * Enum for Beauty Modes
     */
    public enum BeautyMode {
        FACE,
        NAIL,
        HAIR
    }
}
