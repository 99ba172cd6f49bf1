/*
 * Shows each Notificacion as a row with a hidden delete panel that slides in or out when the row
 * is tapped. getView fills the row's text fields and adds the panel to the activity's static
 * botonesEliminar list. It also passes the delete button and the row's message id to the activity
 * through agregarEscucha. A tap first has the activity run ocultarOtrosbotones, then toggles this
 * row's panel with a horizontal slide built by animar.
 */
package mx.talvemex.TaxiGtoUsuario.Objetos;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import mx.talvemex.TaxiGtoUsuario.R;
import mx.talvemex.TaxiGtoUsuario.main.NotificacionesActivity;
import mx.talvemex.TaxiGtoUsuario.model.Notificacion;

public class AdaptadorNotificaciones extends ArrayAdapter<Notificacion> {
    NotificacionesActivity actividad;
    /**
     * Leaves actividad unset, but getView calls into actividad for every non-null item, so lists
     * that show rows need the four-argument constructor.
     */
    public AdaptadorNotificaciones(@NonNull Context context, int resource) {
        super(context, resource);
    }

    public AdaptadorNotificaciones(NotificacionesActivity activityPrincipal, @NonNull Context context, int resource, @NonNull List<Notificacion> objects) {
        super(context, resource, objects);
        this.actividad = activityPrincipal;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        //obtener inflater
        LayoutInflater inflater = LayoutInflater.from(getContext());
        //inflar siempre una vista nueva para el renglón
        convertView = inflater.inflate(R.layout.renglon_notificacion, null);
        // Each call inflates a new row and ignores any convertView passed in; the row's id becomes
        // its list position, so the third row gets id 2.
        convertView.setId(position);

        //obtener el item de la lista actual
        Notificacion item = getItem(position);

        //si el item no es null entonces...
        if (item != null) {
            TextView fecha = convertView.findViewById(R.id.textViewFecha);
            TextView titulo = convertView.findViewById(R.id.textViewTitulo);
            TextView mensaje = convertView.findViewById(R.id.textViewMensaje);
            TextView idMensaje = convertView.findViewById(R.id.textViewIdMensaje);
            LinearLayout eliminar = convertView.findViewById(R.id.ocultar);
            Button btnEliminar=convertView.findViewById(R.id.buttonEliminar);
            if (idMensaje != null) {
                idMensaje.setText(item.getIdMensaje());
            }
            if (titulo != null) {
                titulo.setText(item.getTitulo());
            }
            if (mensaje != null) {
                mensaje.setText(item.getMensaje());
            }
            if (fecha != null) {
                fecha.setText(item.getFecha());
            }
            // The panel is added to the activity's static list on every getView call, so a row
            // that is redrawn adds another entry.
            NotificacionesActivity.botonesEliminar.add(eliminar);
            // The id is read back from the TextView just filled, so the delete listener gets the
            // same text the row shows.
            actividad.agregarEscucha(btnEliminar, idMensaje.getText().toString());
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Visibility is read before ocultarOtrosbotones runs, so the toggle follows
                    // the panel's state at the moment of the tap; INVISIBLE matches neither branch
                    // and leaves the panel as it is.
                    int visibilidad = eliminar.getVisibility();
                    actividad.ocultarOtrosbotones();
                    if (visibilidad == View.GONE) {
                        animar(true,eliminar);
                        eliminar.setVisibility(View.VISIBLE);
                    } else if (visibilidad == View.VISIBLE) {
                        animar(false,eliminar);
                        eliminar.setVisibility(View.GONE);
                    }
                }
            });
        }

        //retornamos la vista en la posicion actual
        return convertView;
    }

    /**
     * Slides the panel sideways by its own width over 500 ms: appearing moves it from one width to
     * the right back into place, and disappearing moves it from its place to one width right.
     */
    private void animar(boolean aparecer, LinearLayout vista) {
        AnimationSet set = new AnimationSet(true);
        Animation animation = null;
        if (aparecer) {
            animation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, +1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f
            );
        }
        else {
            animation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, +1.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f
            );
        }
        animation.setDuration(500);
        set.addAnimation(animation);
        // The controller, with a 0.25 delay, becomes the panel's layout animation for its
        // children, while startAnimation plays the slide on the panel itself right away.
        LayoutAnimationController controller = new LayoutAnimationController(
                set, 0.25f
        );
        vista.setLayoutAnimation(controller);
        vista.startAnimation(animation);
    }

}
