import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import es.talrelor.imagen.AjusteImagen;
import es.talrelor.pdf.DirnomSalida;
import es.talrelor.pdf.MostrarPdf;

/**
 * Ejemplo: la documentación de una inspección con la librería.
 *
 * java -cp "target/classes:target/dependency/*" example/Ejemplo.java FOTO.jpg CODIGO CARPETA A.pdf [B.pdf ...]
 */
public class Ejemplo {

    public static void main(String[] args) throws Exception {
        String codigo = args[1];
        //rutas de la inspeccion, creando las carpetas
        DirnomSalida nombres = new DirnomSalida(codigo, args[2], true);

        //la foto se copia a su sitio y alli se procesa
        String foto = nombres.getNombreDirFoto() + codigo + ".jpg";
        DirnomSalida.stringToImg(foto, args[0]);
        Properties propis = new Properties();
        propis.setProperty("foto.compresion", "0.9");
        propis.setProperty("foto.tamano", "800");
        propis.setProperty("foto.huella", "true");
        AjusteImagen.guardaFoto(new File(foto), propis, "Ejemplo", "40.4168", "-3.7038", codigo, null, null);

        //los PDF se unen en el PDF de la inspeccion
        List<InputStream> pdfs = new ArrayList<>();
        for (int i = 3; i < args.length; i++) {
            pdfs.add(new FileInputStream(args[i]));
        }
        MostrarPdf.doMerge(pdfs, new FileOutputStream(nombres.getNombreSalidaPDF()));

        System.out.println("XML:  " + nombres.getNombreSalida());
        System.out.println("PDF:  " + nombres.getNombreSalidaPDF());
        System.out.println("Foto: " + foto);
        for (Map.Entry<String, String> tag : AjusteImagen.getExifMetadata(new File(foto)).entrySet()) {
            System.out.println("  " + tag.getKey() + " = " + tag.getValue());
        }

        MostrarPdf.mostrarPdf(nombres.getNombreSalidaPDF(), null);
    }
}
