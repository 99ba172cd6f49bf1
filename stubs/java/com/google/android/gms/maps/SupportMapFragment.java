// Stand-in de com.google.android.gms.maps.SupportMapFragment (Google Maps SDK): un Fragment de androidx cuya
// vista está vacía y que entrega su GoogleMap cuando ya existe la vista.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private final GoogleMap mapa = new GoogleMap();
    private final List<OnMapReadyCallback> pendientes = new ArrayList<OnMapReadyCallback>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new View(inflater.getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        entregaMapa();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        pendientes.add(callback);
        if (getView() != null) {
            entregaMapa();
        }
    }

    private void entregaMapa() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                while (!pendientes.isEmpty()) {
                    pendientes.remove(0).onMapReady(mapa);
                }
            }
        });
    }
}
