/*
 * Resizes, recompresses, watermarks and retags JPEG photos while keeping their EXIF data, using
 * ImageIO for pixels and Apache Commons Imaging for metadata. Each pixel-changing method first
 * takes the source's EXIF output set, writes new pixels through ImageIO (which drops that EXIF),
 * then reads the result back and rewrites it with ExifRewriter to restore the tags. guardaFoto
 * runs the whole pipeline on one file: orientation tag, size limit, optional two-line watermark,
 * author/GPS/date tags, and a final size check. Each step writes to a timestamp-named file under
 * /ALFA/tmp, deletes the original and renames the new file onto it, so steps run strictly in
 * order.
 */
package es.talrelor.imagen;

import es.talrelor.utils.Utils;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.ImageOutputStream;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.ImageWriteException;
import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.common.ImageMetadata;
import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata;
import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;
import org.apache.commons.imaging.formats.tiff.TiffField;
import org.apache.commons.imaging.formats.tiff.TiffImageMetadata;
import org.apache.commons.imaging.formats.tiff.constants.ExifTagConstants;
import org.apache.commons.imaging.formats.tiff.constants.MicrosoftTagConstants;
import org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputDirectory;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;

public class AjusteImagen {
	/**
	 * Written into the EXIF Software tag by changeExifMetadata.
	 */
	public static String NOMBREAPP = "WebAlfaItv";
	
