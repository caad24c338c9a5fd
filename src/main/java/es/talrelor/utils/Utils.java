/*
 * Static helpers for strings, dates, files, XML and copying properties between beans. The
 * comparisons (isIgual, isIgualCase, isIgualIgnore, containsIgnore) all treat null and blank text
 * as one "empty" value through isVacia, and getSN builds on isIgual. Date values move between
 * Date, Calendar, LocalDate/LocalDateTime and XMLGregorianCalendar using the system default time
 * zone, and the day and minute counts rely on those conversions. fileToString and stringToFile
 * form a Base64 round trip between a file and text. The only shared state is the static formatters
 * and the minima bound, and no call order is required.
 */
package es.talrelor.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.codec.binary.Base64;

public class Utils {

    /**
     * Shared static formatters used by getDiaMesAno, getDiaHora and getMarcaTiempo; any caller can
     * also reach and change them directly because they are public and not final.
     */
    static public SimpleDateFormat diaMesAno = new SimpleDateFormat("dd/MM/yyyy");
    static public SimpleDateFormat diaHora = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    static public SimpleDateFormat marca = new SimpleDateFormat("yyyyMMddHHmmss");
    /**
     * Lower bound for pasaXmlFecha, parsed by the Date(String) constructor in the local time zone,
     * so it is local midnight at the start of 1900.
     */
    static public Date minima = new Date("1900/01/01");

    /**
     * Truncates to local midnight in the system default zone, so 15:42:10.500 becomes 00:00:00.000
     * of the same calendar day.
     */
    public static Date limpiaDia(Date fecha) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(fecha);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * Replaces each placeholder written as orig between asterisks; for example texto "Hola
     * *nombre*" with orig "nombre" and dest "X" gives "Hola X".
     */
    public static String replaceCadena(String texto, String orig, String dest) {
        //se prepara el destino
        if (dest == null) {
            // A null dest would make replaceAll throw, so it becomes an empty replacement and the
            // placeholder is simply removed.
            dest = "";
        }
        //se sustituye *orig* por el destino
        return texto.replaceAll("\\*" + orig + "\\*", dest);        

    }

    //Vale por si es S, SI o SÏ, sin importar mayusculas
    public static Boolean getSN(String sn) {
        // Null or blank input counts as "no", so getSN(null) returns false instead of throwing.
        if (isVacia(sn)) {
            return false;
        }
        // isIgual already lower-cases and trims both sides, so " si " and "Si" both match through
        // the "SI" check.
        if (isIgual(sn.toUpperCase(), "S")) {
            return true;
        }
        if (isIgual(sn.toUpperCase(), "SI")) {
            return true;
        }
        if (isIgual(sn.toUpperCase(), "SÏ")) {
            return true;
        }
        return false;
    }

