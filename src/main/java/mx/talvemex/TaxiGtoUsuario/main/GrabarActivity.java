/*
 * Records microphone audio to an MP4/AAC file in the PresentaTuDenuncia folder under the app's
 * external files directory, lets the user play it back, and returns the file path to the caller.
 * The buttons act as a state machine. At first only record and cancel work. grabar leaves only
 * stop enabled. detener prepares a MediaPlayer on the new file and enables record, play, ok and
 * cancel. reproducir disables everything until onCompletion enables them again. The shared fields
 * recorder, player and rutaArchivo link these steps, and regresaRuta releases both media objects
 * before finishing with the "ruta" extra.
 */
package mx.talvemex.TaxiGtoUsuario.main;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;

import mx.talvemex.TaxiGtoUsuario.R;
import mx.talvemex.TaxiGtoUsuario.Validaciones;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.utils.Permisos;

/*
* Clase que se encarga de grabar los audios desde la aplicación
* */
public class GrabarActivity extends AppCompatActivity implements MediaPlayer.OnCompletionListener, View.OnClickListener
{
    ImageButton grabar;
    ImageButton stop;
    ImageButton ok;
    ImageButton reproducir;
    ImageButton cancelar;
    ProgressBar progressBarAudio;
    TextView estatus;
    Chronometer cronometro;
    /**
     * Playback length in milliseconds from getDuration; used as the divisor in the progress
     * calculation.
     */
    long duracion;
    /**
     * Null when setup failed or after regresaRuta; otherwise the recorder from the last grabar
     * call.
     */
    MediaRecorder recorder;
    MediaPlayer player;
    /**
     * Set on each recording and sent back as the "ruta" result extra; null if nothing was
     * recorded.
     */
    String rutaArchivo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grabar);
        estatus=(TextView)findViewById(R.id.estado);
        cronometro = (Chronometer)findViewById(R.id.cronometro);
        progressBarAudio = (ProgressBar)findViewById(R.id.progressBarAudio);
        // The bar appears only during playback.
        progressBarAudio.setVisibility(View.INVISIBLE);
        grabar= (ImageButton) findViewById(R.id.play);
        grabar.setOnClickListener(this);
        stop= (ImageButton) findViewById(R.id.stop);
        stop.setOnClickListener(this);
        // With nothing recorded yet, stop, play and ok start out disabled.
        stop.setEnabled(false);
        reproducir= (ImageButton) findViewById(R.id.reproducir);
        reproducir.setOnClickListener(this);
        reproducir.setEnabled(false);
        ok=(ImageButton)findViewById(R.id.ok);
        ok.setOnClickListener(this);
        ok.setEnabled(false);
        cancelar= (ImageButton) findViewById(R.id.cancelar);
        cancelar.setOnClickListener(this);
        cancelar.setBackgroundResource(R.drawable.cancelar);
        ok.setBackgroundResource(R.drawable.ok_disabled );
     }

    public void grabar(View view)
    {
        // MediaRecorder requires the source before the output format and the format before the
        // encoder, so these three calls must stay in this order.
        try{
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        }catch(Exception ex){
            ex.printStackTrace();
            // A partly built recorder is released, and null marks the microphone as unavailable
            // for the check below.
            if (recorder != null)
                recorder.release();
            recorder = null;
        }
        if (recorder != null)
        {
            //nombre del archivo
            int  n = (int) (Math.random() * 1000.0 + 1.0);
            String nombreArchivo= "IMG_"+ Validaciones.diaActual()+Validaciones.mesActual()+Validaciones.anioActual()+n+ ".mp4";
            recorder.setOutputFile(getExternalFilesDir(null).getAbsolutePath()+ "/PresentaTuDenuncia/"+nombreArchivo);
            // The same path given to the recorder is kept for playback in detener and for the
            // result in regresaRuta.
            rutaArchivo= getExternalFilesDir(null).getAbsolutePath()+ "/PresentaTuDenuncia/"+nombreArchivo;
            File directory = new File(getExternalFilesDir(null).getAbsolutePath(), "PresentaTuDenuncia");
            // The folder is created before prepare() opens the output file; if it already exists,
            // mkdirs just returns false.
            directory.mkdirs();

            try {
                recorder.prepare();
                recorder.start();
                progressBarAudio.setVisibility(View.INVISIBLE);
                // Resetting the base to now makes the chronometer count from zero for this
                // recording.
                cronometro.setBase(SystemClock.elapsedRealtime());
                cronometro.start();
                estatus.setText("Grabando");
                // While recording, only stop is enabled, so detener cannot run without an active
                // recorder.
                grabar.setEnabled(false);
                stop.setEnabled(true);
                reproducir.setEnabled(false);
                cancelar.setEnabled(false);
                ok.setEnabled(false);
                grabar.setBackgroundResource(R.drawable.record_disable);
                stop.setBackgroundResource(R.drawable.stop);
                reproducir.setBackgroundResource(R.drawable.play_disabled);
                cancelar.setBackgroundResource(R.drawable.cancelar_disabled);
                ok.setBackgroundResource(R.drawable.ok_disabled );
            } catch (IOException e) {
                e.printStackTrace();
                // Only an IOException from prepare() or start() reaches this branch; the recorder
                // is freed and the buttons stay as they were.
                recorder.release();
                recorder = null;
                Toast.makeText(this,"No se puede iniciar la grabación, verifique los permisos", Toast.LENGTH_SHORT).show();
            }
         } else {
            Toast.makeText(this,"No se puede abrir el micrófono, verifique los permisos", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * This runs only after a successful start, because stop is enabled only in grabar's success
     * path.
     */
    public void detener(View view)
    {
        cronometro.stop();
        recorder.stop();
        recorder.release();
        // Any player from an earlier recording is released before a new one is made for the new
        // file.
        if (player != null)
            player.release();
        player = new MediaPlayer();
        player.setOnCompletionListener( this);
        try {
            // IOExceptions from setDataSource and prepare are ignored, and the buttons below are
            // enabled either way.
            player.setDataSource(rutaArchivo);
        } catch (IOException e) {
        }
        try {
            player.prepare();
        } catch (IOException e) {

         }
        grabar.setEnabled(true);
        stop.setEnabled(false);
        reproducir.setEnabled(true);
        cancelar.setEnabled(true);
        ok.setEnabled(true);
        grabar.setBackgroundResource(R.drawable.record);
        stop.setBackgroundResource(R.drawable.stop_disabled);
        reproducir.setBackgroundResource(R.drawable.play);
        cancelar.setBackgroundResource(R.drawable.cancelar);
        ok.setBackgroundResource(R.drawable.ok);
        estatus.setText("Listo para reproducir");

    }

    public void reproducir(View view)
    {
        duracion = player.getDuration();
        cronometro.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer cronometer) {
                // Milliseconds since playback began; for example, 2000 ms into an 8000 ms clip
                // gives 25, which is 25 percent on a bar with a maximum of 100.
                float actual = (float) (SystemClock.elapsedRealtime() - cronometro.getBase());
                float porcentaje = (actual / duracion) * 100;
                progressBarAudio.setProgress((int) porcentaje);
             }
        });
        progressBarAudio.setVisibility(View.VISIBLE);
        // The base is reset so the elapsed time in the tick listener starts at zero when the
        // player starts.
        cronometro.setBase(SystemClock.elapsedRealtime());
        cronometro.start();
        player.start();
        // Every button stays disabled until onCompletion re-enables them.
        grabar.setEnabled(false);
        stop.setEnabled(false);
        reproducir.setEnabled(false);
        cancelar.setEnabled(false);
        ok.setEnabled(false);
        estatus.setText("Reproduciendo");
        grabar.setBackgroundResource(R.drawable.record_disable);
        stop.setBackgroundResource(R.drawable.stop_disabled);
        reproducir.setBackgroundResource(R.drawable.play_disabled);
        cancelar.setBackgroundResource(R.drawable.cancelar_disabled);
        ok.setBackgroundResource(R.drawable.ok_disabled);
     }

    /**
     * The player calls this at the end of playback, because detener registered this activity as
     * its completion listener; the progress bar is left visible.
     */
    public void onCompletion(MediaPlayer mp)
    {
        cronometro.stop();
        estatus.setText("Listo");
        grabar.setEnabled(true);
        stop.setEnabled(false);
        reproducir.setEnabled(true);
        cancelar.setEnabled(true);
        ok.setEnabled(true);
        grabar.setBackgroundResource(R.drawable.record);
        stop.setBackgroundResource(R.drawable.stop_disabled);
        reproducir.setBackgroundResource(R.drawable.play);
        cancelar.setBackgroundResource(R.drawable.cancelar);
        ok.setBackgroundResource(R.drawable.ok);

    }

    @Override
    public void onClick(View view) {

        if(view.getId()== R.id.play)
        {
            // If the permission check returns false, nothing starts here.
            // onRequestPermissionsResult only calls super, so the user has to press record again
            // after granting.
            if (Permisos.checaPermisoGrabarAudio(this)) {
                grabar(view);
            }
        }
        else if(view.getId()== R.id.stop)
        {
            detener(view);
        }
        else if(view.getId()== R.id.reproducir)
        {
            reproducir(view);
        }
        else if(view.getId()== R.id.ok)
        {
            regresaRuta(true);
        }
        else if(view.getId()== R.id.cancelar)
        {
            regresaRuta(false);
        }
    }

    //compara sí se guardó el mensaje de audio correctamente
    // regresa la ruta donde se almacena el mensaje
    public void regresaRuta(boolean realizada)
    {
        // Releases the recorder and the player before finishing so that neither keeps the
        // microphone or the file open.
        if (recorder!=null)
        {
            recorder.release();
            recorder = null;
        }

        if(player!=null)
        {
            player.release();
            player = null;
        }

        Intent intent = new Intent();
        // The path goes back with both result codes, so the caller gets it even on cancel.
        intent.putExtra("ruta",rutaArchivo);

        if(realizada)
            setResult(Activity.RESULT_OK, intent);
        else
            setResult(Activity.RESULT_CANCELED,intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Covers the activity being closed without ok or cancel; after regresaRuta, both fields
        // are already null.
        if (recorder != null)
            recorder.release();
        if (player != null)
            player.release();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only forwards to super; recording is not started from here.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
     }
}
