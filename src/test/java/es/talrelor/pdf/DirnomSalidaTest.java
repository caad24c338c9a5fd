/*
 * Checks the folder and file names built for an inspection code, and the helpers that turn a file
 * into text and back, all inside a temporary folder.
 */
package es.talrelor.pdf;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lowagie.text.PageSize;

public class DirnomSalidaTest {

    @TempDir
    Path dir;

    @Test
    public void rutasDeLaInspeccionYCarpetasSiCrea() {
        // The base folder is passed with spaces around it, and the expected paths show they are
        // trimmed. The code 1234 gives the folders 1/2/3, where the XML, the PDF and the photo
        // live, and getNombreDir adds the last digit as one more folder. With true the folders are
        // created.
        DirnomSalida nombres = new DirnomSalida("1234", " " + dir + " ", true);

        assertEquals(dir + "/1/2/3/1234.xml", nombres.getNombreSalida());
        assertEquals(dir + "/1/2/3/1234.pdf", nombres.getNombreSalidaPDF());
        assertEquals(dir + "/1/2/3/4/", nombres.getNombreDir());
        assertEquals(dir + "/1/2/3/", nombres.getNombreDirFoto());
        assertTrue(new File(dir + "/1/2/3").isDirectory());

        // With false, no folder is created for the new code.
        new DirnomSalida("5678", dir.toString(), false);
        assertFalse(new File(dir + "/5").exists());
    }

    @Test
    public void pdfEnBase64YFotoEnSuSitio() throws Exception {
        File pdf = MostrarPdfTest.creaPdf(dir.resolve("origen.pdf").toFile(), PageSize.A4, "hola");
        String texto = DirnomSalida.pdfToString(pdf.getPath());

        File copia = dir.resolve("a/b/copia.pdf").toFile();
        // stringToPdf turns the text back into the same bytes and creates the missing folders a/b.
        DirnomSalida.stringToPdf(copia.getPath(), texto);
        assertArrayEquals(Files.readAllBytes(pdf.toPath()), Files.readAllBytes(copia.toPath()));
        // A missing file gives null instead of throwing.
        assertNull(DirnomSalida.pdfToString(dir.resolve("no-existe.pdf").toString()));

        // Un nombre sin carpeta queda en la carpeta de trabajo
        File suelta = new File("copia-suelta.pdf");
        try {
            DirnomSalida.stringToPdf(suelta.getName(), texto);
            assertArrayEquals(Files.readAllBytes(pdf.toPath()), Files.readAllBytes(suelta.toPath()));
        } finally {
            suelta.delete();
        }

        File foto = dir.resolve("c/d/1234.jpg").toFile();
        // The destination comes first and the source second. The copy is byte for byte, and the
        // missing folders c/d are created.
        DirnomSalida.stringToImg(foto.getPath(), pdf.getPath());
        assertTrue(foto.isFile());
        assertArrayEquals(Files.readAllBytes(pdf.toPath()), Files.readAllBytes(foto.toPath()));
    }
}
