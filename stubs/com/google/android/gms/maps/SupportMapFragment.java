// Stand-in for the Maps SDK's map fragment (the map renderer does not run here): a plain green
// view, whose getMap() gives the GoogleMap stand-in that keeps what the screen tells it.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
    private GoogleMap mapa;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View vista = new View(getActivity());
        vista.setBackgroundColor(Color.rgb(200, 230, 200));
        mapa = new GoogleMap(vista);
        return vista;
    }

    public GoogleMap getMap() {
        return mapa;
    }
}
