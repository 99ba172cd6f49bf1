/*
 * Keeps a single software clock that starts from a "yyyy-MM-dd HH:mm:ss" string and advances one
 * second per loop on its own thread. `getInstance(String)` creates or restarts the clock, or
 * resets a running one to the given time. `getInstance()` seeds from the device time only when no
 * running clock exists. Every field setter validates its range, stops the clock and throws on a
 * bad value. The run loop, `setFecha` and `toString` synchronize on the instance, while the
 * factory methods synchronize on the class.
 */
package mx.talvemex.TaxiGtoUsuario.pidetaxi.model;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicBoolean;

public class FechaHora implements Runnable {
    
    private static final boolean DEBUG = false;
    /**
     * Read by the run loop on every pass. Clearing it ends the loop after the current sleep, and
     * the next `getInstance` call then builds a new instance.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    
    private int anio;
    private int mes;
    private int dia;
    
    private int hora;
    private int minuto;
    private int segundo;
        
    private static FechaHora sInstance = null;
    private static Thread threadReloj = null;
    
    /**
     * Parses and validates before the thread starts, so an invalid string throws out of
     * `getInstance` and no clock is created.
     */
    private FechaHora(String fechaHoraString) {
        
        setFecha(fechaHoraString);
        
    }
    
    /**
     * There are three cases: no instance, which is created and started; a running instance, whose
     * time is replaced; and a stopped instance, which is replaced by a new running one. For
     * example, a running clock reset with a time of "08:30:00" continues from 08:30:00.
     */
    public static synchronized FechaHora getInstance(String fechaHoraString) {
        
        if (null == sInstance) {
            
            //si no has sido instanciada
            sInstance = new FechaHora(fechaHoraString);
            sInstance.start();
            
        } else if(sInstance.running.get()) {
        
            //si ya has sido instanciada
            sInstance.setFecha(fechaHoraString);
            
        } else {
            
            //si el reloj se detuvo
            sInstance = null;
            sInstance = new FechaHora(fechaHoraString);
            sInstance.start();
            
        }
        
        return sInstance;
        
    }
    
    public static synchronized FechaHora getInstance() {
        
        // Uses the same pattern that `obtenFechaDeString` expects, so a freshly built clock starts
        // at the device's local time.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar cal = Calendar.getInstance();
        String fechaHoraString = dateFormat.format(cal.getTime());
        
        // Unlike the String overload, a running clock is returned unchanged and the device time is
        // discarded.
        if (null == sInstance) {
            
            //si no has sido instanciada
            sInstance = new FechaHora(fechaHoraString);
            sInstance.start();
            
        } else if(!sInstance.running.get()) {
            
            //si el reloj se detuvo
            sInstance = null;
            sInstance = new FechaHora(fechaHoraString);
            sInstance.start();
            
        }
        
        return sInstance;
        
    }
    //PUBLIC
    public synchronized void setFecha(String fechaHoraString) {
        
        // The setters run in year-to-second order. If a later field fails, the earlier ones are
        // already overwritten and the clock is stopped.
        int[] dfh = obtenFechaDeString(fechaHoraString);
        setAnio(dfh[0]);
        setMes(dfh[1]);
        setDia(dfh[2]);
        setHora(dfh[3]);
        setMinuto(dfh[4]);
        setSegundo(dfh[5]);
        
    }

    //PUBLIC
    public void start() {
    
        // The flag is set before the thread starts so the loop does not exit on its first check.
        running.set(true);
        threadReloj = new Thread(this, "Thread del reloj");
        threadReloj.start();
    
    }

    //PUBLIC
    public void stop() {
    
        // Only clears the flag. The loop notices at its next check, which can be up to one second
        // later.
        running.set(false);
    
    }
    
    //PRIVATE
    /**
     * 
     * @param  fechaHoraString  DateTime con la fecha
     * @return int[]: [0]->año, [1]->mes, [2]->día, [3]->hora, [4]->minuto, [5]->segundo
     */
    private static int[] obtenFechaDeString(String fechaHoraString) {
        
        SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
        // Non-lenient parsing rejects values such as month 13, hour 25 or day 31 in a 30-day month
        // before any splitting happens.
        sdf.setLenient(false);
        
        int[] dfh = new int[6];
        
        try {
            
            // Valida el formato antes de separar los campos
            sdf.parse(fechaHoraString);
            
            // The string is split on whitespace, then the date on "-" and the time on ":". For
            // example, "05:07:09" becomes hour 5, minute 7 and second 9.
            String[] gdfh = fechaHoraString.split("\\s+");
            String[] df = gdfh[0].split("-");
            String[] hf = gdfh[1].split(":");
            
            dfh[0] = Integer.parseInt(df[0]);
            dfh[1] = Integer.parseInt(df[1]);
            dfh[2] = Integer.parseInt(df[2]);
            dfh[3] = Integer.parseInt(hf[0]);
            dfh[4] = Integer.parseInt(hf[1]);
            dfh[5] = Integer.parseInt(hf[2]);
            
        } catch (Exception e) {
            
            // Any failure, including null, a wrong pattern or an out-of-range field, becomes one
            // RuntimeException carrying the input text.
            throw new RuntimeException("Fecha y hora inválidas: " + fechaHoraString);
            
        }
        
        return dfh;
        
    }

