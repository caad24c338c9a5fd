/*
 * Checks the static helpers in Utils for comparing and reshaping text, handling dates, converting
 * between Date, the java.time types and XML calendars, writing files, copying getters into
 * setters, writing objects as XML and splitting lists. Each test only needs the temporary folder
 * and the default time zone.
 */
package es.talrelor.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.datatype.XMLGregorianCalendar;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class UtilsTest {

    @TempDir
    Path dir;

    private static Date fecha(int ano, int mes, int dia, int hora, int minuto, int segundo) {
        // GregorianCalendar counts months from 0, so this helper takes the usual 1-12 month and
        // subtracts one.
        return new GregorianCalendar(ano, mes - 1, dia, hora, minuto, segundo).getTime();
    }

    @Test
    public void comparacionesDeTexto() {
        assertTrue(Utils.isVacia(null));
        assertTrue(Utils.isVacia("  "));
        // A non-string value such as 0 is not treated as empty.
        assertFalse(Utils.isVacia(0));

        // isIgual trims and ignores case, and a null counts as equal to blank text but not to "a".
        assertTrue(Utils.isIgual(" Hola", "hola "));
        assertTrue(Utils.isIgual(null, " "));
        assertFalse(Utils.isIgual("a", null));
        assertTrue(Utils.isIgual(fecha(2024, 3, 5, 7, 8, 9), fecha(2024, 3, 5, 7, 8, 9)));
        // Dates that differ only by one second are not equal.
        assertFalse(Utils.isIgual(fecha(2024, 3, 5, 7, 8, 9), fecha(2024, 3, 5, 7, 8, 10)));
        assertTrue(Utils.isIgual(1, 1));

        // isIgualCase still trims but keeps case.
        assertFalse(Utils.isIgualCase("Hola", "hola"));
        assertTrue(Utils.isIgualCase(" Hola", "Hola "));

        // Accents, case and repeated inner spaces are ignored, but different letters ("camion" and
        // "camino") still differ.
        assertTrue(Utils.isIgualIgnore("Camión  Grande", "camion grande"));
        assertFalse(Utils.isIgualIgnore("camion", "camino"));
        assertTrue(Utils.containsIgnore("Camión grande", " CAMION "));
        assertFalse(Utils.containsIgnore("grande", "camion"));
        // Non-string values never count as containing each other.
        assertFalse(Utils.containsIgnore(1, 1));
    }

    @Test
    public void transformacionesDeTexto() {
        assertTrue(Utils.getSN("s"));
        assertTrue(Utils.getSN("Si"));
        // The accented "sï" is accepted as a yes, like "s" and "Si".
        assertTrue(Utils.getSN("sï"));
        assertFalse(Utils.getSN("no"));
        assertFalse(Utils.getSN(null));

        assertEquals("cancion nandu", Utils.removeDiacriticalMarks("canción ñandú"));
        assertNull(Utils.nuloTrim(null));
        assertEquals("a", Utils.nuloTrim(" a "));
        // The placeholder is the key between asterisks, and every occurrence is replaced. A bare
        // NOM is left alone, and a null value replaces the placeholder with nothing.
        assertEquals("Hola Ana, Ana", Utils.replaceCadena("Hola *NOM*, *NOM*", "NOM", "Ana"));
        assertEquals("Hola , NOM", Utils.replaceCadena("Hola *NOM*, NOM", "NOM", null));

        Map<String, String> duplas = new HashMap<>();
        duplas.put("a", "1");
        duplas.put("b", null);
        duplas.put("c", null);
        // Pairs are split on ";" and then on "=". A key with no "=" maps to null, and "c=2=3",
        // with two "=", also gives null.
        assertEquals(duplas, Utils.sacaDuplas("a=1;b;c=2=3", ";"));

        // The text is padded or cut to exactly the given length, and null becomes all spaces.
        assertEquals("ab   ", Utils.rellenaDerecha("ab", 5));
        assertEquals("abc", Utils.rellenaDerecha("abcdef", 3));
        assertEquals("  ", Utils.rellenaDerecha(null, 2));
        assertEquals("   ab", Utils.rellenaIzquierda("null ab", 5));
    }

    @Test
    public void fechas() {
        Date fecha = fecha(2024, 3, 5, 7, 8, 9);
        assertEquals("05/03/2024", Utils.getDiaMesAno(fecha));
        assertEquals("2024-03-05 07:08:09", Utils.getDiaHora(fecha));
        assertEquals("20240305070809", Utils.getMarcaTiempo(fecha));
        assertNull(Utils.getDiaHora(null));
        // limpiaDia keeps the day and sets the time to midnight.
        assertEquals(fecha(2024, 3, 5, 0, 0, 0), Utils.limpiaDia(fecha));

        // Months are counted by calendar: Jan 31 to Feb 1 is 1, and the count is negative
        // backwards, Feb 2024 to Jan 2023 being -13.
        assertEquals(1, Utils.calculaMeses(fecha(2024, 1, 31, 0, 0, 0), fecha(2024, 2, 1, 0, 0, 0)));
        assertEquals(-13, Utils.calculaMeses(fecha(2024, 2, 1, 0, 0, 0), fecha(2023, 1, 1, 0, 0, 0)));
        assertEquals(90L, Utils.calculaMinutos(fecha, fecha(2024, 3, 5, 8, 38, 9)));
        // An end before the start gives 0 minutes, not a negative number.
        assertEquals(0L, Utils.calculaMinutos(fecha, fecha(2024, 3, 5, 6, 0, 0)));
        // Two minutes across midnight already count as one day.
        assertEquals(1, Utils.calculaDias(fecha(2024, 3, 5, 23, 59, 0), fecha(2024, 3, 6, 0, 1, 0)));

        assertEquals(fecha, Utils.fechaATEX("2024-03-05T07:08:09+02:00"));
        // A date without a time part gives null.
        assertNull(Utils.fechaATEX("2024-03-05"));

        // A date in 1899 gives null instead of an XML calendar.
        assertNull(Utils.pasaXmlFecha(fecha(1899, 12, 31, 0, 0, 0)));
        assertEquals(fecha, Utils.pasaXmlFecha(fecha).toGregorianCalendar().getTime());
        XMLGregorianCalendar xml = Utils.fechaXML(fecha);
        assertEquals(2024, xml.getYear());
        assertEquals(fecha, Utils.fechaUTIL(xml));
        assertNull(Utils.fechaUTIL(null));

        assertEquals(fecha(2024, 3, 5, 0, 0, 0), Utils.localToDate(LocalDate.of(2024, 3, 5)));
        assertEquals(fecha, Utils.localTimeToDate(LocalDateTime.of(2024, 3, 5, 7, 8, 9)));
        assertEquals(LocalDate.of(2024, 3, 5), Utils.dateToLocal(fecha));
        assertEquals(LocalDateTime.of(2024, 3, 5, 7, 8, 9), Utils.dateTimeToLocal(fecha));
    }

    @Test
    public void ficheros() throws Exception {
        String base = dir.toString();
        // stringToFile decodes the text and creates a/b. The file then reads as "hola".
        Utils.stringToFile(base + "/a/b/hola.txt", "aG9sYQ==");
        assertEquals("hola", new String(Files.readAllBytes(dir.resolve("a/b/hola.txt")), StandardCharsets.UTF_8));
        // fileToString encodes the bytes back into the same text.
        assertEquals("aG9sYQ==", Utils.fileToString(base + "/a/b/hola.txt"));

        Utils.byteToFile(base + "/c/bytes.bin", new byte[] { 1, 2, 3 });
        // fileToByte returns the encoded text as ASCII bytes, not the raw bytes 1, 2, 3.
        assertArrayEquals("AQID".getBytes(StandardCharsets.US_ASCII), Utils.fileToByte(new File(base + "/c/bytes.bin")));

        File origen = new File(base + "/a/b/hola.txt");
        File copia = new File(base + "/d/e/copia.txt");
        Utils.copyFileUsingStream(origen, copia);
        // Copying a file onto itself must leave it intact, still 4 bytes long.
        Utils.copyFileUsingStream(origen, origen);
        assertArrayEquals(Files.readAllBytes(origen.toPath()), Files.readAllBytes(copia.toPath()));
        assertEquals(4, origen.length());

        origen.setLastModified(1000000000000L);
        // copyFile returns 0 and keeps the modification time; a missing source gives -1.
        assertEquals(0, Utils.copyFile(origen.getPath(), base + "/f/otra.txt"));
        assertEquals(1000000000000L, new File(base + "/f/otra.txt").lastModified());
        assertEquals(-1, Utils.copyFile(base + "/no-existe.txt", base + "/f/nada.txt"));

        // Un destino sin carpeta queda en la carpeta de trabajo
        File suelta = new File("copia-suelta.txt");
        try {
            Utils.copyFileUsingStream(origen, suelta);
            assertArrayEquals(Files.readAllBytes(origen.toPath()), Files.readAllBytes(suelta.toPath()));
            assertEquals(0, Utils.copyFile(origen.getPath(), suelta.getName()));
        } finally {
            suelta.delete();
        }
    }

    /**
     * pasaCampos pairs getX or isX getters with setX setters. The string is trimmed, the XML
     * calendar becomes a Date, and the list is not copied, so it stays null.
     */
    public static class Fuente {
        public String getNombre() { return " Ana "; }
        public boolean isActivo() { return true; }
        public List<String> getLista() { return Arrays.asList("x"); }
        public XMLGregorianCalendar getAlta() { return Utils.fechaXML(fecha(2024, 3, 5, 7, 8, 9)); }
    }

    public static class Destino {
        String nombre;
        boolean activo;
        List<String> lista;
        Date alta;
        public void setNombre(String nombre) { this.nombre = nombre; }
        public void setActivo(boolean activo) { this.activo = activo; }
        public void setLista(List<String> lista) { this.lista = lista; }
        public void setAlta(Date alta) { this.alta = alta; }
    }

    @Test
    public void pasaCamposCopiaGettersEnSetters() throws Exception {
        Destino destino = new Destino();
        Utils.pasaCampos(new Fuente(), destino);
        assertEquals("Ana", destino.nombre);
        assertTrue(destino.activo);
        assertNull(destino.lista);
        assertEquals(fecha(2024, 3, 5, 7, 8, 9), destino.alta);
    }

    /**
     * Marked as a JAXB root, so the class name gives the <ficha> element.
     */
    @XmlRootElement
    public static class Ficha {
        public String nombre = "Ana";
    }

    @Test
    public void paraXmlEscribeElObjeto() throws Exception {
        File xml = dir.resolve("ficha.xml").toFile();
        // The written XML must declare UTF-8 and hold the public field as an element.
        Utils.paraXml(new Ficha(), xml.getPath(), Ficha.class);
        String texto = new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8);
        assertTrue(texto.contains("encoding=\"UTF-8\""));
        assertTrue(texto.contains("<ficha"));
        assertTrue(texto.contains("<nombre>Ana</nombre>"));
    }

    @Test
    public void dividirListaSizeEnTrozos() {
        // The result is copied into an ArrayList so it compares as a list: chunks of 2, with the
        // last one holding what is left.
        List<List<Integer>> trozos = new ArrayList<>(Utils.dividirListaSize(Arrays.asList(1, 2, 3, 4, 5), 2));
        assertEquals(Arrays.asList(Arrays.asList(1, 2), Arrays.asList(3, 4), Arrays.asList(5)), trozos);
    }
}
