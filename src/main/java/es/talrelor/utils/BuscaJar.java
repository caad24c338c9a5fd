package es.talrelor.utils;

import java.net.URL;
import java.net.URLClassLoader;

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

        URLClassLoader Cargador = (URLClassLoader) ClassLoader.getSystemClassLoader();

        // The cast only holds when the system loader is a URLClassLoader. Otherwise it throws
        // ClassCastException.
        URL cjto[] = Cargador.getURLs();
        System.out.println("Classpath size: " + cjto.length);
        for (int i = 0; i < cjto.length; i++) {
            System.out.println(i + " " + cjto[i].toString());
        }


        //camino de clase
        URL main = clase.getResource(con);
        // getResource resolves con relative to the class's package unless it starts with "/". It
        // returns null when the resource is absent.
        System.out.println(main.getPath());

    }
}