    //PUBLIC
    public int getAnio() {
        
        return anio;
        
    }
    
    //PUBLIC
    public void setAnio(int _anio) {
        
        // Years below 2000 stop the clock and throw.
        if(2000 > _anio) {
            
            stop();
            throw new RuntimeException("Sólo años mayores al 2000");
            
        }
        
        anio = _anio;
        
    }
    
    //PUBLIC
    public int getMes() {
        
        return mes;
        
    }
    
    //PUBLIC
    public void setMes(int _mes) {
        
        if( (1 > _mes) || (12 < _mes) )  {
            
            stop();
            throw new RuntimeException("Sólo meses ente 1 y 12");
            
        }
        
        mes = _mes;
        
    }
    
    //PUBLIC
    public int getDia() {
        
        return dia;
        
    }
    
    //PUBLIC
    public void setDia(int _dia) {
        
        // Only the range 1 to 31 is checked here. Month-specific lengths are caught earlier by the
        // non-lenient parse in `setFecha`.
        if( (1 > _dia) || (31 < _dia) )  {
            
            stop();
            throw new RuntimeException("Sólo días ente 1 y 31");
            
        }
        
        dia = _dia;
        
    }
    
    //PUBLIC
    public int getHora() {
        
        return hora;
        
    }
    
    //PUBLIC
    public int getMinuto() {
        
        return minuto;
        
    }
    
    //PUBLIC
    public int getSegundo() {
        
        return segundo;
        
    }
    
    //PUBLIC
    public void setHora(int _hora) {
        
        if( (0 > _hora) || (23 < _hora) )  {
            
            stop();
            throw new RuntimeException("Sólo horas entre 0 y 23");
            
        }
        
        hora = _hora;
        
    }
    
    //PUBLIC
    public void setMinuto(int _minuto) {
        
        if( (0 > _minuto) || (59 < _minuto) )  {
            
            stop();
            throw new RuntimeException("Sólo minutos entre 0 y 59");
            
        }
        
        minuto = _minuto;
        
    }
    
    //PUBLIC
    public void setSegundo(int _segundo) {
        
        if( (0 > _segundo) || (59 < _segundo) )  {
            
            stop();
            throw new RuntimeException("Sólo segundos entre 0 y 59");
            
        }
        
        segundo = _segundo;
        
    }
    
    @Override
    public synchronized String toString() {
        
        // Zero-padded to the same pattern the parser uses, so `incrementaFecha` can read it back.
        return String.format("%04d-%02d-%02d %02d:%02d:%02d", anio, mes, dia, hora, minuto, segundo);
        
    }
    
    //PUBLIC
    /**
     * 
     * @return int: 0->Hora actual, 1->Dia Siguiente (Fecha actual)
     */
    public synchronized int incrementaTiempo() {
        
        // Carries from seconds to minutes to hours. For example, 10:59:59 becomes 11:00:00 and
        // returns 0, while 23:59:59 becomes 00:00:00 and returns 1 so the caller can advance the
        // date.
        if(segundo < 59) {
            
            segundo += 1;
            return 0;
            
        } else {
            
            segundo = 0;
            
            if(minuto < 59) {
                
                minuto += 1;
                return 0;
                
            } else {
                
                minuto = 0;
                
                if(hora < 23)  {
                    
                    hora += 1;
                    return 0;
                    
                } else {
                    
                    // Siguiente día
                    hora = 0;
                    return 1;
                    
                }
                
            }
            
        }
        
    }
    
    //PUBLIC
    public void incrementaFecha() {
        
        // The date is advanced through Calendar so month and year lengths are handled: the last
        // day of a month becomes day 1 of the next. The time was already reset to 00:00:00 and is
        // kept.
        try {
            
            DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            
            Calendar c = Calendar.getInstance();
            c.setTime(sdf.parse(toString()));
            c.add(Calendar.DATE, 1);
            
            setFecha(sdf.format(c.getTime()));
            
        } catch (Exception e) {
            
            // Any failure stops the clock without reporting.
            stop();
            
        }

    }
    //PUBLIC
    @Override
    public void run() {
        
        // The loop ticks before sleeping, so the time moves one second forward as soon as the
        // thread starts.
        while(running.get()) {
            
            if(0 != incrementaTiempo()) {
                
                // Incrementamos el día
                incrementaFecha();
                
            }
            
            try {
                
                // An interrupt during the sleep stops the clock.
                Thread.sleep(1000);
                
            } catch (InterruptedException exception) {
                
                stop();
                
            }
            
        }
        
    }
    
}
