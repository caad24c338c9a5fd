/*
 * Builds small PDFs with OpenPDF and checks MostrarPdf. Merged pages must all come out as portrait
 * A4, and pages with a rotate flag must look the same after merging; PDFBox renders both sides to
 * compare. mostrarPdf must either start a given program with the file path or open the built-in
 * Swing viewer. Missing files must start nothing. Windows are found through Frame.getFrames, and
 * output from the started program is polled from a log file.
 */
package es.talrelor.pdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfNumber;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfWriter;

public class MostrarPdfTest {

    @TempDir
    Path dir;

    /** Escribe un PDF de tantas páginas como textos, del tamaño dado. */
    static File creaPdf(File f, Rectangle tamano, String... textos) throws Exception {
        Document documento = new Document(tamano);
        PdfWriter.getInstance(documento, new FileOutputStream(f));
        documento.open();
        for (String texto : textos) {
            documento.newPage();
            documento.add(new Paragraph(texto));
        }
        documento.close();
        return f;
    }

    @Test
    public void doMergeUneEnA4() throws Exception {
        // The inputs are a two-page Letter file and a one-page landscape A4 file. doMerge must put
        // all 3 pages onto portrait A4.
        File uno = creaPdf(dir.resolve("uno.pdf").toFile(), PageSize.LETTER, "p1", "p2");
        File dos = creaPdf(dir.resolve("dos.pdf").toFile(), PageSize.A4.rotate(), "p3");
        File salida = dir.resolve("unido.pdf").toFile();

        List<InputStream> lista = new ArrayList<>();
        lista.add(new FileInputStream(uno));
        lista.add(new FileInputStream(dos));
        MostrarPdf.doMerge(lista, new FileOutputStream(salida));

        PdfReader unido = new PdfReader(salida.getPath());
        assertEquals(3, unido.getNumberOfPages());
        for (int i = 1; i <= 3; i++) {
            // Page sizes are compared in points, with a tolerance of 0.1.
            assertEquals(PageSize.A4.getWidth(), unido.getPageSize(i).getWidth(), 0.1);
            assertEquals(PageSize.A4.getHeight(), unido.getPageSize(i).getHeight(), 0.1);
        }

        PdfReader girado = new PdfReader(dos.getPath());
        // Page numbers start at 1 here. A4.rotate() is wider than it is tall, so it is not
        // portrait.
        assertFalse(MostrarPdf.isPortrait(girado, 1));
        assertTrue(MostrarPdf.isPortrait(new PdfReader(uno.getPath()), 1));
    }

    @Test
    public void doMergeEnderezaLasPaginasGiradas() throws Exception {
        // Dos páginas apaisadas, giradas 90 y 270 grados: se ven verticales
        File apaisado = dir.resolve("apaisado.pdf").toFile();
        // Each 842x595 page gets a filled 300x150 box at the origin, so the rendered pixels show
        // which way the page faces.
        Document documento = new Document(new Rectangle(842, 595));
        PdfWriter escritor = PdfWriter.getInstance(documento, new FileOutputStream(apaisado));
        documento.open();
        for (int i = 0; i < 2; i++) {
            documento.newPage();
            escritor.getDirectContent().rectangle(0, 0, 300, 150);
            escritor.getDirectContent().fill();
        }
        documento.close();
        PdfReader lector = new PdfReader(apaisado.getPath());
        // A /Rotate of 90 on the first page and 270 on the second makes both landscape pages show
        // upright. Closing the stamper writes the changed copy.
        lector.getPageN(1).put(PdfName.ROTATE, new PdfNumber(90));
        lector.getPageN(2).put(PdfName.ROTATE, new PdfNumber(270));
        File girado = dir.resolve("girado.pdf").toFile();
        new PdfStamper(lector, new FileOutputStream(girado)).close();

        File salida = dir.resolve("unido.pdf").toFile();
        MostrarPdf.doMerge(Arrays.<InputStream>asList(new FileInputStream(girado)), new FileOutputStream(salida));

        // Cada página unida se ve como la original
        try (PDDocument fuente = Loader.loadPDF(girado); PDDocument unido = Loader.loadPDF(salida)) {
            for (int i = 0; i < 2; i++) {
                // PDFBox counts pages from 0 and renders at 72 dpi by default. The source and the
                // merged page are compared pixel by pixel.
                BufferedImage se = new PDFRenderer(fuente).renderImage(i);
                BufferedImage sale = new PDFRenderer(unido).renderImage(i);
                int distintos = 0;
                for (int y = 0; y < se.getHeight(); y++) {
                    for (int x = 0; x < se.getWidth(); x++) {
                        distintos += se.getRGB(x, y) == sale.getRGB(x, y) ? 0 : 1;
                    }
                }
                // Fewer than 1% of the pixels may differ. A 595x842 rendering has 500,990 pixels,
                // so up to 5,009 may differ.
                assertTrue(distintos < se.getWidth() * se.getHeight() / 100);
            }
        }
    }

