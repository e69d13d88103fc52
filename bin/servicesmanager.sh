#!/bin/sh
# Inicia el ServicesManager con la configuracion dada (por defecto conf/ServicesManager.xml).
# El HOME es la carpeta padre de bin/; lib/ la llena "mvn package".
SM_HOME=$(cd "$(dirname "$0")/.." && pwd)
cd "$SM_HOME" || exit 1
mkdir -p log
PATH="$SM_HOME/stubs:$PATH" exec java -DSM.HOME="$SM_HOME" -cp "lib/*:conf" ar.com.cyrirel.common.service.ServicesManager "${1:-ServicesManager.xml}"
