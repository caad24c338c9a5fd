package es.talrelor.pdf;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.PageSize;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import javax.swing.JFrame;

/**
 * Esta clase se encarga de mostrar un PDF con el programa indicado, con el
 * programa asociado en el sistema o con el visor propio.
 */
public class MostrarPdf {

    /**
     *
     * Sirve para mostrar el PDF pasándole la ruta donde se encuentra el fichero
     *
     *
     * @param ruta Ruta donde se aloja el DPF y que se mostrará en pantalla si
     * no se indica programa por donde se visualizará
     */
    public static void mostrarPdf(String ruta, String programa) {
        // There is no owner window.
        mostrarPdf(ruta, programa, null);
    }

    /**
     * 
     * Muestra el PDF si existe el fichero.
     *
     * @param ruta Ruta donde se aloja el DPF y que se mostrará en pantalla si
     * no se indica programa por donde se visualizará
     * @param programa Ruta junto con el ejecutable del programa por se
     * visualizará el PDF
     * @param padre Ventana padre propietaria
     */
    public static void mostrarPdf(String ruta, String programa, Window padre) {

        File fichEnv = new File(ruta);

        // Nothing happens when the file does not exist.
        if (fichEnv.exists()) {

            //Para compatibilizar la señal para los directorios
            String sistema = System.getProperty("os.name");
            // The command is built before programa is checked, but it is only run when programa is
            // set. Program and file go as separate arguments, so either may contain spaces.
            String[] comando = {programa, ruta};

            // Only Windows gets backslashes, in the program path and in the file path.
            if (sistema.contains("Windows") && programa != null) {
                comando = new String[] {programa.replace("/", "\\"), ruta.replace("/", "\\")};
            }

            // programa may hold the literal text "null", which counts as not set.
            if (programa != null && programa.trim().length() > 0 && !programa.trim().equals("null")) {
                //El PDF se visualiza por ese programa

                try {
                    Runtime r = Runtime.getRuntime();
                    r.exec(comando);

                } catch (IOException e) {
                }

            } else {
                //El PDF se visualiza por el propio navegar o programa 
                //que esté definido en el sistema
                //comprobamos si funciona Desktop

                if (Desktop.isDesktopSupported()) {

                    try {
                        Desktop.getDesktop().open(fichEnv);
                    } catch (Exception ex) {

                        // If the system program cannot open the file, the built-in viewer is used
                        // instead.
                        VisorPdfFrame visorPDFFrame = new VisorPdfFrame();
                        // The viewer keeps responding while application-modal dialogs are open.
                        visorPDFFrame.setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
                        visorPDFFrame.setTitle(ruta);
                        try {
                            visorPDFFrame.openFile(fichEnv);
                        } catch (IOException ex1) {
                            ex1.printStackTrace();
                        }

                        // This restores the window if it was minimized.
                        visorPDFFrame.setState(JFrame.NORMAL);
                        visorPDFFrame.setVisible(true);
                    }

                } else {
                    VisorPdfFrame visorPDFFrame = new VisorPdfFrame();
                    visorPDFFrame.setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
                    visorPDFFrame.setTitle(ruta);
                    try {
                        visorPDFFrame.openFile(fichEnv);
                    } catch (IOException e) {
                    }

                    visorPDFFrame.setState(JFrame.NORMAL);
                    visorPDFFrame.setVisible(true);
                }
            }
        }
    }

    /**
     * Comprobación si la página en el PDF está rotada
     *
     * @param reader
     * @param pagenumber Número de página
     * @return True si no está rotada 90 grados
     */
    public static boolean isPortrait(PdfReader reader, int pagenumber) {

        //Tenemos que comprobar si la página de ese documento tiene una rotación
        int rota = reader.getPageRotation(pagenumber);

        // Only exactly 90 counts as rotated. 0, 180 and 270 all return true.
        if (rota == 90) {
            return false;
        } else {
            return true;
        }
    }

    /**
     *
     * Une los PDF de la lista en un único documento A4 y cierra los flujos, también si falla.
     *
     * @param list
     * @param outputStream
     */
    public static void doMerge(List<InputStream> list, OutputStream outputStream)
            throws IOException, DocumentException {
        Document document = new Document();
        PdfWriter writer = PdfWriter.getInstance(document, outputStream);
        document.open();
        PdfContentByte cb = writer.getDirectContent();

        try {
            for (InputStream in : list) {
                PdfReader reader = new PdfReader(in);
                reader.getPageSizeWithRotation(1);
                // Every output page is A4 whatever the source size. The size applies from the next
                // newPage.
                document.setPageSize(PageSize.A4);

                for (int i = 1; i <= reader.getNumberOfPages(); i++) {
                    PdfImportedPage page;
                    page = writer.getImportedPage(reader, i);

                    document.newPage();

                    if (reader.getPageRotation(i) == 270) {
                        // Turned 90 degrees counterclockwise, as the page is shown.
                        cb.addTemplate(page, 0, 1f, -1f, 0, reader.getPageSizeWithRotation(i).getWidth(), 0);
                    } else if (isPortrait(reader, i)) {
                        // The page is drawn at the origin with no scaling or rotation, so anything
                        // beyond A4 falls outside the page.
                        cb.addTemplate(page, 0, 0);
                    } else {
                        // Turned 90 degrees clockwise, as the page is shown.
                        cb.addTemplate(page, 0, -1f, 1f, 0, 0, reader.getPageSizeWithRotation(i).getHeight());
                    }
                }
                // Each input stream is closed here once its pages are imported, so callers must not
                // reuse them.
                in.close();
            }
            outputStream.flush();
            document.close();
        } finally {
            // If a PDF fails, the streams not yet closed are closed here too.
            for (InputStream in : list) {
                in.close();
            }
            // The output stream is closed too, so the caller cannot write to it afterwards.
            outputStream.close();
        }
    }
}
