/*
 * Provides static helpers that sort a list of strings, join a set of strings into one line, and
 * write a fixed-width message out as a readable dump. The two dump methods cut the message at set
 * character offsets and append one labelled, quoted line per field to a file. Neither one returns
 * a status or throws: any error closes the file and prints a stack trace. The methods share no
 * state.
 */
package ar.com.cyrirel.common.utils;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

public class Util
{

	/**
	 * Insertion sort that returns a new list and leaves the input unchanged. Elements must be
	 * non-null Strings, or a ClassCastException or NullPointerException is thrown. Example: for
	 * [b, a, c], b goes into the empty list, a stops at index 0 and goes in front, and c runs to
	 * the end and is appended, giving [a, b, c]. Each element takes a linear scan, so the cost
	 * grows with the square of the size.
	 */
	public static synchronized ArrayList sortList(ArrayList list)
	{
		String nextValue = null;
		Iterator iter = null;
		
		ArrayList resultList = new ArrayList();
		
		int i = 0;
		iter = list.iterator();
		
		while(iter.hasNext())
		{
			nextValue = (String)iter.next();
			
			// search the insertion point from the start of the sorted list
			i = 0;
			// The scan stops at the first element that is not smaller than nextValue, so an equal
			// string is inserted before the existing copy.
			for(;i<resultList.size() && nextValue.compareTo((String)resultList.get(i))>0;i++);
			
			// When the scan reached the end, the value is larger than everything already sorted,
			// so it is appended.
			if(resultList.size() == 0 || i == resultList.size())
			{
				resultList.add(nextValue);
			}
			else
			{
				resultList.add(i, nextValue);
			}
		}
		
		return resultList;
		
		
	}

