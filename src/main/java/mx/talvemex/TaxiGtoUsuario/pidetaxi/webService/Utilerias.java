/*
 * Static helpers for an Android client: random session ids, dp and pixel conversion, saving and
 * scaling bitmaps, file-extension checks, number parsing that falls back to zero, date handling, a
 * distance formula and fare summaries built from resource strings. Paired methods turn Integer,
 * Double, Long, Boolean and String values into hex text through ApiCrypter and back again. The
 * decoders URL-decode the decrypted UTF-8 text and fall back to a default on empty input or on any
 * exception. The class has no fields, so calls share no state and need no particular order.
 */
package mx.talvemex.TaxiGtoUsuario.pidetaxi.webService;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

import mx.talvemex.TaxiGtoUsuario.R;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.utils.ApiCrypter;

public class Utilerias {

	/**
	 * nextInt(90000000) gives 0 to 89999999, and adding 10000000 makes the number exactly eight
	 * digits long, from 10000000 to 99999999.
	 */
	public static String generarSesionAleatoria(String sufijo) {

		return "Andro-"
				+ (new SecureRandom().nextInt(90000000) + 10000000) + "-" + sufijo;
	}

	public static float convertDpToPixel(float dp, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// The float cast keeps the ratio fractional: at densityDpi 240, integer division by 160
		// would give 1, while float division gives 1.5, so 10 dp becomes 15 px.
		float px = dp * ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
		return px;
	}

	public static float convertPixelsToDp(float px, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float dp = px / ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
		return dp;
	}

	public static String guardarImagen(Context contexto, String nombreImagen,
			Bitmap imagen) {
		ContextWrapper cw = new ContextWrapper(contexto);
		// getDir returns an app-private directory, creating it if needed; ".png" is appended to
		// the name, so nombreImagen should not already carry an extension.
		File directorio = cw.getDir("Imagenes", Context.MODE_PRIVATE);
		File miarchivo = new File(directorio, nombreImagen + ".png");
		try (FileOutputStream archivo = new FileOutputStream(miarchivo)) {
			imagen.compress(CompressFormat.PNG, 100, archivo);
			archivo.flush();
		} catch (IOException ioe) {

		}
		// The path is returned whether or not the write succeeded, because the IOException above
		// is caught and not reported.
		return miarchivo.getAbsolutePath();
	}

	public static Bitmap redimensionarImagenBitmap(Bitmap bm, int newWidth,
			int newHeight) {
		if (bm == null)
			return null;
		if (newWidth <= 0)
			return null;
		if (newHeight <= 0) {
			// A non-positive height keeps the aspect ratio: 800x600 scaled to width 400 gets
			// height 600*400/800 = 300. Integer division can give 0, for example 1000x1 scaled to
			// width 100, which createScaledBitmap rejects; the catch below then leaves the result
			// null.
			newHeight = (bm.getHeight() * newWidth) / bm.getWidth();
		}
		Bitmap nuBitmap = null;
		try {
			nuBitmap = Bitmap.createScaledBitmap(bm, newWidth, newHeight, true);

		} catch (Exception exc) {

		}

		return nuBitmap;
	}

	public static String md5(final String s) {
		final String MD5 = "MD5";
		String tmp = null;
		if (s == null) {
			return null;
		}
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest
					.getInstance(MD5);
			byte[] bytes = s.getBytes("UTF-8");
			digest.update(bytes, 0, bytes.length);
			bytes = digest.digest();
			if (bytes != null) {
				tmp = ApiCrypter.bytesToHex(bytes);
			} else {
				return "";
			}

		} catch (Exception e) {
			// tmp is assigned only by the last step of the try, so any exception returns null,
			// just as a null input does.
			return tmp;
		}

