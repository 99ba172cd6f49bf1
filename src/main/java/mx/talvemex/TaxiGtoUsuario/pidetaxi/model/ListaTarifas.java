/*
 * Chooses one Tarifa for the current moment, place, taxi type and waiting state. The setters turn
 * null input into defaults (an empty list, a fixed fallback date, a default Coordenada, an empty
 * string), so the selection code reads the list, coordinate and taxi type without null checks.
 * obtenTarifaOptima calls listaTarifas to filter the tariffs, falling back from waiting to
 * non-waiting ones. It then weighs the nearest match against the most recent one.
 */
package mx.talvemex.TaxiGtoUsuario.pidetaxi.model;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;

import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.Utilerias;

public class ListaTarifas {
	//	Lista de tarifas
	private List<Tarifa> tarifas;

	//	La fecha Actual
	private Date fechaActual;

	// Latitud y Longitd
	private Coordenada coordenadaActual;

	// Tipo de Taxi que el usuario debe abordar
	private String tipoTaxi;
	/**
	 * When true, obtenTarifaOptima first asks listaTarifas for tariffs whose esEnEspera is true.
	 */
	private boolean enEspera;

	public ListaTarifas( List<Tarifa> tarifas, Date fechaActual, Coordenada coordenadaActual, String tipoTaxi, boolean enEspera ) {
		setTarifas(tarifas);
		setFechaActual(fechaActual);
		setCoordenadaActual(coordenadaActual);
		setTipoTaxi(tipoTaxi);
		setEnEspera(enEspera);
	}

	public ListaTarifas( List<Tarifa> tarifas, String fechaActual, double latitud, double longitud, String tipoTaxi, boolean enEspera ) {
		setTarifas(tarifas);
		setFechaActual(fechaActual);
		setCoordenadaActual(latitud, longitud);
		setTipoTaxi(tipoTaxi);
		setEnEspera(enEspera);
	}

	public ListaTarifas() {
		setTarifas(null);
		// The cast picks the String overload, since a bare null would be ambiguous between the
		// Date and String versions; that path ends at the fixed fallback date.
		setFechaActual((String) null);
		setCoordenadaActual(null);
		setTipoTaxi(null);
		setEnEspera(false);
	}

	public List<Tarifa> getTarifas() {
		return tarifas;
	}

	public void setTarifas( List<Tarifa> tarifas ) {
        if( tarifas != null ) {
            this.tarifas = tarifas;
        } else {
            this.tarifas = new ArrayList<>();
        }
	}

	public Date getFechaActual() {
		return fechaActual;
	}

	public void setFechaActual( Date fechaActual ) {
		if( fechaActual != null ) {
			this.fechaActual = fechaActual;
		} else {
			// Fallback when the date is null; the String overload also lands here when
			// Utilerias.obtenFechaDeString returns null.
			this.fechaActual = Utilerias.obtenFechaDeString("2000-01-01 00:00:00");
		}
	}

	public void setFechaActual( String fechaActual ) {
		Date fecha = Utilerias.obtenFechaDeString(fechaActual);
		setFechaActual(fecha);
	}

	public String getHoraActual() {
		// Formats in the default time zone on a 24-hour clock, e.g. 2:05:09 pm becomes "14:05:09",
		// the string listaTarifas passes to estaEnRangoHorario.
		SimpleDateFormat formato = new SimpleDateFormat("HH:mm:ss");
		return formato.format(fechaActual);
	}

	public Coordenada getCoordenadaActual() {
		return coordenadaActual;
	}

	public void setCoordenadaActual(Coordenada coordenadaActual) {
		if( coordenadaActual != null ) {
			this.coordenadaActual = coordenadaActual;
		} else {
			this.coordenadaActual = new Coordenada();
		}
	}

	public void setCoordenadaActual(double latitud, double longitud) {
		setCoordenadaActual(new Coordenada( latitud, longitud ));
	}

	public String getTipoTaxi() {
		return tipoTaxi;
	}

	public void setTipoTaxi(String tipoTaxi) {
		if( tipoTaxi != null ) {
			this.tipoTaxi = tipoTaxi;
		} else {
			this.tipoTaxi = "";
		}
	}

	public boolean isEnEspera() {
		return enEspera;
	}

	public void setEnEspera(boolean enEspera) {
		this.enEspera = enEspera;
	}

	@Override
	public String toString() {
		return "ListaTarifas [tarifas=" + tarifas + ", fechaActual="
				+ fechaActual + ", coordenadaActual=" + coordenadaActual
				+ ", tipoTaxi=" + tipoTaxi
				+ ", enEspera=" + enEspera + "]";
	}

