#!/bin/bash
# Sustituto del servidor de taxis (stubs/servidor): hace el almacén de llaves de ServidorTaxi, un
# certificado autofirmado para todos los nombres de host que usa la aplicación (los de stubs/servidor/hosts).
# Uso: stubs/servidor/certificado.sh [archivo]   (por omisión target/servidor.jks; clave "servidor")
salida=${1:-target/servidor.jks}
[ -f "$salida" ] && exit 0
mkdir -p "$(dirname "$salida")"
keytool -genkeypair -alias servidor -keyalg RSA -keysize 2048 -validity 3650 -dname CN=taxi.example \
    -ext SAN=dns:localhost,dns:api.example,dns:api.servidor.example,dns:servicio-calificaciones.example,dns:servicio-movil.example,dns:servicio-quejas.example,dns:servicio.example,dns:servidor-taxis.example,dns:taxi-service.example,dns:taxi.example,dns:taxi.guanajuato.gob.mx,dns:taxi.servicio.example \
    -storetype PKCS12 -keystore "$salida" -storepass servidor -keypass servidor
