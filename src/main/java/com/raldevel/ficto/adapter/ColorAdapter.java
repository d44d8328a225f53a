/*
 * RecyclerView adapter for the swatches of one product type. Each initialize method clears the
 * Color list, refills it with a fixed set of titles, records the product type in currentFilter and
 * redraws. onBindViewHolder turns currentFilter and each title into an image address, loads it
 * into the row's ImageView with Glide, and sends taps to the ClickListener with fromUser set to
 * true. Lips and blush entries also carry a hex code, while the other sets leave hexCode null.
 */
package com.raldevel.ficto.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.raldevel.ficto.R;

import java.util.ArrayList;

public class ColorAdapter extends RecyclerView.Adapter<ColorAdapter.ColorViewHolder> {
    private static final String TAG = "ColorAdapter";
    private int currentSelectedItem = 0;
    /**
     * Names the folder that image addresses are built from; the initialize methods set it to the
     * productType they are given.
     */
    private String currentFilter = "";

    private ArrayList<Color> colors = new ArrayList<Color>();

    private ClickListener clickListener;

    public interface ClickListener {
        void clicked(Color color, int position, boolean fromUser);
    }

    public void setCurrentSelectedItem(int currentSelectedItem) {
        this.currentSelectedItem = currentSelectedItem;
        notifyDataSetChanged();
    }

    /* Initialize No Filter */
    public void initializeNoFilterColors() {
        // Leaves the list empty, so getItemCount is 0 and no row is bound. The literal string
        // "null" is stored, not a null reference, so equals calls on currentFilter stay valid.
        colors.clear();
        currentFilter = "null";
        notifyDataSetChanged();
    }

    /* Initialize Lips Filters */
    public void initializeLipsColors(String productType) {
        colors.clear();
        // Each title is the hex code without its leading '#', so the image name matches the hex
        // code; getHexCode returns the form with '#'.
        Color lips0 = new Color("882231");
        lips0.setHexCode("#882231");
        colors.add(lips0);
        Color lips1 = new Color("7e0f45");
        lips1.setHexCode("#7e0f45");
        colors.add(lips1);
        Color lips2 = new Color("b41f23");
        lips2.setHexCode("#b41f23");
        colors.add(lips2);
        Color lips3 = new Color("a4565b");
        lips3.setHexCode("#a4565b");
        colors.add(lips3);
        Color lips4 = new Color("803528");
        lips4.setHexCode("#803528");
        colors.add(lips4);
        currentFilter = productType;
        notifyDataSetChanged();
    }

    /* Initialize BLUSH Filters */
    public void initializeBlushColors(String productType) {
        colors.clear();
        Color blushone = new Color("EE566E");
        blushone.setHexCode("#EE566E");
        colors.add(blushone);
        Color blushtwo = new Color("F6938D");
        blushtwo.setHexCode("#F6938D");
        colors.add(blushtwo);
        Color blushthree = new Color("95324C");
        blushthree.setHexCode("#95324C");
        colors.add(blushthree);
        currentFilter = productType;
        notifyDataSetChanged();
    }

    /* Initialize Kajal Filters */
    public void initializeKajalColors(String productType) {
        colors.clear();
        // In this set and in the eyeliner, eyeshadow, hair and nail sets no hex code is set, so
        // getHexCode returns null for these entries.
        colors.add(new Color("black"));
        colors.add(new Color("brown"));
        colors.add(new Color("blue"));
        colors.add(new Color("darkgreen"));
        colors.add(new Color("skyblue"));
        colors.add(new Color("purple"));
        currentFilter = productType;
        notifyDataSetChanged();
    }

    /* Initialize Eyeliner Filters */
    public void initializeEyelinerColors(String productType) {
        colors.clear();
        colors.add(new Color("brown"));
        colors.add(new Color("skyblue"));
        colors.add(new Color("purple"));
        colors.add(new Color("maroon"));
        currentFilter = productType;
        notifyDataSetChanged();
    }

    /* Initialize EYESHADOW Filters */
    public void initializeEyeShadowColors(String productType) {
        colors.clear();
        colors.add(new Color("pink"));
        colors.add(new Color("red"));
        colors.add(new Color("purple"));
        colors.add(new Color("skyblue"));
        colors.add(new Color("violetblue"));
        currentFilter = productType;
        notifyDataSetChanged();
    }

    /* Initialize Hair Filters */
    public void initializeHairColors(String productType) {
        colors.clear();
        colors.add(new Color("orange"));
        colors.add(new Color("brown"));
        colors.add(new Color("purple"));
        colors.add(new Color("red"));
        currentFilter = productType;
        notifyDataSetChanged();
    }

    /* Initialize NAIL Filters */
    public void initializeNailColors(String productType) {
        colors.clear();
        // Position 0 must stay the nail "no filter" icon: onBindViewHolder loads position 0 as a
        // png and every later nail entry as a jpg.
        colors.add(new Color("ic_nofilter"));
        colors.add(new Color("texture1"));
        colors.add(new Color("texture2"));
        colors.add(new Color("texture3"));
        colors.add(new Color("texture4"));
        colors.add(new Color("texture5"));
        colors.add(new Color("texture6"));
        colors.add(new Color("texture7"));
        colors.add(new Color("texture8"));
        colors.add(new Color("texture10"));
        colors.add(new Color("texture12"));
        currentFilter = productType;
        notifyDataSetChanged();
    }


    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public ColorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = View.inflate(parent.getContext(), R.layout.item_view_filter, null);
        return new ColorViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ColorViewHolder holder, final int position) {
        final Color color = colors.get(position);
        // Worked example: after initializeNailColors("nail"), position 0 resolves to
        // nail/ic_nofilter.png and position 3 to nail/texture3.jpg under the separate asset
        // folder. For any other product type p and title t, the path ends in p/t.png with a
        // max-age query.
        String url = "https://assets.example/shared/colors/" + currentFilter + "/" + color.title + ".png?max-age=9000";
        // The check is on the exact string "nail", so only that product type uses the separate
        // folder and the png/jpg split.
        if (currentFilter.equals("nail")) {
            // the first nail entry is the "no filter" icon, stored as png
            if (position == 0)
                url = "https://assets.example/shared/client_test/assets/" + currentFilter + "/" + color.title + ".png";
            else
                url = "https://assets.example/shared/client_test/assets/" + currentFilter + "/" + color.title + ".jpg";
        }
        Glide.with(holder.iconView).load(url).into(holder.iconView);
        // The lambda keeps the position from this bind. setClickListener must have been called
        // before the first tap.
        holder.iconView.setOnClickListener(v -> clickListener.clicked(color, position, true));
    }

    /**
     * Throws IndexOutOfBoundsException for positions outside 0 to getItemCount() - 1, as does
     * getTitle.
     */
    public Color getColor(int position) {
        return colors.get(position);
    }

    @Override
    public int getItemCount() {
        return colors.size();
    }

    public class ColorViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;

        public ColorViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.iconImage);
        }
    }

    public String getTitle(int position) {
        return colors.get(position).title;
    }

    /**
     * One swatch: title names the image file, and hexCode is set only where an initialize method
     * calls setHexCode.
     */
    public class Color {
        String title;
        String hexCode;


        public Color(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }

        public String getHexCode() {
            return hexCode;
        }

        public void setHexCode(String hexCode) {
            this.hexCode = hexCode;
        }
    }
}