	/**
	 * Returns null for an empty list or when no tariff passes the filters; otherwise picks between
	 * the nearest and the most recent filtered tariff.
	 */
	public Tarifa obtenTarifaOptima() {
		if (tarifas.isEmpty()) {
			return null;
		}

		List<Tarifa> listaTarifasOptimas; // Lista tarifas que cumplen las condiciones optimas

		// Si está en espera, primero busca tarifas en espera; si no hay, usa las que no son en espera
		if( enEspera ) {
			// When waiting, a null or empty result from the waiting filter falls back to
			// non-waiting tariffs; when not waiting, waiting tariffs are never considered.
			listaTarifasOptimas = listaTarifas(true);
			if( listaTarifasOptimas == null ) {
				listaTarifasOptimas = listaTarifas(false);
			} else if( listaTarifasOptimas.size() == 0) {
				listaTarifasOptimas = listaTarifas(false);
			}
		} else {
			listaTarifasOptimas = listaTarifas(false);
		}

		if( listaTarifasOptimas == null ) {
			return null;
		}

		if( listaTarifasOptimas.isEmpty() ) {
			return null;
		}

		if( listaTarifasOptimas.size() == 1 ) {
			return listaTarifasOptimas.get(0);
		}

		// Obtiene la tarifa mas cercana a partir de la coordenada
		Tarifa tarifaMasCercana;

		ListIterator<Tarifa> it = listaTarifasOptimas.listIterator();
		Tarifa siguienteTarifa;

		// Strict < keeps the earlier tariff on a distance tie; the current best's distance is
		// recomputed on every pass.
		tarifaMasCercana = it.next();
		while (it.hasNext()) {
			double distanciaTarifaMasCercana;
			double distanciaSiguiente;

			// Distancia de tarifa más cercana
			distanciaTarifaMasCercana = tarifaMasCercana.distancia(
					coordenadaActual.getLatitud(),
					coordenadaActual.getLongitud() );

			siguienteTarifa = it.next();
			distanciaSiguiente = siguienteTarifa.distancia(
					coordenadaActual.getLatitud(),
					coordenadaActual.getLongitud());

			if( distanciaSiguiente  < distanciaTarifaMasCercana ) {
				tarifaMasCercana = siguienteTarifa;
			}
		}

		// Obtiene la tarifa mas reciente
		Tarifa tarifaMasReciente;

		it = listaTarifasOptimas.listIterator();
		tarifaMasReciente = it.next();

		while( it.hasNext() ) {
			siguienteTarifa = it.next();

			// When esMasNuevaQue returns false, the earlier tariff stays as the most recent.
			if( siguienteTarifa.esMasNuevaQue(tarifaMasReciente) ) {
				tarifaMasReciente = siguienteTarifa;
			}
		}

		//  La tarifa mas cercana y la tarifa mas reciente de la lista de tarifas optimas coinciden
		if( tarifaMasCercana.equals(tarifaMasReciente) ) {
			return tarifaMasCercana;
		}

		// Si en distancia entre las tarifas mas cecanas y las mas recientes es igual,
		// se toma como tarifa optima la MAS RECIENTE
		if( tarifaMasCercana.distancia(coordenadaActual.getLatitud(), coordenadaActual.getLongitud()) ==
			tarifaMasReciente.distancia( coordenadaActual.getLatitud(), coordenadaActual.getLongitud() ) ) {
			// Example: A at 3 km and a newer B at 3 km give nearest A and recent B at equal
			// distance, so B is returned; with A at 2 km and B at 5 km, A is returned instead.
			return tarifaMasReciente;
		}

		return tarifaMasCercana;
	}

	/**
	 * Returns null, not an empty list, when there are no tariffs at all; otherwise returns a new,
	 * possibly empty list of tariffs that match tipoTaxi, are active at fechaActual, are in
	 * distance range of coordenadaActual and in time range of getHoraActual, and whose waiting
	 * flag equals the parameter, which hides the field of the same name.
	 */
	public List<Tarifa> listaTarifas( boolean enEspera ) {
		if( tarifas.isEmpty() ) {
			return null;
		}

		boolean estaEnRango;
		ListIterator<Tarifa> listaIterador;
		Tarifa tarifa;
		List<Tarifa> listaTarifas;

		listaIterador = tarifas.listIterator();
		listaTarifas = new ArrayList<>();

		while( listaIterador.hasNext() ) {
			tarifa = listaIterador.next();

			// The setter turns a null tipoTaxi into "", so the argument here is never null.
			if( tarifa.getTipoTaxi().compareTo(tipoTaxi ) == 0 ) {

				if( tarifa.esTarifaActiva(fechaActual) ) {

					estaEnRango = tarifa.estaEnRangoDistancia(
							coordenadaActual.getLatitud(),
							coordenadaActual.getLongitud() );

					if( estaEnRango ) {

						if( tarifa.estaEnRangoHorario( getHoraActual() ) ) {

							if( tarifa.esEnEspera() == enEspera ) {
								listaTarifas.add(tarifa);
							}
						}
					}
				}
			}
		}
		return listaTarifas;
	}
}
