package ar.com.cyrirel.common.service;

/**
*  Interface que deben satisfacer todos los objetos que necesiten conocer el tipo de la transacción que están tramitando
*  (Consulta, estudios, derivación, etc)
*
*/
public interface TransactionTypeMapper
{

  // Transacción de identificación
  public final String IDENTIFICACION  = "IDEN";

  // Transacción de atención médica
  public final String ATENCION_MEDICA  = "AMED";

  // Transacción de derivación
  public final String DERIVACION  = "DERI";

  // Transacción de alta definitiva
  public final String ALTA_DEFINITIVA  = "ADEF";

  // Transacción de internación - admisión de ingreso
  public final String INTERNACION_INGRESO  = "IING";

  // Transacción de internación - admisión de egreso
  public final String INTERNACION_EGRESO  = "IEGR";

  // Transacción de internación - Evolución diaria de paciente
  public final String INTERNACION_EVOLUCION  = "IEVO";

  // Transacción de Estudios complementarios
  public final String ESTUDIOS_COMPLEMENTARIOS  = "ECOM";

  // Transacción de anulación de trámite anterior (o de orden médica impresa)
  public final String ANULACION  = "ANUL";

  // Transacción de consumo de práctica
  public final String CONSUMO_PRACTICA  = "CPRA";

  // Transacción de consumo de farmacia
  public final String CONSUMO_FARMACIA  = "CFAR";

  // Transacción de Consultas
  public final String CONSULTA_MEDICA  = "CMED";

  /**
   * Devuelve el tipo de la transacción prestacional de acuerdo a la clase que
   * implementa al método
   *
   * @return  el tipo de la transacción prestacional
   *
   */
  public String getTransactionType() throws Exception;
}