    //Nulo o cadena en blanco se considera vacio
    public static Boolean isVacia(Object cadena) {
        // Only null and String values can be empty; any other object, even an empty collection,
        // counts as non-empty.
        if (cadena == null) {
            return true;
        }
        if (cadena instanceof String) {
            String scadena = (String) cadena;
            if (scadena.trim().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    //Es un IS IGUAL pero ambos pueden ser Vacios, en cuyo caso se consideran iguales
    public static Boolean isIgual(Object cadena, Object cadena1) {
        // The first three checks settle every case where at least one side is empty: exactly one
        // empty gives false, both empty gives true, so null and "   " compare equal.
        if (isVacia(cadena) && !isVacia(cadena1)) {
            return false;
        }
        if (isVacia(cadena1) && !isVacia(cadena)) {
            return false;
        }
        if (isVacia(cadena) && isVacia(cadena1)) {
            return true;
        }
        if (cadena instanceof String) {
            String scadena = (String) cadena;
            // The cast assumes both sides are Strings once the first one is; a String compared
            // with a non-String object throws ClassCastException.
            String scadena1 = (String) cadena1;
            // Case-insensitive and trimmed, so " Abc" equals "abc ".
            return scadena.toLowerCase().trim().equals(scadena1.toLowerCase().trim());
        } 
        // Both values are wrapped in Calendars built the same way, so Calendar.equals, which
        // compares the time value and the calendar settings, reduces to equality to the
        // millisecond.
        if (cadena1 instanceof Date) {
            Calendar cal1 = Calendar.getInstance();
            cal1.setTime((Date) cadena);
            
            Calendar cal2 = Calendar.getInstance();
            cal2.setTime((Date) cadena1);           
            return cal1.equals(cal2);
        }
        return cadena.equals(cadena1);
    }

    /**
     * Same empty handling as isIgual, but Strings are compared case-sensitively after trimming, so
     * "Abc" and "abc" are not equal.
     */
    public static Boolean isIgualCase(Object cadena, Object cadena1) {
        if (isVacia(cadena) && !isVacia(cadena1)) {
            return false;
        }
        if (isVacia(cadena1) && !isVacia(cadena)) {
            return false;
        }
        if (isVacia(cadena) && isVacia(cadena1)) {
            return true;
        }
        if (cadena instanceof String) {
            String scadena = (String) cadena;
            String scadena1 = (String) cadena1;
            return scadena.trim().equals(scadena1.trim());
        }
        if (cadena1 instanceof Date) {
            Calendar cal1 = Calendar.getInstance();
            cal1.setTime((Date) cadena);

            Calendar cal2 = Calendar.getInstance();
            cal2.setTime((Date) cadena1);
            return cal1.equals(cal2);
        }
        return cadena.equals(cadena1);
    }

    public static XMLGregorianCalendar pasaXmlFecha(Date fecha) {
        //solo fechas minimas de 1900
        if (fecha == null) {
            return null;
        }
        // Dates before minima map to null, the same as a null input.
        if (fecha.before(minima)) {
            return null;
        }
        GregorianCalendar c = new GregorianCalendar();
        c.setTime(fecha);
        XMLGregorianCalendar date2 = null;
        try {
            // If no DatatypeFactory can be created, the exception is swallowed and null is
            // returned.
            date2 = DatatypeFactory.newInstance().newXMLGregorianCalendar(c);
        } catch (DatatypeConfigurationException ex) {
        }
        return date2;
    }

    public static String getFileExtension(String name) {
        // The extension is taken from the last dot and keeps the dot, so "a.tar.gz" gives ".gz",
        // and a name with no dot gives an empty string.
        int lastIndexOf = name.lastIndexOf(".");
        if (lastIndexOf == -1) {
            return ""; // empty extension
        }
        return name.substring(lastIndexOf);
    }

    public static String getDiaMesAno(Date fecha) {
        if (fecha == null) {
            return null;
        }
        return diaMesAno.format(fecha);
    }

    public static String getDiaHora(Date fecha) {
        if (fecha == null) {
            return null;
        }
        return diaHora.format(fecha);
    }

    public static String getMarcaTiempo(Date fecha) {
        if (fecha == null) {
            return null;
        }
        return marca.format(fecha);
    }

    /**
     * Inverse of fileToString: scadena must hold Base64 text, which is decoded and written as raw
     * bytes, replacing any existing file.
     */
    public static void stringToFile(String fich, String scadena) throws FileNotFoundException, IOException {
        //archivo auxiliar que sirve para saber la ruta
        File auxd = new File(fich);
        //Se crea el directorio si no está creado
        try {
            // getParentFile returns null for a bare file name, and the catch absorbs the resulting
            // NullPointerException so the write still goes ahead in the working directory.
            auxd.getParentFile().mkdirs();
        } catch (Exception e) {
        }

        //Se graba el fichero
        FileOutputStream bufout = null;
        bufout = new FileOutputStream(fich);
        byte[] aux;
        // Uses the platform default charset, which for Base64 text produces the same ASCII bytes.
        aux = scadena.getBytes();
        //el contenido viene en Base64
        byte[] cadena = Base64.decodeBase64(aux);
        bufout.write(cadena);
        bufout.close();
    }

    public static void byteToFile(String fich, byte[] aux) throws FileNotFoundException, IOException {
        //archivo auxiliar que sirve para saber la ruta
        File auxd = new File(fich);
        //Se crea el directorio si no está creado
        try {
            auxd.getParentFile().mkdirs();
        } catch (Exception e) {
        }
        //Se graba el fichero
        FileOutputStream bufout = null;
        // Writes the bytes exactly as given, with no Base64 step, and truncates any existing file.
        bufout = new FileOutputStream(fich);
        bufout.write(aux);
        bufout.close();
    }

    public static String fileToString(String fich) throws FileNotFoundException, IOException {
        FileInputStream in = new FileInputStream(fich);

        // The buffer is sized from available(), and the single read call fills what it can of it
        // before the bytes are Base64-encoded.
        byte[] cad = new byte[in.available()];
        in.read(cad);
        //convertirlo a Base64
        byte[] cod = Base64.encodeBase64(cad);
        in.close();
        return new String(cod);
    }

    public static byte[] fileToByte(File fich) throws FileNotFoundException, IOException {
        FileInputStream in = new FileInputStream(fich);

        // Despite returning bytes, the result is the Base64 encoding of the file content, not the
        // raw content.
        byte[] cad = new byte[in.available()];
        in.read(cad);
        //convertirlo a Base64
        byte[] cod = Base64.encodeBase64(cad);
        in.close();
        return cod;
    }

    public static void copyFileUsingStream(File source, File dest) throws IOException {
        // Returning when the two File objects are equal avoids opening the source for output,
        // which would truncate it before it is read. File.equals compares abstract paths, so two
        // different spellings of the same path are not caught.
        if (source.equals(dest)) {
            return;
        }
        //se crea la ruta si no existe
        dest.getAbsoluteFile().getParentFile().mkdirs();

        InputStream is = null;
        OutputStream os = null;
        try {
            is = new FileInputStream(source);
            os = new FileOutputStream(dest);
            byte[] buffer = new byte[1024];
            int length;
            // Copies in 1024-byte chunks until read returns -1, which ends the loop.
            while ((length = is.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }
        } finally {
            if (is != null) {
                is.close();
            }
            if (os != null) {
                os.close();
            }
        }
    }

    /**
     * Returns 0 on success and -1 on any failure; errors are logged at SEVERE instead of being
     * thrown.
     */
    public static int copyFile(String sourceFilename, String destinationFilename) {
        int ret = -1;
        BufferedInputStream in = null;
        File dest = new File(destinationFilename);
        //se crea la ruta si no existe
        dest.getAbsoluteFile().getParentFile().mkdirs();
        try {
            byte bt[] = new byte[2048];
            File source = new File(sourceFilename);
            File copied = new File(destinationFilename);
            File dir = copied.getAbsoluteFile().getParentFile();
            dir.mkdirs();
            int c;
            in = new BufferedInputStream(new FileInputStream(source));
            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(copied));
            while ((c = in.read(bt)) != -1) {
                out.write(bt, 0, c);
            }
            in.close();
            out.flush();
            out.close();
            //Se pone la fecha que tenía
            copied.setLastModified(source.lastModified());
            in.close();
            ret = 0;
        } catch (Exception ex) {
            java.util.logging.Logger.getLogger(Utils.class.getName()).log(Level.SEVERE, null, ex);
        }
        return ret;
    }

    /**
     * Counts month boundaries crossed and ignores the day of the month, so 31 January to 1
     * February gives 1, and November to February of the next year gives 1*12 + 1 - 10 = 3.
     */
    public static int calculaMeses(Date ini_fecha, Date fin_fecha) {
        Calendar inicio = Calendar.getInstance();
        Calendar fin = Calendar.getInstance();
        inicio.setTime(ini_fecha);
        fin.setTime(fin_fecha);
        int difA = fin.get(Calendar.YEAR) - inicio.get(Calendar.YEAR);
        int difM = difA * 12 + fin.get(Calendar.MONTH) - inicio.get(Calendar.MONTH);
        return difM;
    }

    public static Long calculaMinutos(Date ini_fecha, Date fin_fecha) {

        // An end before the start gives 0 instead of a negative count; other values are whole
        // minutes, truncated, so 90 seconds gives 1.
        if (fin_fecha.before(ini_fecha)) {
            return 0L;
        }

        LocalDateTime local_ini = dateTimeToLocal(ini_fecha);
        LocalDateTime local_fin = dateTimeToLocal(fin_fecha);

        //minutos entre ambas fechas
        long minutos = ChronoUnit.MINUTES.between(local_ini, local_fin);

        return minutos;

    }

    /**
     * Counts calendar dates in the system zone, not 24-hour periods, so 23:59 to 00:01 on the next
     * day gives 1; an end before the start gives a negative value.
     */
    public static long calculaDias(Date ini_fecha, Date fin_fecha) {

        LocalDate local_ini = Utils.dateToLocal(ini_fecha);
        LocalDate local_fin = Utils.dateToLocal(fin_fecha);

        //dias entre ambas fechas
        long numberOFDays = ChronoUnit.DAYS.between(local_ini, local_fin);
        return numberOFDays;
    }

    /**
     * Any failure, including a null argument, returns null instead of throwing.
     */
    public static Date fechaUTIL(XMLGregorianCalendar fechaXML) {
        try {
            Date fechautil = fechaXML.toGregorianCalendar().getTime();
            fechaXML(fechautil);
            return fechautil;
        } catch (Exception ex) {
            return null;
        }

    }

    public static XMLGregorianCalendar fechaXML(Date fechaUtil) {
        if (fechaUtil == null) {
            return null;
        }
        XMLGregorianCalendar fechaxml = null;

        try {
            GregorianCalendar fechaX = new GregorianCalendar();
            fechaX.setTime(fechaUtil);
            fechaxml = DatatypeFactory.newInstance().newXMLGregorianCalendar(fechaX);
        } catch (DatatypeConfigurationException ex) {
        }
        return fechaxml;
    }

    /**
     * Only the first 19 characters are parsed in the local zone, so an offset or fraction after
     * the seconds is dropped; a shorter or unparseable string returns null.
     */
    public static Date fechaATEX(String fecha) {
        try {
            //se toman los 19 primeros caracteres (yyyy-MM-ddTHH:mm:ss), sin zona
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            fecha = fecha.substring(0, 19);
            return sdf.parse(fecha);
        } catch (Exception e) {
            return null;
        }
    }

    //fechas
    public static Date localToDate(LocalDate local) {
        if (local == null) {
            return null;
        }
        // A LocalDate becomes local midnight of that day in the system default zone.
        return Date.from(local.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    public static Date localTimeToDate(LocalDateTime local) {
        if (local == null) {
            return null;
        }
        return Date.from(local.atZone(ZoneId.systemDefault()).toInstant());
    }

    public static LocalDate dateToLocal(Date fecha) {
        if (fecha != null) {
            Calendar cali = Calendar.getInstance();
            cali.setTime(fecha);
            return cali.getTime().toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        }
        return null;
    }

    public static LocalDateTime dateTimeToLocal(Date fecha) {
        if (fecha != null) {
            Calendar cali = Calendar.getInstance();
            cali.setTime(fecha);
            return cali.getTime().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
        }
        return null;
    }

    /**
     * Splits cadena on separador, which is a regular expression, and each piece on "="; a piece
     * without exactly one "=" keeps only its key with a null value, so "a=1;b;c=2=3" gives a=1,
     * b=null and c=null. A repeated key keeps the last value.
     */
    public static Map<String, String> sacaDuplas(String cadena, String separador) {
        Map<String, String> ret = new HashMap<>();
        String[] duplas = cadena.split(separador);
        for (String dupla : duplas) {
            String[] pareja = dupla.split("=");
            if (pareja.length == 2) {
                ret.put(pareja[0], pareja[1]);
            } else {
                ret.put(pareja[0], null);
            }
        }
        return ret;
    }

    /**
     * Copies values from each public no-argument getX/isX method of fuente into a setX method of
     * destino with the same suffix; failures while reading or writing a value are ignored.
     */
    public static void pasaCampos(Object fuente, Object destino) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        Method[] allMethods = fuente.getClass().getMethods();
        Object bueno = destino;
        //se trata de sacar a traves de los set
        for (Method m : allMethods) {
            destino = bueno;
            if (m.getParameterCount() > 0) {
                continue;
            }
            // isAssignableFrom also matches supertypes, so getters declared to return Set, List,
            // Collection, Iterable or Object are all skipped.
            if (m.getReturnType().isAssignableFrom(Set.class)) {
                continue;
            }
            if (m.getReturnType().isAssignableFrom(List.class)) {
                continue;
            }
            if ((!m.getName().startsWith("get")) && (!m.getName().startsWith("is"))) {
                continue;
            }
            //a partir de aqui se comprueban los "set"
            String nombre = m.getName().replaceFirst("get", "set");
            if (m.getName().startsWith("is")) {
                nombre = m.getName().replaceFirst("is", "set");
            }
            Method aux = null;
            // Takes the first public method with the target name whatever its parameter type; if
            // that overload does not accept the value, the invoke fails and the field is silently
            // left unchanged.
            for (Method maux : destino.getClass().getMethods()) {
                if (maux.getName().equals(nombre)) {
                    aux = maux;
                    break;
                }
            }
            try {
                Object valor = m.invoke(fuente);
                if (aux != null) {
                    if (valor instanceof String) {
                        valor = ((String) valor).trim();
                    }
                    if (valor instanceof XMLGregorianCalendar) {
                        // XMLGregorianCalendar values are converted to Date before the setter is
                        // invoked, and Strings are trimmed first.
                        valor = ((XMLGregorianCalendar) valor).toGregorianCalendar().getTime();
                    }
                    //los campos que no se pueden asignar se ignoran
                    try {
                        aux.invoke(destino, valor);
                    } catch (Exception e) {
                    }
                }
            } catch (Exception e) {
            }

        }
    }

    public static String nuloTrim(String cad) {
        if (cad == null) {
            return cad;
        }
        return cad.trim();
    }

    /**
     * NFD splits an accented letter into its base letter and a combining mark, and the regex
     * removes the marks, so "canción" becomes "cancion".
     */
    public static String removeDiacriticalMarks(String string) {
        return Normalizer.normalize(string, Normalizer.Form.NFD)
                .replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }

    /**
     * Like isIgual but also ignores accents and double spaces; non-String values fall back to
     * equals, without isIgual's Date handling.
     */
    public static Boolean isIgualIgnore(Object cadena, Object cadena1) {
        if (isVacia(cadena) && !isVacia(cadena1)) {
            return false;
        }
        if (isVacia(cadena1) && !isVacia(cadena)) {
            return false;
        }
        if (isVacia(cadena) && isVacia(cadena1)) {
            return true;
        }
        if (cadena instanceof String) {
            String scadena = (String) cadena;
            String scadena1 = (String) cadena1;
            scadena = Utils.removeDiacriticalMarks(scadena);
            scadena1 = Utils.removeDiacriticalMarks(scadena1);
            // A single replaceAll pass turns each non-overlapping pair of spaces into one, so four
            // spaces become two and three spaces become two, not one.
            scadena = scadena.replaceAll("  ", " ");
            scadena1 = scadena1.replaceAll("  ", " ");
            return scadena.toLowerCase().trim().equals(scadena1.toLowerCase().trim());
        }
        return cadena.equals(cadena1);
    }

    /**
     * Tests whether the first text contains the second, ignoring accents, case and surrounding
     * spaces; both empty gives true, and if the first value is not a String the result is false.
     */
    public static Boolean containsIgnore(Object cadena, Object cadena1) {
        if (isVacia(cadena) && !isVacia(cadena1)) {
            return false;
        }
        if (isVacia(cadena1) && !isVacia(cadena)) {
            return false;
        }
        if (isVacia(cadena) && isVacia(cadena1)) {
            return true;
        }
        if (cadena instanceof String) {
            String scadena = (String) cadena;
            String scadena1 = (String) cadena1;
            scadena = Utils.removeDiacriticalMarks(scadena);
            scadena1 = Utils.removeDiacriticalMarks(scadena1);
            return scadena.toLowerCase().trim().contains(scadena1.toLowerCase().trim());
        }
        return false;
    }

    /**
     * Marshals fac to the file at fich as indented UTF-8 XML using a JAXB context built for clase,
     * overwriting any existing file.
     */
    public static void paraXml(Object fac, String fich, Class clase) throws JAXBException, FileNotFoundException {
        JAXBContext ctx = JAXBContext.newInstance(clase);
        Marshaller m = ctx.createMarshaller();
        m.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
        m.setProperty(Marshaller.JAXB_SCHEMA_LOCATION, "es_ES");
        m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
        m.marshal(fac, new File(fich));
    }

    public static <T> Collection<List<T>> dividirListaSize(List<T> inputList, int size) {
        final AtomicInteger counter = new AtomicInteger(0);
        // The counter numbers elements in stream order and integer division groups them, so five
        // elements with size 2 get keys 0,0,1,1,2, giving groups of 2, 2 and 1; a size of 0 throws
        // ArithmeticException.
        return inputList.stream().collect(Collectors.groupingBy(s -> counter.getAndIncrement() / size)).values();
    }

    public static String rellenaDerecha(String cadena, int cuantos) {
        if (cadena == null) {
            cadena = "";
        }
        // Every "null" substring is removed, not only the literal word, so "nullable" becomes
        // "able" before trimming.
        cadena = cadena.replaceAll("null", "").trim();
        if (cadena.length() >= cuantos) {
            // Values longer than cuantos are cut to that length, so the result always has exactly
            // cuantos characters.
            return cadena.substring(0, cuantos);
        }
        // A negative "%-" width left-justifies, so "ab" with 5 gives "ab" followed by three
        // spaces.
        return String.format("%-" + cuantos + "s", cadena);
    }

    public static String rellenaIzquierda(String cadena, int cuantos) {
        if (cadena == null) {
            cadena = "";
        }
        cadena = cadena.replaceAll("null", "").trim();
        if (cadena.length() >= cuantos) {
            return cadena.substring(0, cuantos);
        }
        // Without the minus sign the value is right-justified, so "ab" with 5 gives three spaces
        // followed by "ab".
        return String.format("%" + cuantos + "s", cadena);
    }

}
