/*
 * Fills a RecyclerView with one card per past trip from the Viaje list given to the constructor.
 * onCreateViewHolder inflates the card layout and its holder looks up each view once.
 * onBindViewHolder starts an asynchronous load of the operator's photo, writes operator, vehicle,
 * fare, distance, time, addresses and dates into labelled text, and wires two buttons. The info
 * button opens MapasHistoriaActivity with the trip's concession, origin, destination and end date,
 * and the report button opens the complaint dialog for that trip's operator and vehicle.
 */
package mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import mx.talvemex.TaxiGtoUsuario.R;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Operador;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Vehiculo;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Viaje;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.DownloadImageTask;

public class ViajeAdapter extends RecyclerView.Adapter<ViajeAdapter.ViajeViewHolder> {

    /**
     * Referenced, not copied; onBindViewHolder reads it by position each time a card is bound.
     */
    private List<Viaje> items;
    /**
     * The activity supplies string resources, starts the map screen, and is passed to the image
     * task and the report dialog.
     */
    private AppCompatActivity contexto;

    /**
     * Caches every view of one card, looked up once at inflation, so rebinding for another row
     * skips the findViewById searches.
     */
    public static class ViajeViewHolder extends RecyclerView.ViewHolder {
        private ImageView imagen;
        private TextView tvNombreOperador;
        private TextView tvTIO;
        private TextView tvTarifaCalculada;
        private TextView tvFecha;
        private TextView tvDistancia;
        private TextView tvTiempo;
        private TextView tvOrigen;
        private TextView tvDestino;
        private TextView tvConcesion;
        private TextView tvPlacas;
        private TextView tvFechaInicio;
        private TextView tvMarca;
        private TextView tvLinea;
        private TextView tvColor;
        /**
         * Declared as a TextView even though it acts as the report button, since it only needs a
         * click listener.
         */
        private TextView btnHacerReporte;
        private ImageButton btnInformacionViaje;

        public ViajeViewHolder(View itemView) {
            super(itemView);
            imagen = (ImageView) itemView.findViewById(R.id.imOperador_viaje);
            tvNombreOperador = (TextView) itemView.findViewById(R.id.tvNombreOperador_viaje);
            tvTIO = (TextView) itemView.findViewById(R.id.tvTIO_viaje);
            tvTarifaCalculada = (TextView) itemView.findViewById(R.id.tvTarifaCalculada_viaje);
            tvFecha = (TextView) itemView.findViewById(R.id.tvFecha_viaje);
            tvDistancia = (TextView) itemView.findViewById(R.id.tvDistancia_viaje);
            tvTiempo = (TextView) itemView.findViewById(R.id.tvTiempo_viaje);
            tvOrigen = (TextView) itemView.findViewById(R.id.tvOrigen_viaje);
            tvDestino = (TextView) itemView.findViewById(R.id.tvDestino_viaje);
            tvConcesion = (TextView) itemView.findViewById(R.id.tvConcesion_viaje);
            tvPlacas = (TextView) itemView.findViewById(R.id.tvPlacas_viaje);
            btnInformacionViaje = (ImageButton)itemView.findViewById(R.id.ibtn_informacion_viaje);
            tvFechaInicio = (TextView)itemView.findViewById(R.id.tvFechaInicio_viaje);
            tvMarca = (TextView)itemView.findViewById(R.id.tvMarca_viaje);
            tvLinea = (TextView)itemView.findViewById(R.id.tvLinea_viaje);
            tvColor = (TextView)itemView.findViewById(R.id.tvColor_viaje);
            btnHacerReporte = (TextView)itemView.findViewById(R.id.btn_hacer_reporte);
        }
    }

    public ViajeAdapter(List<Viaje> items, AppCompatActivity contexto) {
        this.items = items;
        this.contexto = contexto;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public ViajeAdapter.ViajeViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflated with the parent for layout parameters but not attached; RecyclerView attaches
        // the view itself.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.viaje_card, viewGroup, false);
        return new ViajeViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViajeViewHolder viewHolder,final int i) {
        // The photo URL is the operator's stored path appended to a fixed base address;
        // R.drawable.avatar is also handed to DownloadImageTask with the target ImageView.
        String urlImagen = "https://taxi.example/" + items.get(i).getOperador().getUrlImagen();
        new DownloadImageTask(contexto, viewHolder.imagen, R.drawable.avatar).execute(urlImagen);

        // Held in final locals so the click listeners below can capture this row's values.
        final Operador operador = items.get(i).getOperador();
        final Vehiculo vehiculo = items.get(i).getVehiculo();
        final String concesion = items.get(i).getVehiculo().getConcesion();
        final String origen = items.get(i).getOrigen().getDireccionUbicacion();
        final String destino = items.get(i).getDestino().getDireccionUbicacion();
        final String fecha = items.get(i).getFecha();
        final String fechaInicio = items.get(i).getFechaInicio();

        // The full name is the first name and both surnames joined with single spaces.
        viewHolder.tvNombreOperador.setText(items.get(i).getOperador().getNombre() + " " + items.get(i).getOperador().getApellidoPaterno() + " " + items.get(i).getOperador().getApellidoMaterno());
        viewHolder.tvTIO.setText(contexto.getString(R.string.tio) + ": " + items.get(i).getOperador().getTio());
        viewHolder.tvTarifaCalculada.setText("Tarifa: " + items.get(i).getTarifaCalculada() + " Mxn");
        // The same fecha value is labelled as the end date here and sent under FECHA to the map
        // screen.
        viewHolder.tvFecha.setText("Fecha fin: " + fecha);
        viewHolder.tvDistancia.setText("Distancia: " + items.get(i).getDistancia() + " Km");
        viewHolder.tvTiempo.setText("Tiempo: " + items.get(i).getTiempo());
        viewHolder.tvOrigen.setText("Origen: " + origen);
        viewHolder.tvDestino.setText("Destino: " + destino);
        viewHolder.tvConcesion.setText(contexto.getString(R.string.concesion) + ": " + concesion);
        viewHolder.tvPlacas.setText(contexto.getString(R.string.placas) + ": " + items.get(i).getVehiculo().getPlaca());
        viewHolder.tvFechaInicio.setText("Fecha inicio: " + fechaInicio);
        viewHolder.tvMarca.setText("Marca: " + items.get(i).getVehiculo().getMarca());
        viewHolder.tvLinea.setText("Línea: " + items.get(i).getVehiculo().getLinea());
        viewHolder.tvColor.setText("Color: " + items.get(i).getVehiculo().getColor());
        // Listeners are set again on every bind, replacing those left from the row this card
        // showed before.
        viewHolder.btnInformacionViaje.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPopup(concesion, origen, destino, fecha);
            }
        });
        viewHolder.btnHacerReporte.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes this trip's operator and vehicle with false and an empty string, using
                // the activity as the host for the dialog.
                PresentarQuejaActivity.muestraDialogoHacerReporte(operador, vehiculo, false, "", contexto);
            }
        });
    }

    /**
     * The map screen must read these exact extra keys; any exception while building or starting
     * the intent is caught and the tap has no visible effect.
     */
    public void showPopup(String concesion, String origen, String destino, String fecha) {
        try {
            Intent mapasHistoria = new Intent(contexto, MapasHistoriaActivity.class);
            mapasHistoria.putExtra("CONCESION", concesion);
            mapasHistoria.putExtra("ORIGEN", origen);
            mapasHistoria.putExtra("DESTINO", destino);
            mapasHistoria.putExtra("FECHA", fecha);
            contexto.startActivity(mapasHistoria);
        } catch (Exception e) {
        }
    }
}
