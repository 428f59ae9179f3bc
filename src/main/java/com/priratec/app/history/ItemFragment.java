/*
 * Hosts the saved-plate list. onCreateView builds a RecyclerView over LicensePlateContent.ITEMS
 * and passes it the listener that onAttach took from the host context, so attaching must come
 * before the view is created.
 */
package com.priratec.app.history;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The list of saved plates. Its view is the RecyclerView itself; the hosting activity is its
 * listener.
 */
public class ItemFragment extends Fragment {

    private OnListFragmentInteractionListener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recyclerView = new RecyclerView(inflater.getContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        // The adapter keeps ITEMS itself, not a copy, so later changes to that list show in the
        // rows once the adapter is told of them.
        recyclerView.setAdapter(new LicensePlateRecyclerViewAdapter(LicensePlateContent.ITEMS, mListener));
        return recyclerView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException when the hosting activity does not implement
        // OnListFragmentInteractionListener.
        mListener = (OnListFragmentInteractionListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Only the fragment's reference is cleared here; an adapter that was built earlier still
        // holds the listener in its own final field.
        mListener = null;
    }

    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(LicensePlate item);

        void onListReportButton(LicensePlate item);
    }
}
