/*
 * Feeds EjeVarios.main a fixed input file of assignments and checks that the standard output lists
 * exactly the expected names.
 */
package es.talrelor.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

public class EjeVariosTest {

    @Test
    public void mainListaLasMedidas() throws Exception {
        // The input is written to a fixed absolute path whose folder must already exist. One line
        // is a plain literal, one builds the name from orden, and the "Valor" line must not be
        // listed.
        Files.write(Paths.get("/ALFA/tmp/medidas.txt"),
                ("x = \"medA\";\ny = \"med\" + orden + \"b\";\nValor = \"nada\";\n").getBytes(StandardCharsets.UTF_8));

        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PrintStream antes = System.out;
        System.setOut(new PrintStream(buf, true));
        try {
            EjeVarios.main(new String[0]);
        } finally {
            System.setOut(antes);
        }

        Set<String> esperadas = new HashSet<>(Arrays.asList("medA"));
        for (int i = 0; i < 10; i++) {
            esperadas.add("med" + i + "b");
        }
        String[] lineas = buf.toString().split("\\R");
        // Eleven lines: "medA" plus the ten names med0b to med9b that the orden line expands to.
        // Matching the set as well rules out both duplicates and extra lines.
        assertEquals(11, lineas.length);
        assertEquals(esperadas, new HashSet<>(Arrays.asList(lineas)));
    }
}
