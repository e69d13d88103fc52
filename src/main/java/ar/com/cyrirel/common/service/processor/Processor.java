package ar.com.cyrirel.common.service.processor;

import ar.com.cyrirel.common.service.process.Process;

//  ***  CLASE ABSTRACTA PARA LA IMPLEMENTACION DE PROCESOS  ***

public abstract class Processor extends Process
{

}