    @Test
    public void mostrarPdfConProgramaLoEjecuta() throws Exception {
        // The space in the name checks that the path reaches the program as a single argument.
        File pdf = creaPdf(dir.resolve("ver el.pdf").toFile(), PageSize.A4, "hola");
        File registro = dir.resolve("registro.txt").toFile();
        File programa = dir.resolve("mi visor.sh").toFile();
        // The script writes its first argument into the log file. Its own name also contains a
        // space.
        Files.write(programa.toPath(), ("#!/bin/sh\necho \"$1\" > " + registro + "\n").getBytes(StandardCharsets.UTF_8));
        programa.setExecutable(true);

        // A missing PDF must not throw.
        MostrarPdf.mostrarPdf(dir.resolve("no-existe.pdf").toString(), programa.getPath());
        MostrarPdf.mostrarPdf(pdf.getPath(), programa.getPath());
        // The program runs in its own process, so the log is polled instead of read at once.
        assertEquals(Arrays.asList(pdf.getPath()), espera(registro));

        // En macOS las rutas siguen con "/"
        registro.delete();
        String sistema = System.getProperty("os.name");
        // os.name is set to a macOS value to take that branch. The finally block restores it for
        // the other tests.
        System.setProperty("os.name", "Mac OS X");
        try {
            MostrarPdf.mostrarPdf(pdf.getPath(), programa.getPath());
        } finally {
            System.setProperty("os.name", sistema);
        }
        assertEquals(Arrays.asList(pdf.getPath()), espera(registro));
    }

    private static List<String> espera(File registro) throws Exception {
        // The loop polls at most 50 times, every 100 ms, about 5 seconds, until the log has
        // content. It returns null if the log never appears.
        for (int i = 0; i < 50 && registro.length() == 0; i++) {
            Thread.sleep(100);
        }
        return registro.exists() ? Files.readAllLines(registro.toPath()) : null;
    }

    @Test
    public void mostrarPdfSinProgramaAbreElVisorPropio() throws Exception {
        File pdf = creaPdf(dir.resolve("ver.pdf").toFile(), PageSize.A4, "uno", "dos");

        // A missing file must open no window.
        MostrarPdf.mostrarPdf(dir.resolve("no-existe.pdf").toString(), null);
        assertEquals(0, visores().size());

        MostrarPdf.mostrarPdf(pdf.getPath(), null);
        // An empty task run with invokeAndWait lets work already queued on the Swing event thread
        // finish before the windows are counted.
        SwingUtilities.invokeAndWait(() -> { });
        List<VisorPdfFrame> visores = visores();
        assertEquals(1, visores.size());
        VisorPdfFrame visor = visores.get(0);
        assertEquals(pdf.getPath(), visor.getTitle());
        // One label with an icon per page gives 2 for this two-page file.
        assertEquals(2, etiquetas(visor.getContentPane()));
        visor.dispose();
    }

    private static List<VisorPdfFrame> visores() {
        List<VisorPdfFrame> ret = new ArrayList<>();
        for (Frame f : Frame.getFrames()) {
            // Only visible frames count, because viewers disposed by earlier tests can still be
            // listed by getFrames.
            if (f instanceof VisorPdfFrame && f.isVisible()) {
                ret.add((VisorPdfFrame) f);
            }
        }
        return ret;
    }

    /**
     * The count recurses through nested containers, such as the scroll pane and its box, counting
     * only labels that hold an icon.
     */
    private static int etiquetas(Container c) {
        int n = 0;
        for (Component hijo : c.getComponents()) {
            if (hijo instanceof JLabel && ((JLabel) hijo).getIcon() != null) {
                n++;
            } else if (hijo instanceof Container) {
                n += etiquetas((Container) hijo);
            }
        }
        return n;
    }
}
