/*
 * Shows the taxi types as a horizontal list above an estimated fare line, and tracks the chosen
 * type as a decrypted type string in mTipoTaxi. The selection changes on a tap, when a scroll
 * settles, or through the adapter's adelante and atras callbacks. Each change calls
 * onTipoTaxiSeleccionado so the host activity can read getTipoTaxi. The host must implement
 * TarifaFragmentListener; it is also told the fragment's measured height after layout, and
 * onPedirTaxi when the request button is pressed. When a scroll settles, the fragment moves one
 * item from where the drag began, in the direction of the last scroll step.
 */
package mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import mx.talvemex.TaxiGtoUsuario.R;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.TipoTaxi;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.Utilerias;


/**
 * A simple {@link Fragment} subclass.
 * Use the {@link TarifaFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class TarifaFragment extends Fragment implements TipoTaxiAdapter.TipoTaxiAdapterListener {

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //region Constantes
    private static final boolean DEBUG = false;
    //endregion
    ////////////////////////////////////////////////////////////////////////////////////////////////
    //region Variables
    private TarifaFragmentListener mListener;
    /**
     * Decrypted type of the selected item, or null when no valid position is selected.
     */
    private String mTipoTaxi;
    private Button btnPedirTaxi;
    private List<TipoTaxi> listaTiposTaxis;
    TipoTaxiAdapter mTipoTaxiAdapter;
    private TextView tvTarifaEstimada;
    private RecyclerView rvSeleccionaTaxi;
    /**
     * The dx of the latest onScrolled call only; its sign gives the scroll direction. It is reset
     * to 0 whenever scrolling goes idle.
     */
    private int deltaXScroll;
    /**
     * Index of the first fully visible item when the current drag began, used as the base for the
     * one-step move.
     */
    private int posicionAnteriorScroll;
    /**
     * Root view height in pixels, measured after the first layout.
     */
    private int mHeight;
    //endregion
    ////////////////////////////////////////////////////////////////////////////////////////////////
    //region Eventos
    public TarifaFragment() {
        // Required empty public constructor
    }

    public static TarifaFragment newInstance() {
        TarifaFragment fragment = new TarifaFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        final View rootView = inflater.inflate(R.layout.fragment_tarifa, container, false);

        // Posting defers the read until after layout, when the measured height is known. mListener
        // was set in onAttach, which runs before this.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                mHeight = rootView.getMeasuredHeight();
                mListener.onEstablecerAltura(mHeight);
            }
        });

        tvTarifaEstimada = (TextView)rootView.findViewById(R.id.tvTarifaEstimada);
        // Shows the all-zero fare until the host calls setTvTarifaEstimada with real values.
        setTvTarifaEstimada(0,0,0,0);

        rvSeleccionaTaxi = (RecyclerView)rootView.findViewById(R.id.rvSeleccionaTaxi);
        rvSeleccionaTaxi.setHasFixedSize(true);


        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(),  LinearLayoutManager.HORIZONTAL, false);

        rvSeleccionaTaxi.setLayoutManager(linearLayoutManager);

        listaTiposTaxis = TipoTaxi.obtenTiposTaxi(getActivity());
        // With DEBUG false, the first type is preselected. It stays null if the list is empty.
        if(!DEBUG) mTipoTaxi = getTipoTaxiFromList(0);

        mTipoTaxiAdapter = new TipoTaxiAdapter(listaTiposTaxis, getActivity(), this);
        rvSeleccionaTaxi.setAdapter(mTipoTaxiAdapter);

        posicionAnteriorScroll = 0;
        deltaXScroll = 0;

        rvSeleccionaTaxi.addOnItemTouchListener(new RecyclerTouchListener(getActivity().getApplicationContext(), rvSeleccionaTaxi, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, final int position) {
                // A tap selects exactly that item. A position outside the list gives null and is
                // ignored.
                mTipoTaxi = getTipoTaxiFromList(position);
                if (mTipoTaxi != null) {
                    mTipoTaxiAdapter.setPosicionSeleccionada(position);
                    rvSeleccionaTaxi.scrollToPosition(position);
                    view.setSelected(true);
                    mListener.onTipoTaxiSeleccionado();
                }
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));

        rvSeleccionaTaxi.addOnScrollListener(new RecyclerView.OnScrollListener(){
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Keeps only the last step, not a running total, so only the final direction
                // matters.
                deltaXScroll = dx;
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                if(newState == RecyclerView.SCROLL_STATE_IDLE){
                    // When scrolling stops, the last fully visible item is selected first.
                    // avanzaEnReciclerView may then override it with one step from the drag start.
                    int lastCompletelyVisibleItemPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition();

                    mTipoTaxi = getTipoTaxiFromList(lastCompletelyVisibleItemPosition);
                    if (mTipoTaxi != null) {
                        rvSeleccionaTaxi.findViewHolderForAdapterPosition(lastCompletelyVisibleItemPosition).itemView.setSelected(true);
                        mListener.onTipoTaxiSeleccionado();
                    }
                    avanzaEnReciclerView();
                    // Reset so that a later settle without new movement does not step again.
                    deltaXScroll = 0;
                }
                else if(newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    int firstCompletelyVisibleItemPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();

                    // findFirstCompletelyVisibleItemPosition returns -1 when no item is fully
                    // visible, so the range check leaves the previous base in place.
                    if(firstCompletelyVisibleItemPosition >=0 && firstCompletelyVisibleItemPosition < listaTiposTaxis.size()) {
                        posicionAnteriorScroll = firstCompletelyVisibleItemPosition;

                        rvSeleccionaTaxi.findViewHolderForAdapterPosition(firstCompletelyVisibleItemPosition).itemView.setSelected(false);
                    }
                    // When deltaXScroll is 0, as after the last idle reset, this call leaves the
                    // selection unchanged.
                    avanzaEnReciclerView();
                }
            }
        });


        btnPedirTaxi = (Button)rootView.findViewById(R.id.btnPedirTaxi);
        btnPedirTaxi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(v.getId() == R.id.btnPedirTaxi){
                    if(mListener!=null) mListener.onPedirTaxi();
                }
            }
        });

        return rootView;
    }


    /**
     * Picks the neighbour of posicionAnteriorScroll in the scroll direction, clamped to the list.
     * With 4 items, a base of 2 and dx > 0, item 3 is selected. With a base of 3 and dx > 0, or a
     * base of 0 and dx < 0, nothing changes.
     */
    private void avanzaEnReciclerView() {
        int position;
        if(posicionAnteriorScroll >= 0 && posicionAnteriorScroll < listaTiposTaxis.size()) {
            if (deltaXScroll > 0 && posicionAnteriorScroll < listaTiposTaxis.size() - 1) {
                position = posicionAnteriorScroll + 1;
            } else if (deltaXScroll < 0 && posicionAnteriorScroll >= 1) {
                position = posicionAnteriorScroll - 1;
            } else {
                // -1 marks that no move is possible in that direction.
                position = -1;
            }

            if (position != -1) {
                mTipoTaxiAdapter.setPosicionSeleccionada(position);
                rvSeleccionaTaxi.smoothScrollToPosition(position);
                // The view holder is null while the target item is not laid out, so then only the
                // adapter's selected position is updated.
                if (rvSeleccionaTaxi.findViewHolderForAdapterPosition(position) != null) {
                    rvSeleccionaTaxi.findViewHolderForAdapterPosition(position).itemView.setSelected(true);
                }
                mTipoTaxi = getTipoTaxiFromList(position);
                mListener.onTipoTaxiSeleccionado();

            }
        }
    }

    /**
     * Bounds-checked lookup that returns null instead of throwing for a missing list or an
     * out-of-range position, including -1.
     */
    private String getTipoTaxiFromList(int position){
        if(listaTiposTaxis != null && position >=0 && position < listaTiposTaxis.size()) {
            return listaTiposTaxis.get(position).getTipoTaxiDesencriptado();
        }
        return null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the listener fails at once with a
        // RuntimeException.
        if (context instanceof TarifaFragmentListener) {
            mListener = (TarifaFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " se debe implementar el TarifaFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to a detached host.
        mListener = null;
    }

    @Override
    public void adelante() {

        // Moves one item right, stopping at the end. With 3 items and 2 selected, nothing happens.
        int posicionSeleccionada = mTipoTaxiAdapter.getPosicionSeleccionada();

        if(posicionSeleccionada < mTipoTaxiAdapter.getItemCount() -1){
            mTipoTaxiAdapter.setPosicionSeleccionada(posicionSeleccionada+1);
            posicionSeleccionada = mTipoTaxiAdapter.getPosicionSeleccionada();
            mTipoTaxi = getTipoTaxiFromList(posicionSeleccionada);
            if (mTipoTaxi != null) {
                rvSeleccionaTaxi.smoothScrollToPosition(posicionSeleccionada);
                if (rvSeleccionaTaxi.findViewHolderForAdapterPosition(posicionSeleccionada) != null) {
                    rvSeleccionaTaxi.findViewHolderForAdapterPosition(posicionSeleccionada).itemView.setSelected(true);
                }
                mListener.onTipoTaxiSeleccionado();
            }
        }
    }

    @Override
    public void atras() {
        // Moves one item left, stopping at position 0.
        int posicionSeleccionada = mTipoTaxiAdapter.getPosicionSeleccionada();

        if(posicionSeleccionada > 0){
            mTipoTaxiAdapter.setPosicionSeleccionada(posicionSeleccionada-1);
            posicionSeleccionada = mTipoTaxiAdapter.getPosicionSeleccionada();
            mTipoTaxi = getTipoTaxiFromList(posicionSeleccionada);
            if (mTipoTaxi != null) {
                rvSeleccionaTaxi.smoothScrollToPosition(posicionSeleccionada);
                if (rvSeleccionaTaxi.findViewHolderForAdapterPosition(posicionSeleccionada) != null) {
                    rvSeleccionaTaxi.findViewHolderForAdapterPosition(posicionSeleccionada).itemView.setSelected(true);
                }
                mListener.onTipoTaxiSeleccionado();
            }
        }
    }

    public String getTipoTaxi(){
        return mTipoTaxi;
    }
    //TODO Revisar si esto se utilizara aun o no.
    public void setTvTarifaEstimada(double tarifaMinima, double tarifaMaxima, double distancia, double tiempo){
        // Calls made before onCreateView has found the view are ignored.
        if(tvTarifaEstimada == null) return;

        tvTarifaEstimada.setText(Utilerias.generaStringTarifa(getActivity(), tarifaMinima, tarifaMaxima, distancia, tiempo));
    }

    //endregion
    ////////////////////////////////////////////////////////////////////////////////////////////////
    //region Clases
    public interface TarifaFragmentListener {
        /**
         * Called after every selection change; the new value is read through getTipoTaxi.
         */
        public void onTipoTaxiSeleccionado();
        public void onPedirTaxi();
        /**
         * Receives the root view's measured height in pixels after the first layout.
         */
        public void onEstablecerAltura(int altura);
    }
    //endregion
}
