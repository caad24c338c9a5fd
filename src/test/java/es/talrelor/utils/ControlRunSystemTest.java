/*
 * Runs shell commands through ControlRunSystem. The first test checks that only output lines
 * marked with "@MESG@" are kept, without the marker and joined with no separator. The second
 * checks the started flag while a command runs without waiting.
 */
package es.talrelor.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ControlRunSystemTest {

    @TempDir
    Path dir;

    @Test
    public void ejecutaGuardaSoloLasLineasMesg() throws Exception {
        File guion = dir.resolve("guion.sh").toFile();
        Files.write(guion.toPath(), ("echo '@MESG@ok'\necho otra\necho\necho fallo >&2\necho '@MESG@fin'\n")
                .getBytes(StandardCharsets.UTF_8));

        ControlRunSystem control = new ControlRunSystem();
        control.setComandline("sh " + guion);
        control.ejecuta();

        // The plain line, the empty line and the stderr line are all dropped, which leaves "ok" +
        // "fin".
        assertEquals("okfin", control.getSalida());
        // ejecuta() without arguments waits for the end, so the process no longer counts as
        // started.
        assertFalse(control.isIniciado());
    }

    @Test
    public void ejecutaSinEsperaSigueIniciadoHastaEsperar() throws Exception {
        ControlRunSystem control = new ControlRunSystem();
        control.setComandline("sleep 30");
        // With false the call returns while the process is still running.
        control.ejecuta(false);
        assertTrue(control.isIniciado());

        // destroy stops the sleep first; otherwise esperar would block for up to 30 seconds.
        control.destroy();
        control.esperar();
        assertFalse(control.isIniciado());
    }
}
