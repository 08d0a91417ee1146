/*
 * Stores one table row as a fixed count of text cells, each starting empty, and writes it as one
 * delimited line ending in CRLF, wrapping in double quotes a cell that contains the delimiter.
 */
package com.brivetia.skanapp;

public class CsvRow {

    public String[]values;
    private int columnCount;

    public CsvRow(int cColumn){
         this.columnCount = cColumn;
         values = new String [this.columnCount];

        for (int iCol = 0 ; iCol < this.columnCount; iCol++ ) {
            values[iCol] = "";
        }
    }

   public String toCsvLine(int delimiter){

        StringBuilder outputString =new StringBuilder();
        String delimiterString = String.valueOf((char)delimiter);

        for(int idx =0 ; idx < columnCount; idx++){
            String cellText = values[idx];

            if (idx > 0){
                outputString.append(delimiterString);
            }

            if(cellText.contains(delimiterString)){
                // Cells with a quote at either end stay as they are, while x,y becomes "x,y".
                if(!cellText.startsWith("\"") && !cellText.endsWith("\"")){
                    cellText = String.format("\"%s\"", cellText);
                }
            }
            outputString.append(cellText);
        }
        outputString.append("\r\n");

        return outputString.toString();

    }
}