    /**
     * Returns the same object when it is already a BufferedImage; otherwise paints it into a new
     * TYPE_INT_RGB image, so any alpha channel is flattened away.
     */
    public  static  BufferedImage toBufferedImage(Image img)
    {
        if (img instanceof BufferedImage) 
        {
            return (BufferedImage) img;
        }
        BufferedImage bimage = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_RGB);
        Graphics2D bGr = bimage.createGraphics();
        bGr.drawImage(img, 0, 0, null);
        bGr.dispose();
        return bimage;
    }
	
    
	/**
	 * Scales the image to tamano pixels along one side, keeping the aspect ratio, and re-encodes
	 * it to nombreAux at JPEG quality compresion. With orientacion null the width is fixed:
	 * 4000x3000 with tamano "800" gives 800x600; with orientacion non-null the height is fixed,
	 * giving about 1067x800. The source is never modified, so callers can retry with a lower
	 * quality against the same original.
	 */
	public static void handleSize(File file, String tamano,String compresion,String nombreAux,String orientacion) throws IOException, ImageReadException, ImageWriteException 
	{
	    TiffOutputSet outputSet = null;
	    
		ImageMetadata metadata= Imaging.getMetadata(file);
        // The cast requires the file to be a JPEG; other formats make it throw ClassCastException,
        // and a file without metadata leaves outputSet null.
        JpegImageMetadata jpegMetadata = (JpegImageMetadata)metadata;
        if (null != jpegMetadata) 
        {
            TiffImageMetadata exif = jpegMetadata.getExif();
            if (null != exif) 
            {
                outputSet = exif.getOutputSet();
            }
        }
        

        // The pixels are decoded separately from the metadata, because the ImageIO writer below
        // produces a file without the original EXIF.
        BufferedImage bufferedImageInput = ImageIO.read(file);
        
        Image image=null;
        if(orientacion==null)
        {
        	image = bufferedImageInput.getScaledInstance(Integer.parseInt(tamano), -1, Image.SCALE_SMOOTH);
        }
        else
        {
			image = bufferedImageInput.getScaledInstance(-1, Integer.parseInt(tamano), Image.SCALE_SMOOTH);
        }
        
        BufferedImage bufferedImage=toBufferedImage(image);
		// Takes the first registered JPEG writer; next() throws if none is available.
		ImageWriter imageWriter = ImageIO.getImageWritersBySuffix("jpeg").next();
		ImageOutputStream ios = ImageIO.createImageOutputStream(new File(nombreAux));
		imageWriter.setOutput(ios);
		
		JPEGImageWriteParam jpegParams = (JPEGImageWriteParam)imageWriter.getDefaultWriteParam();
		jpegParams.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		// JPEGImageWriteParam accepts only 0 to 1 here and throws IllegalArgumentException for
		// anything outside that range.
		jpegParams.setCompressionQuality(Float.parseFloat(compresion));
		
		// Default metadata for the scaled image carries no EXIF; the original tags are put back
		// further down.
		IIOMetadata data = imageWriter.getDefaultImageMetadata(new ImageTypeSpecifier(bufferedImage), jpegParams);
		imageWriter.write(null, new IIOImage(bufferedImage, null, data), jpegParams);
		ios.close();
		imageWriter.dispose();        

		//escribimos los metados maintenidos con apache-common
        File dest= new File(nombreAux);
        // The bytes must be read before the FileOutputStream below opens the same path, because
        // it truncates the file and the rewrite takes its JPEG data from this array.
        byte[] fileContent = Files.readAllBytes(dest.toPath());
        
        // Without source EXIF the freshly encoded file is left as written; otherwise it is
        // overwritten with the same pixels plus the saved tags.
        if(outputSet!=null)
        {
	        OutputStream os		  = null;
	        os = new FileOutputStream(nombreAux);
	        os = new BufferedOutputStream(os);
	        new ExifRewriter().updateExifMetadataLossless(fileContent, os,outputSet);	 
	    		os.close();
        }
		
	
	}
	/**
	 * Same encode-then-restore-EXIF sequence as handleSize, but the pixel size is kept and only
	 * the JPEG quality changes.
	 */
	public static void handleDpi(File file, String compresion,String nombreAux) throws IOException, ImageReadException, ImageWriteException 
	{
	    TiffOutputSet outputSet = null;
	    
		ImageMetadata metadata= Imaging.getMetadata(file);
        JpegImageMetadata jpegMetadata = (JpegImageMetadata)metadata;
        if (null != jpegMetadata) 
        {
            TiffImageMetadata exif = jpegMetadata.getExif();
            if (null != exif) 
            {
                outputSet = exif.getOutputSet();
            }
        }
        
        // Decoded at full size; no scaling step follows.
        BufferedImage bufferedImage = ImageIO.read(file);
        
		ImageWriter imageWriter = ImageIO.getImageWritersBySuffix("jpeg").next();
		ImageOutputStream ios = ImageIO.createImageOutputStream(new File(nombreAux));
		imageWriter.setOutput(ios);
		
		JPEGImageWriteParam jpegParams = (JPEGImageWriteParam)imageWriter.getDefaultWriteParam();
		jpegParams.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		jpegParams.setCompressionQuality(Float.parseFloat(compresion));
		
		IIOMetadata data = imageWriter.getDefaultImageMetadata(new ImageTypeSpecifier(bufferedImage), jpegParams);
		imageWriter.write(null, new IIOImage(bufferedImage, null, data), jpegParams);
		ios.close();
		imageWriter.dispose();        

		//escribimos los metados maintenidos con apache-common
        File dest= new File(nombreAux);
        byte[] fileContent = Files.readAllBytes(dest.toPath());
        
        if(outputSet!=null)
        {
	        OutputStream os		  = null;
	        os = new FileOutputStream(nombreAux);
	        os = new BufferedOutputStream(os);
	        new ExifRewriter().updateExifMetadataLossless(fileContent, os,outputSet);	 
	    		os.close();
        }
		
	
	}
	/**
	 * Every exception is printed and thrown again, so the caller can tell dst was not written in full;
	 * finally still closes the stream.
	 */
	public static void changeExifMetadata(final File jpegImageFile, final File dst,String lng,String lat,String user,Boolean regrabar)
	throws IOException, ImageReadException, ImageWriteException {
	OutputStream os = null;
	try {
		TiffOutputSet  outputSet = null;
		
		// Starts from the source's existing tags so they all survive; a fresh empty set is used
		// only when the file has no EXIF.
		ImageMetadata metadata= Imaging.getMetadata(jpegImageFile);
        JpegImageMetadata jpegMetadata = (JpegImageMetadata)metadata;
        if (null != jpegMetadata) 
        {
            TiffImageMetadata exif = jpegMetadata.getExif();
            if (null != exif) 
            {
                outputSet = exif.getOutputSet();
            }
        }
		if (null == outputSet) {
			outputSet = new TiffOutputSet();
		}
		
		
		{
			

			
			// GPS is written only when both coordinates are present, and both must parse as
			// doubles. Note setGPSInDegrees takes longitude first.
			if(!Utils.isVacia(lat) && !Utils.isVacia(lng))
			{
				final double longitude = Double.parseDouble(lng);
				final double latitude = Double.parseDouble(lat);
				
				TiffOutputDirectory dir = outputSet.getGPSDirectory();
				// Existing GPS data is kept unless regrabar asks to overwrite it.
				if (dir == null||regrabar) {
					outputSet.setGPSInDegrees(longitude, latitude);
				}
				
			}
			
			
			
			// Both directories are created if missing so the fields below always have somewhere to
			// go.
			final TiffOutputDirectory rootDir = outputSet.getOrCreateRootDirectory();
			final TiffOutputDirectory exifDir = outputSet.getOrCreateExifDirectory();
			

            // Each field is removed before it is added so the tag appears once, holding only the
            // new value.
            rootDir.removeField(ExifTagConstants.EXIF_TAG_SOFTWARE);
            rootDir.add(ExifTagConstants.EXIF_TAG_SOFTWARE,AjusteImagen.NOMBREAPP);
            
            rootDir.removeField(MicrosoftTagConstants.EXIF_TAG_XPAUTHOR);
            rootDir.add(MicrosoftTagConstants.EXIF_TAG_XPAUTHOR,user);
            
            
            // Both the original and the modification timestamps are set to the current time, not
            // taken from the photo.
            exifDir.removeField(ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL);
            exifDir.add(ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL,Utils.getDiaHora(new Date()));
            
            rootDir.removeField(TiffTagConstants.TIFF_TAG_DATE_TIME);
            rootDir.add(TiffTagConstants.TIFF_TAG_DATE_TIME,Utils.getDiaHora(new Date()));
            
            
		}

		os = new FileOutputStream(dst);
		os = new BufferedOutputStream(os);

		// Reads the JPEG data from jpegImageFile and writes it with the new tags to dst; the pixel
		// data is copied, not re-encoded.
		new ExifRewriter().updateExifMetadataLossless(jpegImageFile, os,
				outputSet);
	}catch(Exception ex){
		ex.printStackTrace();
		throw ex;
	}

	finally {
		if (os != null) {
			os.close();
		}

	}
	}
	/**
	 * Replaces only the TIFF Orientation tag, copying the image data unchanged to dst.
	 */
	public static void changeExifOrientation(final File jpegImageFile, final File dst,String orientacion)
	throws IOException, ImageReadException, ImageWriteException {
	OutputStream os = null;
	try 
	{
		TiffOutputSet outputSet = null;
		
		ImageMetadata metadata= Imaging.getMetadata(jpegImageFile);
        JpegImageMetadata jpegMetadata = (JpegImageMetadata)metadata;
        if (null != jpegMetadata) 
        {
            TiffImageMetadata exif = jpegMetadata.getExif();
            if (null != exif) 
            {
                outputSet = exif.getOutputSet();
            }
        }
		// A file with no EXIF still gets an orientation tag, inside a new set.
		if (null == outputSet) {
			outputSet = new TiffOutputSet();
		}
		
		
		{
			final TiffOutputDirectory rootDir = outputSet.getOrCreateRootDirectory();
			final TiffOutputDirectory exifDir = outputSet.getOrCreateExifDirectory();
			
            
        rootDir.removeField(TiffTagConstants.TIFF_TAG_ORIENTATION);
        // orientacion must parse as a short; otherwise the catch throws before dst is opened.
        rootDir.add(TiffTagConstants.TIFF_TAG_ORIENTATION, Short.parseShort(orientacion));
            
            
		}


		// dst is opened only after the tag set is fully built, so a bad orientacion leaves dst
		// untouched.
		os = new FileOutputStream(dst);
		os = new BufferedOutputStream(os);

		new ExifRewriter().updateExifMetadataLossless(jpegImageFile, os,
				outputSet);
	}catch(Exception ex){
		ex.printStackTrace();
		throw ex;
	}

	finally {
		if (os != null) {
			os.close();
		}

	}
	}
	
	/**
	 * Returns an empty map when the file has no metadata or no EXIF.
	 */
	public static Map<String,String> getExifMetadata(final File jpegImageFile)
	throws ImageReadException, IOException, ImageWriteException {
	
		ImageMetadata metadata= Imaging.getMetadata(jpegImageFile);
        JpegImageMetadata jpegMetadata = (JpegImageMetadata)metadata;
        Map<String,String> mapa=new HashMap<>();
        if (null != jpegMetadata) 
        {
            TiffImageMetadata exif = jpegMetadata.getExif();
            if (null != exif) 
            {
            	// Keys are tag names; if a name occurs in several directories, the last field read
            	// wins.
            	for(TiffField aux:exif.getAllFields())
            	{
            		mapa.put(aux.getTagName(), aux.getValueDescription());
            	}
            	
            	
            	// GPS coordinates are stored under the reference letters themselves as keys, with
            	// decimal degrees as values, north and east positive.
            	if(exif.getGPS()!=null)
            	{
            		mapa.put(exif.getGPS().latitudeRef,""+exif.getGPS().getLatitudeAsDegreesNorth());
            		mapa.put(exif.getGPS().longitudeRef,""+exif.getGPS().getLongitudeAsDegreesEast());
            		
            	}

            }
        }
        
        return mapa;
	}
	
	/**
	 * Draws text in 18pt bold Arial, white on a dark box, as line number linea near one image edge
	 * chosen by rotar, then writes a JPEG with the source EXIF restored.
	 */
	public static void addTextWatermark(String text, File sourceImageFile, File destImageFile,int linea,String rotar) throws IOException, ImageReadException, ImageWriteException {
        try 
        {
            //acedemos a los metadatos
        	 TiffOutputSet outputSet = null;
         	// The tags are captured before ImageIO.write, which writes the output without them.
         	ImageMetadata metadata= Imaging.getMetadata(sourceImageFile);
            JpegImageMetadata jpegMetadata = (JpegImageMetadata)metadata;
            if (null != jpegMetadata) 
            {
                TiffImageMetadata exif = jpegMetadata.getExif();
                if (null != exif) 
                {
                    outputSet = exif.getOutputSet();
                }
            }
            
            
            //Creamos la marca de agua
            BufferedImage sourceImage = ImageIO.read(sourceImageFile);
            // Draws directly into the decoded image, so the text becomes part of the pixels.
            Graphics2D g2d = (Graphics2D) sourceImage.getGraphics();
            AlphaComposite alphaChannel = AlphaComposite.getInstance(
                    AlphaComposite.SRC_OVER, 1.0f);
            // The text bounds are measured with the unrotated font, so for rotated text the box
            // uses height and width swapped.
            Font fuente = new Font("Arial", Font.BOLD, 18);
            g2d.setFont(fuente);
            FontMetrics fontMetrics = g2d.getFontMetrics();
            Rectangle2D rect = fontMetrics.getStringBounds(text, g2d);
            
            // Orientation "6" turns the glyphs -90 degrees and "8" turns them +90 degrees, so the
            // text stays upright when a viewer applies the rotation.
            if(Utils.isIgual(rotar, "6"))
            {
            	//Create a new affine transform
    			AffineTransform affineTransform = new AffineTransform();
    			affineTransform.rotate(Math.toRadians(-90),0, 0);
    			Font rotatedFont = fuente.deriveFont(affineTransform);
    			g2d.setFont(rotatedFont);
            }
            if(Utils.isIgual(rotar, "8"))
            {
            	//Create a new affine transform
    			AffineTransform affineTransform = new AffineTransform();
    			affineTransform.rotate(Math.toRadians(90),0, 0);
    			Font rotatedFont = fuente.deriveFont(affineTransform);
    			g2d.setFont(rotatedFont);
            }
            	
            
            // Lines are 20 pixels apart: linea 2 puts the baseline at y=40, 10 pixels from the
            // left edge.
            int centerX = 10;
            int centerY =  20*linea;
            g2d.setColor(Color.BLACK);
            // For "6" the text runs up from the bottom-left corner, starting at x=20*linea and
            // y=height-10.
            if(Utils.isIgual(rotar, "6"))
            {
            	g2d.clearRect(centerY-fontMetrics.getAscent(), sourceImage.getHeight()- (centerX)-(int)rect.getWidth(), (int)rect.getHeight(), (int)rect.getWidth());
            	centerX = 20*linea;
            	centerY = sourceImage.getHeight()-10;
            }
            else if(Utils.isIgual(rotar, "8"))
            {
            	// For "8" the text runs down from the top-right, starting at x=width-20*linea and
            	// y=10; this box is painted with the current black colour instead of cleared.
            	g2d.fillRect(sourceImage.getWidth() - (centerY), centerX, (int)rect.getHeight(), (int)rect.getWidth());
            	centerX = sourceImage.getWidth()-20*linea;
            	centerY = 10;
            }
            else 
            {
            	// The box begins one ascent above the baseline so it covers the letters, and is
            	// cleared to the graphics background colour.
            	g2d.clearRect(centerX, centerY-fontMetrics.getAscent(), (int)rect.getWidth(), (int)rect.getHeight());
            }
            
            
            // White text drawn over the dark box stays readable on any photo.
            g2d.setColor(Color.WHITE);
            
            g2d.drawString(text, centerX, centerY);
            // ImageIO picks its default JPEG quality here, not a configured one.
            ImageIO.write(sourceImage, "jpg", destImageFile);
            g2d.dispose();
            
          //escribimos los metados maintenidos con apache-common
            byte[] fileContent = Files.readAllBytes(destImageFile.toPath());
            // The written file is replaced with a copy that carries the original EXIF, including
            // orientation.
            if(outputSet!=null)
            {
    	        OutputStream os		  = null;
    	        os = new FileOutputStream(destImageFile.getAbsolutePath());
    	        os = new BufferedOutputStream(os);
    	        new ExifRewriter().updateExifMetadataLossless(fileContent, os,outputSet);	 
    	        os.close();
            }
            
            
        } catch (IOException ex) {
            // Each exception type is reported and then rethrown unchanged, so callers still see
            // the failure.
            System.err.println(ex);
            throw ex;
        } catch (ImageReadException e) {
			Logger.getLogger(AjusteImagen.class.getName()).log(Level.SEVERE, null, e);
			throw e;
		} catch (ImageWriteException e) {
			Logger.getLogger(AjusteImagen.class.getName()).log(Level.SEVERE, null, e);
			throw e;
		}
	}
	/**
	 * Runs the full pipeline on destino in place; every step writes to a temporary file that
	 * replaces destino before the next step reads it.
	 */
	public static void guardaFoto(File destino,Properties propis,String nombre,String lat,String lon,String inspeccion,String tipo,String girar) throws ImageReadException, IOException, ImageWriteException
	{
		// Only the Orientation entry is used, as the value description text that Commons Imaging
		// produces.
		Map<String, String> metas = AjusteImagen.getExifMetadata(destino);
		String orientacion=null;
		for(String key:metas.keySet())
		{
			if(key.equals("Orientation"))
			{
				orientacion=metas.get(key);
			}
			
		}
		
		
		//si nos dan una orientacion y no dos ha girado la aplicacion
		if(!Utils.isVacia(girar))
		{
			// A rotation hint is written only when the photo has no Orientation tag; an existing
			// tag always takes precedence.
			if(orientacion==null)
			{
				orientacion=girar;
				metas.put("Orientation",girar);
				// The temporary name is the current time in milliseconds under a fixed directory.
				String aux="/ALFA/tmp/"+new Date().getTime();
				File dest=new File(aux);
				//change exif orientation
				AjusteImagen.changeExifOrientation(destino,dest,girar);
				// The original is deleted before the rename, because the rename result is not
				// checked.
				destino.delete();
				dest.renameTo(destino);
				
			}
			
				   

		}	    	    
		
		//Ajustamos -----> CALIDAD
		Double compre=Double.parseDouble(propis.getProperty("foto.compresion", "1"));
		// The size limit is 100000 bytes, and resizing happens only when both foto.compresion and
		// foto.tamano are configured.
		if(destino.length()>100000)
		{
			
			
			
			if(propis.getProperty("foto.compresion")!=null)
			{
				if(propis.getProperty("foto.tamano")!=null)
				{
					//Procesamos nombre auxillia solo si se tiene que redimenssionar
					String aux="/ALFA/tmp/"+new Date().getTime();
					File dest=new File(aux);
					
					// The first attempt uses the configured quality string; later attempts use
					// compre, which was parsed from the same property.
					AjusteImagen.handleSize(destino, propis.getProperty("foto.tamano"), propis.getProperty("foto.compresion"),aux,orientacion);
					// Each retry rescales the untouched original with a quality 0.05 lower, e.g.
					// 0.8, 0.75, 0.70, until the output fits. Quality below 0 makes handleSize
					// throw.
					while(dest.length()>100000)
					{
						dest.delete();
						compre=compre-0.05;
						
						aux="/ALFA/tmp/"+new Date().getTime();
						dest=new File(aux);
						
						
						AjusteImagen.handleSize(destino, propis.getProperty("foto.tamano"), ""+compre,aux,orientacion);
					}
					
					// The resized file replaces the original only after it fits under the limit.
					destino.delete();
					dest.renameTo(destino);
				}
			}	    						
		}

		//Ajustamos ----> MARCA DE AGUA
		Boolean poneMarca=Boolean.parseBoolean(propis.getProperty("foto.huella", "false"));
		// When foto.huella is on and tipo is given, the watermark is added only if tipo appears in
		// the comma-separated documento.huella list. A null tipo keeps the watermark on.
		if(poneMarca && tipo!=null)
		{
			poneMarca=false;
			// An empty property splits into one empty string, which matches only an empty tipo.
			String trozos[]=propis.getProperty("documento.huella", "").split(",");
			for(String cada:trozos)
			{
				if(cada.equals(tipo))
				{
					poneMarca=true;
					break;
				}
			}
		}
		if(poneMarca)
		{
			
			String aux="/ALFA/tmp/"+new Date().getTime();
			File dest=new File(aux);
			AjusteImagen.addTextWatermark(inspeccion, destino, dest,1,orientacion);
			destino.delete();
			dest.renameTo(destino);
			
			
			
			aux="/ALFA/tmp/"+new Date().getTime();
			dest=new File(aux);
			
			SimpleDateFormat diaHora = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			AjusteImagen.addTextWatermark(diaHora.format(new Date()), destino, dest,2,orientacion);
			
			destino.delete();
			dest.renameTo(destino);
			
			
			
		}
	    	    
		//METADATOS
		
		String aux="/ALFA/tmp/"+new Date().getTime();
		// Metadata is written after the watermark, so the Software, author and date tags are those
		// set here.
		File dest=new File(aux);
		// foto.regrabagps decides whether GPS already in the photo is overwritten by lat and lon.
		AjusteImagen.changeExifMetadata(destino,dest,lon,lat,nombre,Boolean.parseBoolean(propis.getProperty("foto.regrabagps", "false")));
		destino.delete();
		dest.renameTo(destino);
	    	    
		//ultima comprobacino de compresion
		if(destino.length()>100000)
		{
			// The watermark re-encode and the tag writes can push the file back over the limit, so
			// the same resize loop runs again.
			if(propis.getProperty("foto.compresion")!=null)
			{
				if(propis.getProperty("foto.tamano")!=null)
				{

					aux="/ALFA/tmp/"+new Date().getTime();
					dest=new File(aux);
					
					// compre keeps whatever quality the first loop reached, so this check starts
					// there instead of at the configured value.
					AjusteImagen.handleSize(destino, propis.getProperty("foto.tamano"), ""+compre,aux,orientacion);
					while(dest.length()>100000)
					{
						dest.delete();
						compre=compre-0.05;
						aux="/ALFA/tmp/"+new Date().getTime();
						dest=new File(aux);

						AjusteImagen.handleSize(destino, propis.getProperty("foto.tamano"), ""+compre,aux,orientacion);
					}
					
					destino.delete();
					dest.renameTo(destino);
				}
			}	    						
		}	
		
	}
	

}
