/*
 * Binds a list of TipoTaxi to item views that show a downloaded image and a name, and marks one
 * position as selected. The back and forward buttons on each item only notify
 * TipoTaxiAdapterListener. Moving the selection is up to the listener, which can read and set
 * posicionSeleccionada. The setter redraws nothing, so the caller must notify the adapter for the
 * highlight to move.
 */
package mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import mx.talvemex.TaxiGtoUsuario.R;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.TipoTaxi;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.DownloadImageTask;

/**
 * Lista horizontal de los tipos de taxi (imagen y nombre) con flechas para avanzar o regresar.
 */
public class TipoTaxiAdapter extends RecyclerView.Adapter<TipoTaxiAdapter.TipoTaxiViewHolder> {

    private List<TipoTaxi> items;
    private Context contexto;
    private TipoTaxiAdapterListener mListener;
    /**
     * Index into items of the highlighted entry. It starts at 0 and is not checked against the
     * list size.
     */
    private int posicionSeleccionada;

    public TipoTaxiAdapter(List<TipoTaxi> items, Context contexto, TipoTaxiAdapterListener listener) {
        this.items = items;
        this.contexto = contexto;
        mListener = listener;
        posicionSeleccionada = 0;
    }

    @Override
    public int getItemCount() {
        // A null list is shown as empty.
        if (items == null) return 0;
        return items.size();
    }

    @Override
    public TipoTaxiViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_tipo_taxi, viewGroup, false);
        return new TipoTaxiViewHolder(v);
    }

    @Override
    public void onBindViewHolder(TipoTaxiViewHolder holder, int i) {
        // Starts a new DownloadImageTask for the holder's image view on every bind, so a recycled
        // view gets a fresh request each time. The URL and name come from TipoTaxi's decrypting
        // getters.
        new DownloadImageTask(contexto, holder.ivTipoTaxi, R.drawable.avatar_taxi).execute(items.get(i).getUrlImagenDesencriptada());
        holder.tvTipoTaxi.setText(items.get(i).getTipoTaxiDesencriptado());
        // Sets the selected state on every bind, so a recycled view that was selected before is
        // reset, and only the view at posicionSeleccionada shows as selected.
        holder.itemView.setSelected(i == posicionSeleccionada);

        holder.btnAtras.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When no listener was given, the arrows do nothing.
                if (mListener != null) mListener.atras();
            }
        });
        holder.btnAdelante.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) mListener.adelante();
            }
        });
    }

    public int getPosicionSeleccionada() {
        return posicionSeleccionada;
    }

    public void setPosicionSeleccionada(int posicionSeleccionada) {
        this.posicionSeleccionada = posicionSeleccionada;
    }

    public static class TipoTaxiViewHolder extends RecyclerView.ViewHolder {
        private ImageView ivTipoTaxi;
        private TextView tvTipoTaxi;
        private ImageButton btnAtras;
        private ImageButton btnAdelante;

        public TipoTaxiViewHolder(View v) {
            super(v);
            ivTipoTaxi = (ImageView) v.findViewById(R.id.ivTipoTaxiItem);
            tvTipoTaxi = (TextView) v.findViewById(R.id.tvTipoTaxiItem);
            btnAtras = (ImageButton) v.findViewById(R.id.btnAtrasTipoTaxi);
            btnAdelante = (ImageButton) v.findViewById(R.id.btnAdelanteTipoTaxi);
        }
    }

    public interface TipoTaxiAdapterListener {
        void adelante();

        void atras();
    }
}
