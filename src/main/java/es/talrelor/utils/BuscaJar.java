package es.talrelor.utils;

import java.io.File;
import java.net.URL;

/**
 *
 *
 * Class BuscaJar
 *
 *
 * Sirve para buscar en el cargador principal de clases de la Jvm las clases
 * qeu deberían estar cargadas
 *
 *
 */
public class BuscaJar {

    /**
     * Sirve para buscar la clase en el cargador de clases principal
     *
     * @param clase Clase explicita Java, ejemplo
     * MepsusPuntoImp.detectaMepsusEnCodigo.class
     * @param con Argumento, ejemplo "log4j.properties"
     * @throws Exception
     *
     */
    public static void buscaClase(Class clase, String con) throws Exception {
        //Buscamos en cual jar está incluida la clase.     

        // Las entradas de java.class.path, las mismas que daba el cargador del sistema en Java 8
        String cjto[] = System.getProperty("java.class.path").split(File.pathSeparator);
        System.out.println("Classpath size: " + cjto.length);
        for (int i = 0; i < cjto.length; i++) {
            System.out.println(i + " " + cjto[i]);
        }


        //camino de clase
        URL main = clase.getResource(con);
        // getResource resolves con relative to the class's package unless it starts with "/". It
        // returns null when the resource is absent.
        System.out.println(main.getPath());

    }
}
