/*
 * Static date and format checks. Today's day, month and year are read from the device clock in the
 * default locale, and the validators compare input against them or against regular expressions.
 * The two date validators reject dates later than today, while the format checks test only the
 * digit layout and not calendar ranges.
 */
package mx.talvemex.TaxiGtoUsuario;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Validaciones {

    /**
     * Formats the current day as two digits and parses it, giving a value from 1 to 31.
     */
    public static int diaActual(){
        SimpleDateFormat sm=new SimpleDateFormat("dd", Locale.getDefault());
        return Integer.parseInt(sm.format(Calendar.getInstance().getTime()));
    }

    public static int mesActual(){
        SimpleDateFormat sm=new SimpleDateFormat("MM", Locale.getDefault());
        return Integer.parseInt(sm.format(Calendar.getInstance().getTime()));
    }

    public static int anioActual(){
        SimpleDateFormat sm=new SimpleDateFormat("yyyy", Locale.getDefault());
        return Integer.parseInt(sm.format(Calendar.getInstance().getTime()));
    }

    public static boolean correoValido(String correo){
        String expresionRegular="^[\\w-]+(\\.[\\w-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$";
        Pattern patron=Pattern.compile(expresionRegular);
        Matcher objetoMatcher=patron.matcher(correo);
        if(objetoMatcher.matches()){
            return true;
        }
        return false;
    }
    /**
     * Only exactly ten ASCII digits pass; spaces, dashes or a leading + make it fail.
     */
    public static boolean validaTelefono(String telefono){
        String expresionRegular="^\\d{10}$";
        Pattern patron=Pattern.compile(expresionRegular);
        Matcher objetoMatcher=patron.matcher(telefono);
        if(objetoMatcher.matches()){
            return true;
        }
        return false;
    }
    public static boolean esFechaValida(String fecha){
        if(fecha==null)
            return false;
        // With three or more dash-separated parts, the first three are joined, so 12-34-56 becomes
        // 123456; a string without dashes is parsed as it is.
        String[]partes=fecha.split("-");
        if(partes.length>2)
            fecha=""+partes[0]+partes[1]+partes[2];
        String diaString=""+diaActual();
        String mesString=""+mesActual();
        if(mesActual()<10){
            mesString="0"+mesString;
        }
        if(diaActual()<10){
            diaString="0"+diaString;
        }
        // Today is built as a yyyyMMdd number so that a later date compares as a larger integer.
        String fechaActual=""+anioActual()+mesString+diaString;
        int fechaActualNumero,fechaNumero;
        try{
            fechaActualNumero=Integer.parseInt(fechaActual);
            fechaNumero=Integer.parseInt(fecha);
        }
        catch(Exception e){
            // Input that does not parse as a plain integer, such as text with letters, is treated
            // as invalid.
            return false;
        }
        if(fechaNumero>fechaActualNumero)
            return false;
        return true;
    }
    /**
     * The month is taken as zero-based and raised by one. A later year fails, as does a later
     * month in the current year or a later day in the current month; earlier years pass with no
     * month or day check.
     */
    public static boolean isDateValid(int anio,int mes,int dia){
        mes+=1;
        if(mes>0){
            if(anio<=anioActual()){
                if(anioActual()==anio){
                    if(mes>mesActual())
                        return false;
                }
                if(anioActual()==anio && mesActual()==mes){
                    if(dia>diaActual())
                        return false;
                }
            }
            else
                return false;
        }
        else
            return false;
        return true;
    }

    /**
     * Checks only the digit layout, so 9999-99-99 passes; ranges are not checked here.
     */
    public static boolean formatoFechaValida(String fecha) {
        String expresionRegular="^\\d{4}-\\d{2}-\\d{2}$";
        Pattern patron=Pattern.compile(expresionRegular);
        Matcher objetoMatcher=patron.matcher(fecha);
        if(objetoMatcher.matches()){
            return true;
        }
        return false;
    }
    public static boolean formatoHoraValida(String hora) {
        String expresionRegular="^\\d{2}:\\d{2}:\\d{2}$";
        Pattern patron=Pattern.compile(expresionRegular);
        Matcher objetoMatcher=patron.matcher(hora);
        if(objetoMatcher.matches()){
            return true;
        }
        return false;
    }
}
