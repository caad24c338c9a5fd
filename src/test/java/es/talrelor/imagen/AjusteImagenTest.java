/*
 * Exercises the image helpers on JPEG files generated in a fresh temporary folder. One helper
 * builds a noisy photo, whose random pixels compress badly so the JPEG is large. Another builds a
 * plain white photo. A pixel counter measures how much of a rectangle is nearly black, and the
 * tests use it to find where watermark text was drawn. The tests check that guardaFoto shrinks,
 * marks and tags a photo, that a failing step leaves the file byte for byte unchanged, and how
 * EXIF tags, GPS references and orientation are written and then read back as a map of strings.
 */
package es.talrelor.imagen;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class AjusteImagenTest {

    /**
     * JUnit gives each test its own empty folder and removes it afterwards, so every test can
     * reuse names such as foto.jpg.
     */
    @TempDir
    Path dir;

    /** Foto de ruido: más de 100.000 bytes en JPEG. */
    private File fotoRuido(String nombre, int ancho, int alto) throws Exception {
        // The fixed seed makes the noise, and so the JPEG size, identical on every run. A random
        // colour per pixel defeats JPEG compression, which lets a 1600x1200 image exceed the
        // 100,000 bytes that the first test asserts.
        Random azar = new Random(7);
        BufferedImage img = new BufferedImage(ancho, alto, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < alto; y++) {
            for (int x = 0; x < ancho; x++) {
                img.setRGB(x, y, azar.nextInt());
            }
        }
        File f = dir.resolve(nombre).toFile();
        ImageIO.write(img, "jpg", f);
        return f;
    }

    /**
     * On a uniform white 400x300 picture, any dark pixel found later can only come from drawn
     * text.
     */
    private File fotoBlanca(String nombre) throws Exception {
        BufferedImage img = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 400, 300);
        g.dispose();
        File f = dir.resolve(nombre).toFile();
        ImageIO.write(img, "jpg", f);
        return f;
    }

    /** Parte de píxeles casi negros en el rectángulo dado. */
    private double oscuros(File f, int x0, int y0, int x1, int y1) throws Exception {
        BufferedImage img = ImageIO.read(f);
        int cuantos = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                Color c = new Color(img.getRGB(x, y));
                // A pixel counts as dark when even its brightest channel is under 60, so the light
                // grey pixels that JPEG leaves around text mostly don't count.
                if (Math.max(c.getRed(), Math.max(c.getGreen(), c.getBlue())) < 60) {
                    cuantos++;
                }
            }
        }
        // The result is the dark share of the half-open rectangle x0..x1-1 by y0..y1-1. For
        // example, (12,6)-(40,18) holds 28x12 = 336 pixels, and 150 of them dark gives about 0.45.
        // An empty rectangle divides zero by zero and gives NaN.
        return cuantos / (double) ((x1 - x0) * (y1 - y0));
    }

    /**
     * These settings are read by guardaFoto: JPEG quality 0.9, an 800-pixel limit and the
     * watermark turned on. The list of marked document types is chosen by each test.
     */
    private Properties propiedades(String documentos) {
        Properties p = new Properties();
        p.setProperty("foto.compresion", "0.9");
        p.setProperty("foto.tamano", "800");
        p.setProperty("foto.huella", "true");
        p.setProperty("documento.huella", documentos);
        return p;
    }

    @Test
    public void guardaFotoReduceMarcaYGrabaExif() throws Exception {
        File foto = fotoRuido("foto.jpg", 1600, 1200);
        assertTrue(foto.length() > 100000);

        // The type "B" appears in "A,B", so the watermark is drawn. With a null orientation the
        // 800-pixel limit applies to the width.
        AjusteImagen.guardaFoto(foto, propiedades("A,B"), "inspector", "40.4", "-3.7", "1234", "B", null);

        // After going from 1600 to 800 wide, the file must fit in 100,000 bytes.
        assertTrue(foto.length() <= 100000);
        assertEquals(800, ImageIO.read(foto).getWidth());
        Map<String, String> metas = AjusteImagen.getExifMetadata(foto);
        // Text tags come back wrapped in single quotes. The latitude comes back unquoted under its
        // reference key "N" and parses as a double.
        assertEquals("'WebAlfaItv'", metas.get("Software"));
        assertEquals("'inspector'", metas.get("XPAuthor"));
        assertEquals(40.4, Double.parseDouble(metas.get("N")), 0.001);
        // The top-left strip 12..40 by 6..18 is where an unrotated watermark lands, and more than
        // 40% dark pixels there means text was drawn.
        assertTrue(oscuros(foto, 12, 6, 40, 18) > 0.4);
    }

    @Test
    public void guardaFotoSinTipoEnDocumentosNoMarcaYSinLatitudNoGps() throws Exception {
        File foto = fotoRuido("foto.jpg", 1600, 1200);

        // An empty latitude means no GPS block is written. The list "A, B" has a space after the
        // comma, and with it the type "B" leads to no mark, as the last assertion checks.
        AjusteImagen.guardaFoto(foto, propiedades("A, B"), "inspector", "", "-3.7", "1234", "B", "6");

        assertTrue(foto.length() <= 100000);
        // With orientation "6" the limit applies to the height instead, so 1600x1200 becomes 800
        // tall.
        assertEquals(800, ImageIO.read(foto).getHeight());
        Map<String, String> metas = AjusteImagen.getExifMetadata(foto);
        assertEquals("6", metas.get("Orientation"));
        assertFalse(metas.containsKey("GPSInfo"));
        // Con orientación 6 la fecha iría girada junto al borde izquierdo
        assertTrue(oscuros(foto, 26, 650, 38, 780) < 0.1);
    }

    @Test
    public void guardaFotoConservaLaFotoSiUnPasoFalla() throws Exception {
        File foto = fotoBlanca("foto.jpg");
        byte[] antes = Files.readAllBytes(foto.toPath());
        Properties propis = new Properties();
        // Orientación que no es un número y coordenadas con coma decimal
        assertThrows(NumberFormatException.class,
                () -> AjusteImagen.guardaFoto(foto, propis, "inspector", "", "", "1234", null, "seis"));
        assertThrows(NumberFormatException.class,
                () -> AjusteImagen.guardaFoto(foto, propis, "inspector", "40,4", "-3,7", "1234", null, null));
        // Both failed calls must leave the original bytes untouched.
        assertArrayEquals(antes, Files.readAllBytes(foto.toPath()));

        // Con transparencia no hay escritor JPEG para la marca de agua
        File png = dir.resolve("foto.png").toFile();
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_ARGB), "png", png);
        byte[] antesPng = Files.readAllBytes(png.toPath());
        // The watermark is turned on only now, so this IOException comes from the marking step.
        propis.setProperty("foto.huella", "true");
        assertThrows(IOException.class,
                () -> AjusteImagen.guardaFoto(png, propis, "inspector", "", "", "1234", null, null));
        assertArrayEquals(antesPng, Files.readAllBytes(png.toPath()));
    }

    @Test
    public void handleSizeYHandleDpiConservanExif() throws Exception {
        File foto = fotoRuido("foto.jpg", 400, 300);
        File conExif = dir.resolve("exif.jpg").toFile();
        // changeExifMetadata takes the longitude before the latitude, the reverse of guardaFoto;
        // the GPS test below shows this through the S and W keys.
        AjusteImagen.changeExifMetadata(foto, conExif, "2.1", "41.3", "autor", false);

        File ancho = dir.resolve("ancho.jpg").toFile();
        // handleSize takes the limit and the quality as text. With a null orientation the width is
        // scaled to 200, and with "6" the height is, and the source's EXIF goes with the copy.
        AjusteImagen.handleSize(conExif, "200", "0.8", ancho.getPath(), null);
        assertEquals(200, ImageIO.read(ancho).getWidth());
        assertEquals("'WebAlfaItv'", AjusteImagen.getExifMetadata(ancho).get("Software"));

        File alto = dir.resolve("alto.jpg").toFile();
        AjusteImagen.handleSize(conExif, "200", "0.8", alto.getPath(), "6");
        assertEquals(200, ImageIO.read(alto).getHeight());

        File dpi = dir.resolve("dpi.jpg").toFile();
        // handleDpi re-encodes at quality 0.3 and keeps the 400-pixel width, so only the file size
        // drops. The author tag survives.
        AjusteImagen.handleDpi(conExif, "0.3", dpi.getPath());
        assertEquals(400, ImageIO.read(dpi).getWidth());
        assertTrue(dpi.length() < conExif.length());
        assertEquals("'autor'", AjusteImagen.getExifMetadata(dpi).get("XPAuthor"));

        BufferedImage bi = ImageIO.read(foto);
        // An image that is already a BufferedImage comes back as the same instance, not as a copy.
        assertSame(bi, AjusteImagen.toBufferedImage(bi));
        Image escalada = bi.getScaledInstance(100, -1, Image.SCALE_SMOOTH);
        // A height of -1 keeps the aspect ratio, so 400x300 scaled to 100 wide is 75 tall. The
        // converted image must keep that size.
        assertEquals(75, AjusteImagen.toBufferedImage(escalada).getHeight());
    }

    @Test
    public void getExifMetadataVacioSinExifYGpsPorReferencia() throws Exception {
        File foto = fotoBlanca("foto.jpg");
        // A JPEG written by ImageIO has no EXIF, and the result is an empty map, not null.
        assertTrue(AjusteImagen.getExifMetadata(foto).isEmpty());

        File gps = dir.resolve("gps.jpg").toFile();
        AjusteImagen.changeExifMetadata(foto, gps, "-3.7", "-40.4", "autor", false);
        Map<String, String> metas = AjusteImagen.getExifMetadata(gps);
        // A negative latitude is read back under the reference "S" and a negative longitude under
        // "W", and both values keep their minus sign.
        assertEquals(-40.4, Double.parseDouble(metas.get("S")), 0.001);
        assertEquals(-3.7, Double.parseDouble(metas.get("W")), 0.001);
    }

    @Test
    public void changeExifMetadataRegrabaGpsSoloSiSePideYOrientacion() throws Exception {
        File foto = fotoBlanca("foto.jpg");
        File primero = dir.resolve("primero.jpg").toFile();
        AjusteImagen.changeExifMetadata(foto, primero, "2.1", "41.3", "autor", false);
        Map<String, String> metas = AjusteImagen.getExifMetadata(primero);
        assertEquals("'WebAlfaItv'", metas.get("Software"));
        assertEquals("'autor'", metas.get("XPAuthor"));
        assertTrue(metas.containsKey("DateTime"));
        assertTrue(metas.containsKey("DateTimeOriginal"));

        File mantiene = dir.resolve("mantiene.jpg").toFile();
        // With the last flag false, the GPS already in the file is kept (41.3, not 43.0), while
        // the author is still replaced.
        AjusteImagen.changeExifMetadata(primero, mantiene, "5.0", "43.0", "otro", false);
        assertEquals(41.3, Double.parseDouble(AjusteImagen.getExifMetadata(mantiene).get("N")), 0.001);
        assertEquals("'otro'", AjusteImagen.getExifMetadata(mantiene).get("XPAuthor"));

        File regraba = dir.resolve("regraba.jpg").toFile();
        AjusteImagen.changeExifMetadata(primero, regraba, "5.0", "43.0", "otro", true);
        assertEquals(43.0, Double.parseDouble(AjusteImagen.getExifMetadata(regraba).get("N")), 0.001);

        File girada = dir.resolve("girada.jpg").toFile();
        // Only the orientation is written into the copy, here "8".
        AjusteImagen.changeExifOrientation(primero, girada, "8");
        assertEquals("8", AjusteImagen.getExifMetadata(girada).get("Orientation"));
    }

    @Test
    public void addTextWatermarkSegunOrientacion() throws Exception {
        File foto = fotoBlanca("foto.jpg");

        File plana = dir.resolve("plana.jpg").toFile();
        // The same int argument 1 is passed in all three calls, so only the orientation moves the
        // text.
        AjusteImagen.addTextWatermark("INSPECCION 1234", foto, plana, 1, null);
        assertTrue(oscuros(plana, 12, 6, 60, 18) > 0.4);
        // The right end of the top strip stays clear, which shows the text starts at the left.
        assertTrue(oscuros(plana, 360, 6, 390, 18) < 0.05);

        File seis = dir.resolve("seis.jpg").toFile();
        AjusteImagen.addTextWatermark("INSPECCION 1234", foto, seis, 1, "6");
        // With orientation "6" the text runs down near the left edge, and the usual top-left strip
        // stays clear.
        assertTrue(oscuros(seis, 6, 240, 16, 285) > 0.4);
        assertTrue(oscuros(seis, 12, 6, 60, 18) < 0.05);

        File ocho = dir.resolve("ocho.jpg").toFile();
        AjusteImagen.addTextWatermark("INSPECCION 1234", foto, ocho, 1, "8");
        // With orientation "8" the text sits near the top of the right edge.
        assertTrue(oscuros(ocho, 384, 15, 396, 60) > 0.4);
        assertTrue(oscuros(ocho, 12, 6, 60, 18) < 0.05);
    }
}
