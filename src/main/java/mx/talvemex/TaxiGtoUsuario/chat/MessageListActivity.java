/*
 * Shows the chat of the current trip as a list and sends the user's messages to the operator. The
 * list shown is a snapshot copied from MessageListSingleton. actualizaMensajes takes a new
 * snapshot and refreshes the RecyclerView when the screen is created, when a local broadcast
 * "DATOS_RECIBIDOS_FIREBASE" arrives with ACCION "mensaje_chat", and after the server accepts a
 * sent message. Sending reads the logged-in user plus the vehicle, operator and random code stored
 * in Sesion under the key "MiViaje". Back navigation returns to MapaPideTaxi2Activity with this
 * screen's extras.
 */
package mx.talvemex.TaxiGtoUsuario.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import mx.talvemex.TaxiGtoUsuario.R;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Operador;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Sesion;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.SesionUsuarioTaxi;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.UsuarioTaxi;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Vehiculo;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi.MapaPideTaxi2Activity;

/**
 * Chat con el operador del viaje ("MiViaje"): muestra los mensajes de MessageListSingleton,
 * se actualiza cuando llega un mensaje del operador y envía los del usuario.
 */
public class MessageListActivity extends AppCompatActivity {

    /**
     * Copy of the singleton's list that the adapter reads. actualizaMensajes replaces it rather
     * than editing it, so changes to the singleton appear only after that method runs.
     */
    private List<Message> mMensajes;
    private RecyclerView rvMensajes;
    private EditText etMensaje;

    /**
     * The intent filter matches only the action, so the ACCION extra is what separates chat
     * messages from other data sent under the same action.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Putting the constant first means a missing ACCION extra (null) simply fails to match
            // instead of throwing.
            if ("mensaje_chat".equals(intent.getStringExtra("ACCION"))) {
                actualizaMensajes();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_list);

        etMensaje = (EditText) findViewById(R.id.etMensaje);
        rvMensajes = (RecyclerView) findViewById(R.id.rvMensajes);
        rvMensajes.setLayoutManager(new LinearLayoutManager(this));
        // The adapter must be set before actualizaMensajes runs, because that method calls
        // getAdapter().notifyDataSetChanged().
        rvMensajes.setAdapter(new MensajesAdapter());

        findViewById(R.id.btnEnviarMensaje).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enviaMensaje();
            }
        });
        // Fills mMensajes before the first layout, since getItemCount reads its size.
        actualizaMensajes();
        // Stays registered until onDestroy, so messages that arrive while the screen is in the
        // background still refresh the list.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, new IntentFilter("DATOS_RECIBIDOS_FIREBASE"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public void onBackPressed() {
        // Reopens the map screen instead of just closing. With CLEAR_TOP and SINGLE_TOP, an
        // existing map instance has the screens above it removed and receives this intent, so no
        // new copy is created.
        Intent intent = new Intent(this, MapaPideTaxi2Activity.class);
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    private void actualizaMensajes() {
        mMensajes = MessageListSingleton.getInstance().getMessages();
        rvMensajes.getAdapter().notifyDataSetChanged();
        // Guards the empty case: size() - 1 would be -1.
        if (!mMensajes.isEmpty()) {
            rvMensajes.scrollToPosition(mMensajes.size() - 1);
        }
    }

    /**
     * Envía el texto escrito al operador del viaje; al confirmarlo el servidor se agrega a la lista.
     */
    private void enviaMensaje() {
        // Trimming means text made only of spaces sends nothing.
        final String texto = etMensaje.getText().toString().trim();
        if (texto.isEmpty()) {
            return;
        }
        // The trip data comes from the session under "MiViaje". getConcesion and getTio are called
        // on these objects, so a trip must already be stored before sending.
        final UsuarioTaxi usuarioTaxi = SesionUsuarioTaxi.obtenerUsuarioTaxiLogeado(this);
        Vehiculo vehiculo = Sesion.vehiculoLogeado(this, "MiViaje");
        Operador operador = Sesion.operadorLogeado(this, "MiViaje");
        String codigoAleatorio = Sesion.getCodigoAleatorio(this, "MiViaje");
        // Marks the message as sent by the user. The request starts only at
        // enviaMensajeChatWebService, and its callbacks arrive later.
        ChatWebService chatWebService = new ChatWebService(codigoAleatorio, vehiculo.getConcesion(),
                operador.getTio(), usuarioTaxi.getToken(), usuarioTaxi.getCorreo(),
                ChatWebService.ENVIADO_POR_USUARIO, texto, this, new ChatWebService.ChatWebServiceListener() {
            @Override
            public void exitoChatWebService(String mensaje, String fecha) {
                // Rebuilds the sender from the user's full name and image. The text stored is the
                // local trimmed text and the date comes from the server, so the singleton skips
                // only an exact repeat of text, sender and date.
                User user = new User(usuarioTaxi.getNombre() + " " + usuarioTaxi.getApellidoPaterno() + " "
                        + usuarioTaxi.getApellidoMaterno(), usuarioTaxi.getUrlImagen(), ChatWebService.ENVIADO_POR_USUARIO);
                MessageListSingleton.getInstance().add(new Message(texto, user, fecha));
                // The field is cleared only on success, so after a failure the text stays for
                // another try.
                etMensaje.setText("");
                actualizaMensajes();
            }

            @Override
            public void fracasoChatWebService(String mensaje) {
                Toast.makeText(MessageListActivity.this, mensaje, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void exitoConfirmarChatWebService(String mensaje) {
            }
        });
        chatWebService.enviaMensajeChatWebService();
    }

    /**
     * Renglones de los mensajes: los del operador a la izquierda con su nombre, los del usuario a la derecha.
     */
    private class MensajesAdapter extends RecyclerView.Adapter<MensajesAdapter.MensajeViewHolder> {

        /**
         * The row's root view is itself the LinearLayout, so its gravity can be switched per
         * message.
         */
        class MensajeViewHolder extends RecyclerView.ViewHolder {
            LinearLayout llMensaje;
            TextView tvNombre;
            TextView tvTexto;
            TextView tvFecha;

            MensajeViewHolder(View view) {
                super(view);
                llMensaje = (LinearLayout) view;
                tvNombre = (TextView) view.findViewById(R.id.tvNombreMensaje);
                tvTexto = (TextView) view.findViewById(R.id.tvTextoMensaje);
                tvFecha = (TextView) view.findViewById(R.id.tvFechaMensaje);
            }
        }

        @NonNull
        @Override
        public MensajeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mensaje, parent, false);
            return new MensajeViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MensajeViewHolder holder, int position) {
            Message mensaje = mMensajes.get(position);
            // Only tipo "OPERADOR" goes on the left with the name shown. Every other tipo,
            // including the user's, goes on the right with the name hidden.
            boolean delOperador = "OPERADOR".equals(mensaje.getUser().getTipo());
            holder.llMensaje.setGravity(delOperador ? Gravity.START : Gravity.END);
            holder.tvNombre.setVisibility(delOperador ? View.VISIBLE : View.GONE);
            // The name is set even when hidden, so a recycled row never keeps an earlier sender's
            // name.
            holder.tvNombre.setText(mensaje.getUser().getNombre());
            holder.tvTexto.setText(mensaje.getMensaje());
            holder.tvFecha.setText(mensaje.getFecha());
        }

        @Override
        public int getItemCount() {
            return mMensajes.size();
        }
    }
}
