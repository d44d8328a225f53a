/*
 * Supplies the home screen's offering cards to a RecyclerView. The constructor builds Face and
 * Nail cards, plus a Hair card unless the device model matches one of four listed codes. Each
 * bound card shows its title, its description resource and its image resource. A tap passes only
 * the card's BeautyMode to the OnClickListener given to the constructor. setData swaps the whole
 * list and redraws it.
 */
package com.raldevel.ficto.adapter;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.raldevel.ficto.R;
import com.raldevel.ficto.utils.BaseLineTextView;

import java.util.ArrayList;

public class OfferingCardAdapter extends RecyclerView.Adapter<OfferingCardAdapter.OfferingCardViewHolder> {

    private ArrayList<OfferingCard> offeringCards = new ArrayList<>();
    private OnClickListener clickListener;

    /**
     * The listener given here is the only one the adapter ever uses; there is no setter to replace
     * it.
     */
    public OfferingCardAdapter(OnClickListener clickListener){
        setData(createOfferings());
        this.clickListener = clickListener;
    }

    /**
     * Add offerings to adapter
     */
    public ArrayList<OfferingCard> createOfferings(){
        ArrayList<OfferingCard> offeringCardArrayList = new ArrayList<>();
        offeringCardArrayList.add(new OfferingCard("Face", R.string.face_card_description, R.drawable.face_bg, ModeAdapter.BeautyMode.FACE));
        offeringCardArrayList.add(new OfferingCard("Nail", R.string.nail_card_description, R.drawable.hand_bg, ModeAdapter.BeautyMode.NAIL));

        // This is the same model check ModeAdapter uses, so the home screen offers a Hair card
        // exactly when the mode tabs list Hair.
        if(!(Build.MODEL.contains("SM-G981") || Build.MODEL.contains("SM-G986")
                || Build.MODEL.contains("SM-G980") || Build.MODEL.contains("SM-G988"))){
            offeringCardArrayList.add(new OfferingCard("Hair", R.string.hair_card_description, R.drawable.hair_bg, ModeAdapter.BeautyMode.HAIR));
        }

        return offeringCardArrayList;
    }

    /**
     * The given list is stored as is, not copied. Later changes the caller makes to it show up on
     * the next bind, but without a redraw signal.
     */
    public void setData(ArrayList<OfferingCard> offeringCardArrayList) {
        offeringCards = offeringCardArrayList;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public OfferingCardViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = View.inflate(parent.getContext(), R.layout.home_layout_cardview, null);
        return new OfferingCardViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull OfferingCardViewHolder holder, int position) {
        final OfferingCard card = offeringCards.get(position);
        holder.title.setText(card.title);
        // Description and image are resource ids, which setText(int) and setImageResource resolve
        // at bind time. The title is a plain string.
        holder.description.setText(card.descriptionResId);
        holder.image.setImageResource(card.imageResId);

        holder.parentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The card is captured per bind, so each listener reports the mode of the card it
                // was bound to.
                clickListener.clickedOnOfferingCard(card.beautyMode);
            }
        });
    }

    @Override
    public int getItemCount() {
        return offeringCards.size();
    }

    /**
     * Looks up its four views once per inflated row, so binding does not repeat the findViewById
     * calls.
     */
    class OfferingCardViewHolder extends RecyclerView.ViewHolder {

        private BaseLineTextView title;
        private BaseLineTextView description;
        private ImageView image;
        private View parentLayout;

        public OfferingCardViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.offeringsCardTitle);
            description = itemView.findViewById(R.id.offeringsCardDescription);
            image = itemView.findViewById(R.id.offeringsCardImage);
            parentLayout = itemView.findViewById(R.id.parentLayout);
        }
    }

    /**
     * A plain value holder. Its private fields are still readable by the adapter because the class
     * is nested inside it.
     */
    public class OfferingCard {
        private String title;
        private int descriptionResId;
        private int imageResId;
        private ModeAdapter.BeautyMode beautyMode;

        public OfferingCard(String title, int descriptionResId, int imageResId, ModeAdapter.BeautyMode beautyMode) {
            this.title = title;
            this.descriptionResId = descriptionResId;
            this.imageResId = imageResId;
            this.beautyMode = beautyMode;
        }

    }

    /**
     * The receiver gets only the mode, not the card's position.
     */
    public interface OnClickListener{
        void clickedOnOfferingCard(ModeAdapter.BeautyMode beautyMode);
    }
}
