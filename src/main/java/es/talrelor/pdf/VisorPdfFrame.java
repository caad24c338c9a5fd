package es.talrelor.pdf;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * Visor propio de PDF: muestra cada página del documento como una imagen, una
 * debajo de otra, dentro de una ventana con barras de desplazamiento.
 */
public class VisorPdfFrame extends JFrame {

    private final Box paginas = Box.createVerticalBox();

    public VisorPdfFrame() {
        //Al cerrar se libera la ventana sin terminar el programa que la llama
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        getContentPane().add(new JScrollPane(paginas));
        setSize(850, 1000);
    }

    /**
     *
     * Lee el PDF con PDFBox y pone cada página como una imagen en el visor
     *
     * @param fichero PDF que se mostrará
     * @throws IOException Si no se puede leer el PDF
     */
    public void openFile(File fichero) throws IOException {
        paginas.removeAll();
        try (PDDocument documento = Loader.loadPDF(fichero)) {
            PDFRenderer pintor = new PDFRenderer(documento);
            for (int i = 0; i < documento.getNumberOfPages(); i++) {
                BufferedImage imagen = pintor.renderImageWithDPI(i, 96);
                paginas.add(new JLabel(new ImageIcon(imagen)));
            }
        }
        paginas.revalidate();
    }
}
