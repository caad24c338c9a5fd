/*
 * Captures standard output while BuscaJar.buscaClase looks up Utils.class, then checks the
 * printout. The first line gives the classpath size. One line ends with the compiled classes
 * folder. The last line is the resource's path.
 */
package es.talrelor.utils;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

public class BuscaJarTest {

    @Test
    public void buscaClaseImprimeClasspathYRecurso() throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PrintStream antes = System.out;
        System.setOut(new PrintStream(buf, true));
        try {
            BuscaJar.buscaClase(Utils.class, "Utils.class");
        } finally {
            // The original stream is restored in finally, so a failing lookup can't leave later
            // output captured.
            System.setOut(antes);
        }
        // \R splits on any line break, whatever the platform.
        List<String> lineas = Arrays.asList(buf.toString().split("\\R"));

        assertTrue(Integer.parseInt(lineas.get(0).replace("Classpath size: ", "")) > 0);
        assertTrue(lineas.stream().anyMatch(l -> l.endsWith("target/classes")));
        assertTrue(lineas.get(lineas.size() - 1).endsWith("es/talrelor/utils/Utils.class"));
    }
}
