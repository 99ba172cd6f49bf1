package mx.talvemex.TaxiGtoUsuario.pidetaxi;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import mx.talvemex.TaxiGtoUsuario.PruebaBase;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.database.DBHelper;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.SesionUsuarioTaxi;

/** Cuentas y sesiones contra el servidor de prueba. */
public class CuentasTest extends PruebaBase {

    @Test
    public void iniciaSesionYDescargaPreferencias() throws Exception {
        iniciaSesion();
        assertEquals(CORREO, SesionUsuarioTaxi.obtenerUsuarioTaxiLogeado(app).getCorreo());
        assertEquals(3, DBHelper.getInstance(app).getNumeroTiposTaxisAlmacenados());
    }
}
