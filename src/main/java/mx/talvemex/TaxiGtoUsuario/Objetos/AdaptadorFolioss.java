package mx.talvemex.TaxiGtoUsuario.Objetos;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import mx.talvemex.TaxiGtoUsuario.R;
import mx.talvemex.TaxiGtoUsuario.model.Folio;

/**
 * Adapter that fills renglon_tabla rows with a Folio's date/time, folio number and password
 * labels.
 */
public class AdaptadorFolioss extends ArrayAdapter<Folio> {
    public AdaptadorFolioss(@NonNull Context context, int resource) {
        super(context, resource);
    }
    public AdaptadorFolioss(@NonNull Context context, int resource, @NonNull List<Folio> objects) {
        super(context, resource, objects);
    }
    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // A recycled row is reused as is. When the item at this position is null, the row is
        // returned unchanged and keeps the text of whatever item it last showed.
        View vista=convertView;
        //si la vista es null creamos una nueva vista usando el layout personalizado
        if(vista==null){
            LayoutInflater inflater=LayoutInflater.from(getContext());
            vista=inflater.inflate(R.layout.renglon_tabla,null);
        }
        //obtenemos el objeto en la posicion actual
        Folio folio=getItem(position);
        //verificar que el objeto no sea null
        if(folio!=null){
            //obtener referencias a los elementos de la vista
            TextView fecha=vista.findViewById(R.id.textViewFechaHora);
            TextView folioVar=vista.findViewById(R.id.textViewFolio);
            TextView contrasena=vista.findViewById(R.id.textViewContrasena);

            //actualizar los valores de los elementos
            if(fecha!=null) {
                fecha.setText(folio.getFechaHora());
            }
            if(folioVar!=null)
                folioVar.setText("Folio: "+folio.getFolio());
            if(contrasena!=null)
                contrasena.setText("Contraseña: "+folio.getContraseña());
        }
        return vista;
    }
}