	/**
	 * Builds the text in the set's own iteration order, with " - " after each element, including
	 * the last. For example, {x, y} gives "x - y - ", and an empty set gives "".
	 */
	public static synchronized String printStringsSet(Set aSet)
	{
		Iterator it = aSet.iterator();
		
		String setContent = "";
		
		while(it.hasNext())
		{
			setContent += ((String)it.next()) + " - ";
		}
		
		return setContent;
	}

	
	/**
	 * The file is opened in append mode, so each call adds one START/END block after earlier
	 * output. The message must be at least 3000 characters long. A shorter message, or a null one,
	 * throws inside the try. Whatever was written up to that point is flushed to the file, and the
	 * stack trace is printed.
	 */
	public static void parseISSNInputMessage(String message, String fileName){
		FileWriter writer = null;
		String aux="";
		
		int j;
		int i;
		
		try{
			writer = new FileWriter(fileName,true);
			writer.write("**************** START OF MESSAGE *********************\n");
			writer.write(" *** CABECERA *** \n");
			
			aux = message.substring(0,3);
			writer.write("sTipoPaquete: '"+aux+"'\n");
			
			aux = message.substring(3,7);
			writer.write("sLongitudPaquete: '"+aux+"'\n");
			
			aux = message.substring(7,12);
			writer.write("sTPDU: '"+aux+"'\n");
			
			aux = message.substring(12,16);
			writer.write("sMessageType: '"+aux+"'\n");
			
			aux = message.substring(16,22);
			writer.write("sProcessingCode: '"+aux+"'\n");
			
			aux = message.substring(22,30);
			writer.write("sTerminalId: '"+aux+"'\n");
			
			aux = message.substring(30,41);
			writer.write("sCuitPrestador: '"+aux+"'\n");
			
			aux = message.substring(41,60);
			writer.write("sAfiliado: '"+aux+"'\n");
			
			aux = message.substring(60,72);
			writer.write("sNroOrdenTransaccion: '"+aux+"'\n");
			
			aux = message.substring(72,73);
			writer.write("sFormaIngresoAsociado: '"+aux+"'\n");
			
			aux = message.substring(73,81);
			writer.write("sFechaTransaccion: '"+aux+"'\n");
			
			aux = message.substring(81,87);
			writer.write("sHoraTransaccion: '"+aux+"'\n");
			
			aux = message.substring(87,99);
			writer.write("sNroAutorizRef: '"+aux+"'\n");
			
			// The header fields fill offsets 0 to 98, so the repeated groups start at 99.
			i = 99;
			
			writer.write("\n *** CAMPOS 60 *** \n");
			writer.write("- CodigoPrestacionCampo60 - SeparadorCampo60 - CantidadPrestacionCampo60 - PiezaDentalCampo60 - CaraDentalCampo60 -\n");
			// Each block holds 16 slots of equal width, and i carries on from one block to the
			// next. Here 16 slots of 28 characters move i from 99 to 547. Next, 16 slots of 21
			// characters move it to 883, and 16 slots of 39 characters move it to 1507.
			for(j=0;j<16;j++){
				aux = message.substring(i,i+28);
				writer.write(j+": '"+aux+"'\n");
				i+=28;
			}
			
			writer.write("\n *** CAMPOS 61 *** \n");
			writer.write("- CodigoPrestacionCampo61 - SeparadorCampo61 - CantidadPrestacionCampo61- \n");
			for(j=0;j<16;j++){
				aux = message.substring(i,i+21);
				writer.write(j+": '"+aux+"'\n");
				i+=21;
			}
			
			writer.write("\n *** CAMPOS 62 *** \n");
			writer.write("- CodigoPrestacionCampo62 - SeparadorCampo62 - CantidadPrestacionCampo62 - TroquelPrestacionCampo62 -\tArancelPrestacionCampo62 -\n");
			for(j=0;j<16;j++){
				aux = message.substring(i,i+39);
				writer.write(j+": '"+aux+"'\n");
				i+=39;
			}
			
			// From here on the offsets are fixed. They start at 1507, which is exactly where the
			// three slot blocks end.
			aux = message.substring(1507,1514);
			writer.write("\nsTipoMatriculaPrestadorPresc: '"+aux+"'\n");
			
			aux = message.substring(1514,1522);
			writer.write("sEntidad: '"+aux+"'\n");
			
			aux = message.substring(1522,1530);
			writer.write("sFechaTRansaccionOffLine: '"+aux+"'\n");
			
			aux = message.substring(1530,1532);
			writer.write("sConsultorio: '"+aux+"'\n");
			
			aux = message.substring(1532,1543);
			writer.write("sBono: '"+aux+"'\n");
			
			aux = message.substring(1543,1549);
			writer.write("sPlan: '"+aux+"'\n");
			
			aux = message.substring(1549,1558);
			writer.write("sPatologia: '"+aux+"'\n");
			
			aux = message.substring(1558,1564);
			writer.write("sClinica: '"+aux+"'\n");
			
			aux = message.substring(1564,1572);
			writer.write("sFechaInternacion: '"+aux+"'\n");
			
			aux = message.substring(1572,1573);
			writer.write("sTipoInternacion: '"+aux+"'\n");
			
			aux = message.substring(1573,1576);
			writer.write("sAtributo: '"+aux+"'\n");
			
			aux = message.substring(1576,1580);
			writer.write("sVtoTarjeta: '"+aux+"'\n");
			
			aux = message.substring(1580,1595);
			writer.write("sMerchantID: '"+aux+"'\n");
			
			aux = message.substring(1595,2095);
			writer.write("sTextoAmpliar: '"+aux+"'\n");
			
			aux = message.substring(2095,2103);
			writer.write("sMatriculaMedicoDerivador: '"+aux+"'\n");
			
			aux = message.substring(2103,2588);
			writer.write("sDatosHipertension: '"+aux+"'\n");
			
			aux = message.substring(2588,2589);
			writer.write("sTipoEgresoInternacion: '"+aux+"'\n");
			
			aux = message.substring(2589,2989);
			writer.write("sFiler: '"+aux+"'\n");
			
			aux = message.substring(2989,2999);
			writer.write("sVersionSoft: '"+aux+"'\n");
			
			aux = message.substring(2999,3000);
			writer.write("sActualiza: '"+aux+"'\n");
			
			// Everything after offset 3000 goes into this last field. It is empty when the message
			// is exactly 3000 characters long.
			aux = message.substring(3000);
			writer.write("sCodigoActualizacion: '"+aux+"'\n");
			
			
			
			writer.write("\n**************** END OF MESSAGE *********************\n\n\n");
			
			writer.flush();
			writer.close();
		}catch(Exception ex){
			try{
				if(writer != null){
					writer.flush();
					writer.close();
				}
			}catch (IOException ioe)	{
			}
			ex.printStackTrace();
		}
	}

