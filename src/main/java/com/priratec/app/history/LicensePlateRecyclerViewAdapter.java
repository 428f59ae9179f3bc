/*
 * Binds LicensePlate entries to history_item rows. onCreateViewHolder inflates a row, and
 * ViewHolder looks up its image, number and button once. onBindViewHolder then fills those views
 * for a position and routes a tap on the row, or on its report button, to the fragment's listener
 * with that row's plate. The list is read at each call and is not copied, so getItemCount follows
 * its current size.
 */
package com.priratec.app.history;

import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.priratec.app.R;

import java.util.List;

/**
 * Shows each plate as a row: its image, its number and a report button.
 */
public class LicensePlateRecyclerViewAdapter extends RecyclerView.Adapter<LicensePlateRecyclerViewAdapter.ViewHolder> {

    private final List<LicensePlate> mValues;
    private final ItemFragment.OnListFragmentInteractionListener mListener;

    public LicensePlateRecyclerViewAdapter(List<LicensePlate> items, ItemFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.history_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final LicensePlate item = mValues.get(position);
        // decodeFile returns null for a file it cannot read, and a null bitmap leaves the image
        // view empty.
        holder.mImageView.setImageBitmap(BitmapFactory.decodeFile(item.PlateImage.getPath()));
        holder.mNumberView.setText(item.PlateNumber);
        // Both listeners are set again on every bind, so a recycled row reports the plate it now
        // shows rather than the plate it was first bound to.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onListFragmentInteraction(item);
            }
        });
        holder.mReportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onListReportButton(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final ImageView mImageView;
        public final TextView mNumberView;
        public final Button mReportButton;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mImageView = view.findViewById(R.id.plate_image);
            mNumberView = view.findViewById(R.id.plate_number);
            mReportButton = view.findViewById(R.id.report_button);
        }
    }
}
