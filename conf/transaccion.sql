-- Esquema del registro de transacciones (SaveHeaderTransaction, SaveDetailTransaction).
-- psql -h 127.0.0.1 -U postgres -d test -f conf/transaccion.sql
CREATE SEQUENCE IF NOT EXISTS id_transaccion_seq;
CREATE TABLE IF NOT EXISTS transaccion (
    id                  integer PRIMARY KEY,
    id_control_mensaje  varchar(50),
    fecha_hora          timestamp,
    canal               varchar(20),
    codigo_terminal     varchar(20),
    tipo_transaccion    varchar(20),
    codigo_prestador    varchar(20),
    codigo_afiliado     varchar(30),
    numero_transaccion  integer,
    estado              integer,
    fecha_hora_creacion timestamp
);
-- Tabla de detalle (estados) que nombra el parametro 'tableName' de SaveDetailTransaction.
CREATE TABLE IF NOT EXISTS transaccion_detalle (
    id         integer,
    fecha_hora timestamp,
    mensaje    text
);
-- Informacion adicional del ejemplo (example/, ExampleTransactionAditionalData).
CREATE TABLE IF NOT EXISTS transaccion_adicional (
    id          integer,
    observacion varchar(200)
);