	/**
	 * The layout is read with a running offset i, and the total length depends on the processing
	 * code. The header takes 50 characters, the three blocks take 3 × 16 × 201 = 9648, and the
	 * trailer takes 265. That gives 9963 characters, or 18763 when the audit section is present.
	 * Anything past the trailer is ignored.
	 */
	public static void parseISSNOutputMessage(String message, String fileName){
		FileWriter writer = null;
		String aux="";
		String procCode = "";
		
		int j;
		int i;
		
		try{
			writer = new FileWriter(fileName,true);
			writer.write("**************** START OF MESSAGE *********************\n");
			writer.write(" *** CABECERA *** \n");
			
			aux = message.substring(0,5);
			writer.write("sLongitudPaquete: '"+aux+"'\n");
			
			aux = message.substring(5,10);
			writer.write("sTPDU: '"+aux+"'\n");
			
			aux = message.substring(10,18);
			writer.write("sTerminalId: '"+aux+"'\n");
			
			aux = message.substring(18,22);
			writer.write("sMessageType: '"+aux+"'\n");
			
			aux = message.substring(22,28);
			writer.write("sProcessingCode: '"+aux+"'\n");
			
			// The processing code is saved because it decides whether the audit block follows the
			// header.
			procCode = aux;
			
			aux = message.substring(28,34);
			writer.write("sNroOrdenTransaccion: '"+aux+"'\n");
					
			aux = message.substring(34,46);
			writer.write("sNroAutorizRef: '"+aux+"'\n");
			
			aux = message.substring(46,48);
			writer.write("sReferencia: '"+aux+"'\n");
			
			aux = message.substring(48,50);
			writer.write("codigoRespuesta: '"+aux+"'\n");
			
			i = 50;
			
			// Only processing code "190000" adds 20 audit rows of 440 characters each. This moves
			// i from 50 to 8850 before the slot blocks begin.
			if("190000".equals(procCode)){
				writer.write("\n *** CAMPOS AUDITORIA *** \n");
				writer.write("- Fecha - TarjetaAfiliado - CodigoPPM - DescripcionPPM - Atributo - Patologia - DescripcionPatologia - Saldo - Estado - Chat -\n");
				for(j=0;j<20;j++){
					aux = message.substring(i,i+440);
					writer.write(j+": '"+aux+"'\n");
					i+=440;
				}
			}
			
			writer.write("\n *** CAMPOS 60 *** \n");
			writer.write("- CodigoRta - CodigoPrestacion - CodTroquel - CodBarra - Separador - CantidadPrestacion - ValorPrestacion - Coseguro - Descripcion - Condicion - CodCondicion -\n");
			// All three blocks use the same 201-character slot and the same column caption.
			for(j=0;j<16;j++){
				aux = message.substring(i,i+201);
				writer.write(j+": '"+aux+"'\n");
				i+=201;
			}
			
			writer.write("\n *** CAMPOS 61 *** \n");
			writer.write("- CodigoRta - CodigoPrestacion - CodTroquel - CodBarra - Separador - CantidadPrestacion - ValorPrestacion - Coseguro - Descripcion - Condicion - CodCondicion -\n");
			for(j=0;j<16;j++){
				aux = message.substring(i,i+201);
				writer.write(j+": '"+aux+"'\n");
				i+=201;
			}
			
			writer.write("\n *** CAMPOS 62 *** \n");
			writer.write("- CodigoRta - CodigoPrestacion - CodTroquel - CodBarra - Separador - CantidadPrestacion - ValorPrestacion - Coseguro - Descripcion - Condicion - CodCondicion -\n");
			for(j=0;j<16;j++){
				aux = message.substring(i,i+201);
				writer.write(j+": '"+aux+"'\n");
				i+=201;
			}
			
			// The trailer fields have widths 40, 80, 9, 100, 3, 8, 6, 1, 2 and 16, which add up to
			// 265 characters.
			aux = message.substring(i,i+40);
			writer.write("\nLeyendaDesplega: '"+aux+"'\n");
			i+=40;
			
			aux = message.substring(i,i+80);
			writer.write("\nLeyendaImprime: '"+aux+"'\n");
			i+=80;
			
			aux = message.substring(i,i+9);
			writer.write("sPatologia: '"+aux+"'\n");
			i+=9;
			
			aux = message.substring(i,i+100);
			writer.write("sDescripcionPatologia: '"+aux+"'\n");
			i+=100;
			
			aux = message.substring(i,i+3);
			writer.write("sPlan: '"+aux+"'\n");
			i+=3;
			
			aux = message.substring(i,i+8);
			writer.write("sFechaTRansaccion: '"+aux+"'\n");
			i+=8;
			
			aux = message.substring(i,i+6);
			writer.write("sHoraTRansaccion: '"+aux+"'\n");
			i+=6;
			
			aux = message.substring(i,i+1);
			writer.write("sActualiza: '"+aux+"'\n");
			i+=1;
			
			aux = message.substring(i,i+2);
			writer.write("sCodigoActualizacion: '"+aux+"'\n");
			i+=2;
			
			aux = message.substring(i,i+16);
			writer.write("sFiler: '"+aux+"'\n");
			i+=16;
			
			writer.write("\n**************** END OF MESSAGE *********************\n\n\n");
			
			writer.flush();
			writer.close();
		}catch(Exception ex){
			try{
				if(writer != null){
					writer.flush();
					writer.close();
				}
			}catch (IOException ioe)	{
			}
			ex.printStackTrace();
		}
	}
}
