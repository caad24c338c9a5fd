/*
 * Derives, from an inspection code and a root path, where the XML, PDF and photo files for that
 * code live, nesting one directory per character of the code except the last. The constructor
 * computes every path once and can create the XML's parent directory; the setters only overwrite
 * fields and never recompute anything. Separators become backslashes unless the OS name mentions
 * Linux or Mac. Static helpers turn a file into Base64 text and back, and copy a file to a target
 * path.
 */
package es.talrelor.pdf;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Base64;

/**
 * Esta clase calcula las rutas de los ficheros XML y PDF que se generan en la
 * aplicacion a partir del codigo de inspeccion y, si se le indica, crea los
 * directorios necesarios si no existen todavia.
 */
public class DirnomSalida {

    private String inspeccion = "";
    private String camino = "";
    private String nombreSalida = "";
    private String nombreDir = "";
    private String nombreDirFoto = "";
    private String nombreSalidaPDF = "";
    /**
     * Scratch buffers used only inside the constructor; the no-argument constructor leaves them
     * null and every path empty.
     */
    private StringBuffer bufInspeccion;
    private StringBuffer bufEstructura;
    private Boolean crea = false;

    public DirnomSalida() {
    }

    /**
     * crea must not be null, since it is unboxed by the if below, and a null inspeccion fails when
     * the StringBuffer is built.
     */
    public DirnomSalida(String inspeccion, String camino, Boolean crea) {

        this.inspeccion = inspeccion;
        this.camino = camino;
        this.crea = crea;

        bufInspeccion = new StringBuffer(inspeccion);
        bufEstructura = new StringBuffer();

        // Un directorio por cada caracter de la inspeccion salvo el ultimo
        int j = bufInspeccion.length() - 1;
        for (int i = 0; i < j; i++) {
            bufEstructura.append(bufInspeccion.charAt(i));
            bufEstructura.append("/");
        }

        // Example: inspeccion "A123" and camino " /datos " give "/datos/A/1/2/A123.xml"; the
        // trimmed camino is used, though the field keeps the raw value. A one-character code "A"
        // gives "/datos/A.xml", and an empty code gives "/datos/.xml".
        nombreSalida = camino.trim() + "/" + bufEstructura.toString() + bufInspeccion + ".xml";
        File fich = new File(nombreSalida).getParentFile();
        
        // Only the XML's parent is created, which is also the PDF's directory and nombreDirFoto;
        // the deeper nombreDir is not created here.
        if (crea) {
            fich.mkdirs();
        }

        nombreSalidaPDF = camino.trim() + "/" + bufEstructura.toString() + bufInspeccion + ".pdf";

        bufEstructura = new StringBuffer();

        // Uses every character, so for "A123" nombreDir is "/datos/A/1/2/3/", one level deeper
        // than the XML and ending in a separator.
        j = bufInspeccion.length();
        for (int i = 0; i < j; i++) {
            bufEstructura.append(bufInspeccion.charAt(i));
            bufEstructura.append("/");
        }

        nombreDir = camino.trim() + "/" + bufEstructura.toString();

        //Para crear el directorio donde se almacenará la foto origen de la Imagen
        bufEstructura = new StringBuffer();

        // Same bound as the first loop, so nombreDirFoto equals the XML's directory, for example
        // "/datos/A/1/2/".
        j = bufInspeccion.length();
        j--;
        for (int i = 0; i < j; i++) {
            bufEstructura.append(bufInspeccion.charAt(i));
            bufEstructura.append("/");
        }

        nombreDirFoto = camino.trim() + "/" + bufEstructura.toString();


        //Para compatibilizar la señal para los directorios
        String sistema = System.getProperty("os.name", "");

        // A missing os.name defaults to "", which counts as neither system and so gets
        // backslashes; "Linux" is matched case-sensitively, "MAC" in any case.
        if (!(sistema.contains("Linux") || sistema.toUpperCase().contains("MAC"))) {
            nombreSalidaPDF = nombreSalidaPDF.replace("/", "\\");
            nombreSalida = nombreSalida.replace("/", "\\");
            nombreDir = nombreDir.replace("/", "\\");
            nombreDirFoto = nombreDirFoto.replace("/", "\\");

        }

    }

    public String getInspeccion() {
        return inspeccion;
    }

    /**
     * Setters store the value only; the derived paths keep what the constructor computed.
     */
    public void setInspeccion(String inspeccion) {
        this.inspeccion = inspeccion;
    }

    public String getCamino() {
        return camino;
    }

    public void setCamino(String camino) {
        this.camino = camino;
    }

    public String getNombreSalida() {
        return nombreSalida;
    }

    public void setNombreSalida(String nombreSalida) {
        this.nombreSalida = nombreSalida;
    }

    public String getNombreSalidaPDF() {
        return nombreSalidaPDF;
    }

    public void setNombreSalidaPDF(String nombreSalidaPDF) {
        this.nombreSalidaPDF = nombreSalidaPDF;
    }

    public static String pdfToString(String nombreFichero) {
        try {
            FileInputStream in = new FileInputStream(nombreFichero);
            // Reads as many bytes as available() reports, in a single read call, then
            // Base64-encodes them; any exception makes the method return null.
            byte[] cad = new byte[in.available()];
            in.read(cad);
            byte[] cod = Base64.encodeBase64(cad);
            in.close();
            return new String(cod);
        } catch (Exception e) {
        }
        return null;
    }

    public static void stringToPdf(String nombreFichero, String contenido) {

        FileOutputStream bufout = null;
        try {
            String nombrePdf = nombreFichero;
            // The parent is taken from the absolute path, so a bare file name resolves against the
            // working directory instead of giving a null parent.
            File fich = new File(nombrePdf).getAbsoluteFile().getParentFile();
            fich.mkdirs();

            bufout = new FileOutputStream(nombrePdf);
            // contenido is Base64 text; its bytes in the platform charset are decoded back into
            // the binary written out, and an IOException is printed, not rethrown.
            byte[] aux = contenido.getBytes();
            byte[] cadena = Base64.decodeBase64(aux);
            bufout.write(cadena);
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (bufout != null) {
                    bufout.close();
                }
            } catch (IOException ex) {
            }
        }
    }

    public static void stringToImg(String nombreFichero, String contenido) {


        try {

            // Here contenido is the path of a source file, not data; its bytes are copied onto
            // nombreFichero, replacing an existing target, and I/O failures are only logged.
            File mk = new File(nombreFichero);
            mk.mkdirs();
            
            File f = new File(contenido);
            InputStream entrada = new FileInputStream(f);
            
            Files.copy(entrada, mk.toPath(), StandardCopyOption.REPLACE_EXISTING);
            entrada.close();


        } catch (FileNotFoundException ex) {
            Logger.getLogger(DirnomSalida.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {

            Logger.getLogger(DirnomSalida.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    public String getNombreDir() {
        return nombreDir;
    }

    public void setNombreDir(String nombreDir) {
        this.nombreDir = nombreDir;
    }

    public String getNombreDirFoto() {
        return nombreDirFoto;
    }

    public void setNombreDirFoto(String nombreDirFoto) {
        this.nombreDirFoto = nombreDirFoto;
    }
}
