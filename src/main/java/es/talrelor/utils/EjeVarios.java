/*
 * Reads a fixed text file and prints, once each and in no set order, the text between the first
 * and last double quote of every line that has two quotes and lacks "Valor". Text containing
 * "orden" is expanded into ten variants instead.
 */
package es.talrelor.utils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class EjeVarios {

    public static void main(String[] args) throws FileNotFoundException, IOException {

        BufferedReader buf = new BufferedReader(new FileReader("/ALFA/tmp/medidas.txt"));

        String linea = null;
        String trozo = "";
        Set conjunto = new HashSet();

        while ((linea = buf.readLine()) != null) {
            // Lines containing "Valor", and lines without two double quotes, are skipped.
            if (!linea.contains("Valor") && linea.indexOf("\"") < linea.lastIndexOf("\"")) {
                // Takes the text between the first and last double quote.
                trozo = linea.substring(linea.indexOf("\"")+1, linea.lastIndexOf("\""));
                
                if (!trozo.contains("orden")) {
                    conjunto.add(trozo);
                } else {
                    // Each digit 0 to 9 replaces "orden", then quotes, plus signs and spaces are
                    // removed: the line x = "A" + orden + "B" yields A" + orden + "B, and i = 3
                    // gives A3B.
                    for (int i = 0; i < 10; i++) {
                        String variante = trozo.replaceAll("orden", "" + i).replaceAll("\"", "").replaceAll("\\+","").replaceAll(" ","");
                        
                        conjunto.add(variante);

                    }
                }
            }
        }
        
        for (Object cual:conjunto){
            System.out.println(cual);
        }
    }
}
