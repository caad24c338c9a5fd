package es.talrelor.pdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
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

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfReader;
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
            assertEquals(PageSize.A4.getWidth(), unido.getPageSize(i).getWidth(), 0.1);
            assertEquals(PageSize.A4.getHeight(), unido.getPageSize(i).getHeight(), 0.1);
        }

        PdfReader girado = new PdfReader(dos.getPath());
        assertFalse(MostrarPdf.isPortrait(girado, 1));
        assertTrue(MostrarPdf.isPortrait(new PdfReader(uno.getPath()), 1));
    }

    @Test
    public void mostrarPdfConProgramaLoEjecuta() throws Exception {
        File pdf = creaPdf(dir.resolve("ver.pdf").toFile(), PageSize.A4, "hola");
        File registro = dir.resolve("registro.txt").toFile();
        File programa = dir.resolve("visor.sh").toFile();
        Files.write(programa.toPath(), ("#!/bin/sh\necho \"$1\" > " + registro + "\n").getBytes(StandardCharsets.UTF_8));
        programa.setExecutable(true);

        MostrarPdf.mostrarPdf(dir.resolve("no-existe.pdf").toString(), programa.getPath());
        MostrarPdf.mostrarPdf(pdf.getPath(), programa.getPath());

        for (int i = 0; i < 50 && registro.length() == 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(Arrays.asList(pdf.getPath()), Files.readAllLines(registro.toPath()));
    }

    @Test
    public void mostrarPdfSinProgramaAbreElVisorPropio() throws Exception {
        File pdf = creaPdf(dir.resolve("ver.pdf").toFile(), PageSize.A4, "uno", "dos");

        MostrarPdf.mostrarPdf(dir.resolve("no-existe.pdf").toString(), null);
        assertEquals(0, visores().size());

        MostrarPdf.mostrarPdf(pdf.getPath(), null);
        SwingUtilities.invokeAndWait(() -> { });
        List<VisorPdfFrame> visores = visores();
        assertEquals(1, visores.size());
        VisorPdfFrame visor = visores.get(0);
        assertEquals(pdf.getPath(), visor.getTitle());
        assertEquals(2, etiquetas(visor.getContentPane()));
        visor.dispose();
    }

    private static List<VisorPdfFrame> visores() {
        List<VisorPdfFrame> ret = new ArrayList<>();
        for (Frame f : Frame.getFrames()) {
            if (f instanceof VisorPdfFrame && f.isVisible()) {
                ret.add((VisorPdfFrame) f);
            }
        }
        return ret;
    }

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
