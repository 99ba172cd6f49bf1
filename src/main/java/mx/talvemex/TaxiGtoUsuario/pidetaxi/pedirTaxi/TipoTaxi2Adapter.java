/*
 * Binds a list of fare cards, one per taxi type, each showing a downloaded image, the type name,
 * HTML trip details and a request button. Pressing the button reports that card's type and maximum
 * fare to the listener given at construction.
 */
package mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import mx.talvemex.TaxiGtoUsuario.R;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.TarifasTiposTaxi;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.DownloadImageTask;

public class TipoTaxi2Adapter extends RecyclerView.Adapter<TipoTaxi2Adapter.TarifasTiposTaxiViewHolder> {

    //region Variables
    private  List<TarifasTiposTaxi> items;
    private  Context contexto;
    private TipoTaxi2AdapterListener mTipoTaxi2AdapterListener;
    //endregion
    //region Eventos
    public TipoTaxi2Adapter(List<TarifasTiposTaxi> items, Context contexto, TipoTaxi2AdapterListener listener){
        this.items= items;
        this.contexto = contexto;
        mTipoTaxi2AdapterListener = listener;
    }

    @Override
    public int getItemCount() {
        // A null list is shown as empty instead of failing.
        if(items == null) return 0;
        return items.size();
    }

    @Override
    public TarifasTiposTaxiViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.tipo_taxi_2_card, viewGroup, false);
        return new TarifasTiposTaxiViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final TarifasTiposTaxiViewHolder tarifasTiposTaxiViewHolder, int i) {
        String url = items.get(i).getUrlImagen();
        // Starts a fresh image download on every bind, passing the card's ImageView and
        // R.drawable.avatar_taxi to the task.
        DownloadImageTask downloadImage = new DownloadImageTask(contexto, tarifasTiposTaxiViewHolder.imTipoTaxi, R.drawable.avatar_taxi);
        downloadImage.execute(url);
        tarifasTiposTaxiViewHolder.tvTipoTaxi.setText(items.get(i).getTipoTaxi());

        // Trip details are parsed as HTML, so any markup in them shows as formatting.
        tarifasTiposTaxiViewHolder.tvDatosViaje.setText(Html.fromHtml(items.get(i).getDatosViaje()));

        // Type and maximum fare are captured at bind time, so a click reports the item this holder
        // was last bound to.
        final String tipoTaxi = items.get(i).getTipoTaxi();
        final double tarifaMaxima = items.get(i).getTarifaMaxima();

        tarifasTiposTaxiViewHolder.btnPedirTaxi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null listener, clicks are ignored.
                if(mTipoTaxi2AdapterListener != null) {
                    mTipoTaxi2AdapterListener.pedirTipoTaxi(tipoTaxi, tarifaMaxima);
                }
            }
        });
    }

    /**
     * Holds the four card views, looked up once when the holder is created.
     */
    public static class TarifasTiposTaxiViewHolder extends RecyclerView.ViewHolder {
        private ImageView imTipoTaxi;
        private TextView tvTipoTaxi;
        private Button btnPedirTaxi;
        private TextView tvDatosViaje;

        public TarifasTiposTaxiViewHolder(View v) {
            super(v);
            imTipoTaxi = (ImageView) v.findViewById(R.id.imTipoTaxi);
            tvTipoTaxi = (TextView)v.findViewById(R.id.tvTipoTaxi);
            tvDatosViaje = (TextView)v.findViewById(R.id.tvDatosViaje);
            btnPedirTaxi = (Button)v.findViewById((R.id.btnPedirTaxi));
        }
    }
    //endregion
    //region Clases
    public interface TipoTaxi2AdapterListener{
        /**
         * Receives the type name and maximum fare of the card whose button was pressed.
         */
        public void pedirTipoTaxi(String tipoTaxi, double tarifaMaxima);
    }
    //endregion
}