		return tmp;
	}

	public static String extension(String archivo) {
		if (archivo == null)
			return "";

		// The dot is escaped because split takes a regex. "a.b.JPG" gives "JPG", a name with no
		// dot gives itself, and "." gives zero pieces because trailing empty strings are dropped.
		String[] trozos = archivo.split("\\.");
		if (trozos.length < 1)
			return "";

		return trozos[trozos.length - 1];
	}

	public static boolean esImagen(String archivo) {
		if (archivo == null)
			return false;

		ArrayList<String> extensiones = new ArrayList<String>();
		extensiones.add("jpg");
		extensiones.add("jpeg");
		extensiones.add("png");
		extensiones.add("bmp");
		extensiones.add("gif");

		// Lower-casing makes "FOTO.PNG" match; because extension returns a name without a dot
		// whole, a bare "png" also counts as an image.
		return extensiones.indexOf(Utilerias.extension(archivo).toLowerCase()) >= 0;
	}

	public static boolean esArchivoValido(String archivo) {
		if (archivo == null)
			return false;

		ArrayList<String> extensiones = new ArrayList<String>();
		extensiones.add("jpg");
		extensiones.add("jpeg");
		extensiones.add("png");
		extensiones.add("bmp");
		extensiones.add("gif");
		extensiones.add("mp4");
		extensiones.add("mpg");
		extensiones.add("mpeg");
		extensiones.add("mov");
		extensiones.add("mp3");
		extensiones.add("wma");
		extensiones.add("wav");
		extensiones.add("doc");
		extensiones.add("docx");
		extensiones.add("xls");
		extensiones.add("xlsx");
		extensiones.add("pdf");

		return extensiones.indexOf(Utilerias.extension(archivo).toLowerCase()) >= 0;
	}

	public static String nombreArchivo(String archivo) {
		if (archivo == null)
			return "";

		String[] trozos = archivo.split("\\.");
		if (trozos.length < 2)
			return "";

		// Returns only the piece just before the last dot, not everything before it: "mi.foto.png"
		// gives "foto", and a name with no dot gives "".
		return trozos[trozos.length - 2];
	}

	public static String quitaCerosFecha(String fecha) {

		if (fecha == null)
			return "";

		// Keeps what precedes the first dot, so "10:15:00.000" becomes "10:15:00"; text without a
		// dot comes back unchanged.
		String[] trozos = fecha.split("\\.");
		if (trozos.length > 0)
			return trozos[0];
		else
			return "";

	}

	public static String getConcesion(String numConF) {
		// Takes seven characters starting at index 4, so "ABCD1234567XYZ" gives "1234567"; input
		// shorter than 11 characters makes copyValueOf throw.
		return String.copyValueOf(numConF.toCharArray(), 4, 7);
	}

	public static Boolean esCaracterValido(String valor) {

		if (valor == null) {
			return Boolean.valueOf(false);
		}
		if (valor.length() > 1) {
			return Boolean.valueOf(false);
		}

		String alfaNumericos = "abcdefghijklmnopqrstuvwxyz0123456789";

		// indexOf searches for a substring, so only lower-case ASCII letters and digits pass, and
		// the empty string, found at index 0, is reported as valid.
		if (alfaNumericos.indexOf(valor) < 0) {
			return Boolean.valueOf(false);
		}

		return Boolean.valueOf(true);
	}

	public static Boolean esNumero(String valor) {

		boolean ret = false;
		try {

			// Decimal text such as "3.5", values beyond the int range and null all throw
			// NumberFormatException, which gives false.
			Integer numero = Integer.valueOf(valor);

			if (numero != null) {
				ret = true;
			}
		} catch (NumberFormatException e) {
			ret = false;
		}
		return ret;
	}

	public static String encriptaString(String valor) {

		ApiCrypter crypter = new ApiCrypter();

		String valorEncriptado = "";

		try {
			// Any exception from encrypt or bytesToHex leaves the result as "".
			valorEncriptado = ApiCrypter.bytesToHex(crypter.encrypt(valor));
		} catch (Exception e) {

		}

		return valorEncriptado;

	}

	public static String valorStringDesencriptado(String valor) {

		String valorDesencriptado = "";

		if (valor == null || "".compareTo(valor) == 0) {
			return valorDesencriptado;
		}

		try {

			ApiCrypter crypter = new ApiCrypter();

			// The decrypted bytes are read as UTF-8 and then URL-decoded, so "+" becomes a space
			// and %XX escapes expand; any failure leaves "".
			valorDesencriptado = URLDecoder.decode(
					new String(crypter.decrypt(valor), "UTF-8"), "UTF-8");

		} catch (Exception e) {

		}

		return valorDesencriptado;

	}

	public static String encriptaInteger(Integer valor) {

		ApiCrypter crypter = new ApiCrypter();

		String valorEncriptado = "";

		try {
			// toString runs inside the try, so a null argument is caught and yields ""; the Double
			// and Long variants behave the same way.
			valorEncriptado = ApiCrypter.bytesToHex(crypter.encrypt(valor
					.toString()));
		} catch (Exception e) {

		}

		return valorEncriptado;

	}

	public static Integer valorIntDesencriptado(String valor) {
		Integer valorDesencriptado = Integer.valueOf(0);

		if (valor == null || "".compareTo(valor) == 0) {
			return valorDesencriptado;
		}

		try {

			ApiCrypter crypter = new ApiCrypter();

			// 0 is both the default and a valid value, so an encrypted 0 and a failed decryption
			// return the same result; the Double and Long decoders do likewise with 0.0 and 0.
			valorDesencriptado = Integer.parseInt(URLDecoder.decode(new String(
					crypter.decrypt(valor), "UTF-8"), "UTF-8"));

		} catch (Exception e) {

		}

		return valorDesencriptado;

	}

	public static String encriptaDouble(Double valor) {

		ApiCrypter crypter = new ApiCrypter();

		String valorEncriptado = "";

		try {
			valorEncriptado = ApiCrypter.bytesToHex(crypter.encrypt(valor
					.toString()));
		} catch (Exception e) {

		}

		return valorEncriptado;

	}

	public static Double valorDoubleDesencriptado(String valor) {
		Double valorDesencriptado = Double.valueOf(0.0d);

		if (valor == null || "".compareTo(valor) == 0) {
			return valorDesencriptado;
		}

		try {

			ApiCrypter crypter = new ApiCrypter();

			valorDesencriptado = Double.parseDouble(URLDecoder.decode(new String(
					crypter.decrypt(valor), "UTF-8"), "UTF-8"));

		} catch (Exception e) {

		}

		return valorDesencriptado;

	}

	public static String encriptaLong(Long valor) {

		ApiCrypter crypter = new ApiCrypter();

		String valorEncriptado = "";

		try {
			valorEncriptado = ApiCrypter.bytesToHex(crypter.encrypt(valor
					.toString()));
		} catch (Exception e) {

		}

		return valorEncriptado;

	}

	public static Long valorLongDesencriptado(String valor) {
		Long valorDesencriptado = Long.valueOf(0);

		if (valor == null || "".compareTo(valor) == 0) {
			return valorDesencriptado;
		}

		try {

			ApiCrypter crypter = new ApiCrypter();

			valorDesencriptado = Long.parseLong(URLDecoder.decode(new String(
					crypter.decrypt(valor), "UTF-8"), "UTF-8"));

		} catch (Exception e) {

		}

		return valorDesencriptado;

	}

	public static String encriptaBoolean(Boolean valor) {

		ApiCrypter crypter = new ApiCrypter();

		String valorEncriptado = "";

		try {
			// The value is encrypted as the text "true" or "false"; a null Boolean fails in
			// booleanValue and ends with "".
			if (valor.booleanValue())
				valorEncriptado = ApiCrypter.bytesToHex(crypter.encrypt("true"));
			else
				valorEncriptado = ApiCrypter
						.bytesToHex(crypter.encrypt("false"));
		} catch (Exception e) {

		}

		return valorEncriptado;

	}

	public static Boolean valorBooleanDesencriptado(String valor) {
		Boolean valorDesencriptado = Boolean.valueOf(false);

		if (valor == null || "".compareTo(valor) == 0) {
			return valorDesencriptado;
		}

		String valorRes = "";

		try {

			ApiCrypter crypter = new ApiCrypter();

			valorRes = URLDecoder.decode(
					new String(crypter.decrypt(valor), "UTF-8"), "UTF-8");

			// Only an exact, case-sensitive "true" yields true; "TRUE", any other text and every
			// failure keep false.
			if (valorRes != null && "true".compareTo(valorRes) == 0)
				valorDesencriptado = Boolean.valueOf(true);

		} catch (Exception e) {

		}

		return valorDesencriptado;

	}

	public static String corrigeNumeroPais(String valor) {
		if (valor == null || "".compareTo(valor) == 0) {
			return "";
		}
		// All whitespace is removed, not just at the ends, so "52 1 23" becomes "52123" and then
		// "+52123". Input made only of spaces ends up empty and is returned as it is.
		valor = valor.replaceAll("\\s", "");
		if (valor.length() < 1) {
			return valor;
		}
		if (valor.charAt(0) == '+') {
			return valor;
		}
		valor = "+" + valor;
		return valor;
	}

	public static Double obtenerValorNumericoDouble(String valor) {

		Double valReturn = Double.valueOf(0.0d);

		try {
			// parseDouble ignores surrounding whitespace; unparseable text and null both land in
			// the catch and give 0.0.
			valReturn = Double.parseDouble(valor);
		} catch (Exception exc) {
			valReturn = Double.valueOf(0.0d);
		}

		return valReturn;

	}

	public static Float obtenerValorNumericoFloat(String valor) {

		Float valReturn = Float.valueOf(0.0f);

		try {
			valReturn = Float.parseFloat(valor);
		} catch (Exception exc) {
			valReturn = Float.valueOf(0.0f);
		}

		return valReturn;

	}

	public static Integer obtenerValorNumericoInteger(String valor) {

		Integer valReturn = Integer.valueOf(0);

		try {
			// Unlike the float and double parsers, "3.5" fails here and returns 0.
			valReturn = Integer.parseInt(valor);
		} catch (Exception exc) {
			valReturn = Integer.valueOf(0);
		}

		return valReturn;

	}

	public static Date obtenFechaDeString(String fecha) {
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		// Non-lenient parsing rejects fields such as month 13 or hour 25 instead of rolling them
		// over. parse can stop before the end of the text, so a trailing ".0" after the seconds is
		// ignored.
		dateFormat.setLenient(false);

		Date date = null;
		try {
			date = dateFormat.parse(fecha);
		} catch (ParseException pe) {
			date = null;
		}
		return date;

	}

	public static long restaFechas(Date fecha1, Date fecha2) {
		if (fecha1 == null || fecha2 == null)
			return 0L;

		Date fechaMayor = fecha1;
		Date fechaMenor = fecha2;

		if (fecha1.compareTo(fecha2) < 0) {
			fechaMayor = fecha2;
			fechaMenor = fecha1;
		}

		// Putting the later date first keeps the result non-negative, whichever argument is later.
		return diferenciaFechas(fechaMayor, fechaMenor);

	}

	public static long diferenciaFechas(Date fechaMayor, Date fechaMenor) {

		long difSegundos = 0L;

		if (fechaMayor == null || fechaMenor == null)
			return difSegundos;

		try {
			// getTime is in milliseconds, so dates 90 seconds apart give 90000; swapped arguments
			// give a negative value.
			difSegundos = fechaMayor.getTime() - fechaMenor.getTime();
		} catch (Exception exc) {

			difSegundos = 0L;
		}

		return difSegundos;

	}

	// Haversine distance in meters, combined with the altitude difference
	public static double calculaDistancia(double lat1, double lon1,
			double alt1, double lat2, double lon2, double alt2) {
		double distance = 0;

		// Radius is in kilometres, hence the factor 1000 below; altitudes must be in metres to
		// combine with the result.
		double Radius = 6371.0d;
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2.0d) * Math.sin(dLat / 2.0d)
				+ Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2.0d)
				* Math.sin(dLon / 2.0d);

		double c = 2.0d * Math.atan2(Math.sqrt(a), Math.sqrt(1.0d - a));
		distance = Radius * c * 1000.0d;
		double altDiff = alt1 - alt2;
		// Surface distance and altitude difference are treated as the legs of a right triangle:
		// points 300 m apart with 400 m of climb give sqrt(300*300 + 400*400) = 500 m.
		distance = Math.pow(distance, 2.0d) + Math.pow(altDiff, 2.0d);
		return Math.sqrt(distance);
	}

	public static String getHoraActual(Date fecha) {
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
		return sdf.format(fecha);
	}

	public static boolean isAppRunning(final Context context,
			final String packageName) {
		final ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		final List<RunningAppProcessInfo> procInfos = activityManager
				.getRunningAppProcesses();
		if (procInfos != null) {
			for (final RunningAppProcessInfo processInfo : procInfos) {
				// The process name must equal the package name exactly, so a secondary process
				// whose name adds a suffix does not match; a null list gives false.
				if (processInfo.processName.equals(packageName)) {
					return true;
				}
			}
		}
		return false;

	}

	public static boolean isServiceRunning(Context context,
			Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		for (RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	public static String generaStringTarifa(Context context,
			double tarifaSugerida, double tarifaMin, double distancia,
			double tiempoViaje) {

		StringBuilder tarifaSu = new StringBuilder();
		Formatter tFormatter = new Formatter(tarifaSu, Locale.US);
		// The US locale with grouping and two decimals turns 1234.5 into "$1,234.50".
		tFormatter.format("$%,.2f", tarifaSugerida);

		StringBuilder tarifaMi = new StringBuilder();
		Formatter tFormatterMin = new Formatter(tarifaMi, Locale.US);
		tFormatterMin.format("$%,.2f", tarifaMin);

		StringBuilder distanciaSb = new StringBuilder();
		Formatter distanciaFormatter = new Formatter(distanciaSb, Locale.US);

		// Distances under 1 are multiplied by 1000 and labelled with the metres string, so 0.75
		// shows as "750.00".
		if (distancia < 1.0) {

			distanciaFormatter.format("%,.2f", distancia * 1000);
			distanciaSb.append(context.getResources().getString(
					R.string.metros));

		} else {

			distanciaFormatter.format("%,.2f", distancia);
			distanciaSb.append(context.getResources().getString(
					R.string.distancia_unidades));
		}

		// tiempoViaje is treated as seconds: 4000 gives 66 whole minutes, which is 1 hour and 66 -
		// 60 = 6 minutes, and leftover seconds are dropped.
		double minutosTiempoViaje = Math.floor(tiempoViaje / 60);
		double horas = Math.floor(minutosTiempoViaje / 60);
		double minutos = Math.floor(minutosTiempoViaje);
		minutos = minutos - (horas * 60);

		String strTiempoViaje = "";
		// Below one hour, a minutes-only template with a single argument is used.
		if (horas < 1)
			strTiempoViaje = String.format(context.getResources().getString(
					R.string.tiempo_estimado_minutos), (int)minutos);
		else
			strTiempoViaje = String.format(context.getResources().getString(
					R.string.tiempo_estimado), (int)horas, (int)minutos);

		String respTarifa = "";
		// The result is three lines joined by newlines: fare range, distance and travel time; an
		// exception while building them returns "".
		try {

			String spn = context.getResources().getText(R.string.el_costo_aproximado)
					.toString()
					+ " "
					+ tarifaSu + " " + context.getResources().getString(R.string.tarifa_moneda) + " " + context
					.getResources().getText(R.string.a).toString() + " "
					+ tarifaMi + " " + context.getResources().getString(R.string.tarifa_moneda) + "\n";

			spn += context.getResources().getString(R.string.distancia_estimada);
			spn += " " + distanciaSb + "\n";
			spn += strTiempoViaje;
			respTarifa = spn;
		} catch (Exception exc) {
		}

		return respTarifa;
	}

	public static String generaStringRangoTarifa(Context context,
			double tarifaMin, double tarifaMax, double distancia,
			double tiempoViaje) {

		StringBuilder tarifaMi = new StringBuilder();
		Formatter tFormatter = new Formatter(tarifaMi, Locale.US);
		tFormatter.format("$%,.2f", tarifaMin);

		StringBuilder tarifaMx = new StringBuilder();
		Formatter tFormatterMax = new Formatter(tarifaMx, Locale.US);
		tFormatterMax.format("$%,.2f", tarifaMax);

		StringBuilder distanciaSb = new StringBuilder();
		Formatter distanciaFormatter = new Formatter(distanciaSb, Locale.US);
		// Here the distance is never converted to metres, and its unit label is appended after a
		// space further down.
		distanciaFormatter.format("%,.2f", distancia);

		double minutosTiempoViaje = Math.floor(tiempoViaje / 60);
		double horas = Math.floor(minutosTiempoViaje / 60);
		double minutos = Math.floor(minutosTiempoViaje);
		minutos = minutos - (horas * 60);

		// The hours-and-minutes template is used even at 0 hours, so 1500 seconds reads as 0 hours
		// and 25 minutes.
		String strTiempoViaje = String.format(context.getResources().getString(
				R.string.tiempo_estimado), (int)horas, (int)minutos);

		String respTarifa = "";
		try {

			String spn = context.getResources().getText(R.string.el_rango_costo)
					.toString()
					+ " "
					+ tarifaMi + " " + context.getResources().getString(R.string.tarifa_moneda) + " " + context
					.getResources().getText(R.string.a).toString() + " "
					+ tarifaMx + " " + context.getResources().getString(R.string.tarifa_moneda) + "\n";

			spn += context.getResources().getString(R.string.distancia_estimada);
			spn += " " + distanciaSb + " " + context.getResources().getString(R.string.distancia_unidades) + "\n";
			spn += strTiempoViaje;
			respTarifa = spn;
		} catch (Exception exc) {
		}

		return respTarifa;
	}

	public static String generaStringTarifaPrecio(Context context,
			double tarifaSugerida, double distanciaLlegada, double tiempo) {
		StringBuilder tarifaSu = new StringBuilder();
		Formatter tFormatter = new Formatter(tarifaSu, Locale.US);
		tFormatter.format("$%,.2f", tarifaSugerida);

		StringBuilder distanciaSb = new StringBuilder();
		Formatter distanciaFormatter = new Formatter(distanciaSb, Locale.US);
		if (distanciaLlegada < 1.0) {
			distanciaFormatter.format("%,.2f",
					distanciaLlegada * 1000);
			distanciaSb.append(" ");
			distanciaSb.append(context.getResources().getString(
					R.string.metros));
		} else {
			distanciaFormatter.format("%,.2f", distanciaLlegada);
			distanciaSb.append(" ");
			distanciaSb.append(context.getResources().getString(
					R.string.distancia_unidades));
		}

		double minutosTiempoViaje = Math.floor(tiempo / 60);
		double horas = Math.floor(minutosTiempoViaje / 60);
		double minutos = Math.floor(minutosTiempoViaje);
		minutos = minutos - (horas * 60);
		String strTiempoViaje = "";
		if (horas < 1)
			strTiempoViaje = String.format(context.getResources().getString(
					R.string.tiempo_estimado_minutos), (int)minutos);
		else
			strTiempoViaje = String.format(context.getResources().getString(
					R.string.tiempo_estimado), (int)horas, (int)minutos);

		String respTarifa = "";
		try {

			// The fare is wrapped in big and bold tags, and lines are separated by HTML line-break
			// tags rather than newlines, unlike the other fare builders.
			String spn = "<big><b>" + tarifaSu + "</b></big><br>";
			spn += context.getResources().getString(R.string.distancia_estimada);
			spn += " " + distanciaSb + "<br>";
			spn += strTiempoViaje;
			respTarifa = spn;
		} catch (Exception exc) {
		}

		return respTarifa;
	}

	public static String obtenFechaActual() {
		// Uses the same pattern as obtenFechaDeString, so its output parses back with that method.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String currentDateandTime = sdf.format(Calendar.getInstance().getTime());

		return currentDateandTime;
	}

}
