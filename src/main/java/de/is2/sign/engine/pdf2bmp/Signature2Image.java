/*
 * Renders captured signature data as a raster image and converts it into iText (com.lowagie)
 * images for PDFs. A signature given as a base64 PNG bitmap is decoded. A signature given as line
 * segments is fitted into a bounding box and drawn onto a transparent ARGB image. Both paths end
 * in writeTimestamp, which stamps the server timestamp using the injected date, font and position
 * settings. The LOWAGIE wrappers pass white as the colour for PDF/A-1 and null otherwise, and
 * encodeToString turns an image back into base64 PNG.
 */
package de.is2.sign.engine.pdf2bmp;

import com.lowagie.text.BadElementException;
import com.lowagie.text.DocumentException;
import com.lowagie.text.ExceptionConverter;
import com.lowagie.text.Image;

import de.is2.sign.model.signature.PagePosition;
import de.is2.sign.model.signature.SignatureData;
import de.is2.sign.model.signature.SignatureLine;
import de.is2.sign.service.Log;
import de.is2.sign.util.Base64;
import de.is2.sign.util.TimeUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import javax.imageio.ImageIO;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class Signature2Image implements Serializable{

    private static final long serialVersionUID = 2566912548050252897L;
	@Value("${gui.signature.qualityscale.double}")
    private double qualityScale;
	
	@Value("${pdf.signature.date.color}")
	private String fontColor;
	@Value("${pdf.signature.date.font}")
	private String font;
	@Value("${pdf.signature.date.fontSize}")
	private Integer fontSize;
	@Value("${pdf.signature.date.fontStyle}")
	private String fontStyle;
	@Value("${pdf.signature.date.position}")
	private String position;
	@Value("${pdf.signature.date.format}")
	private String dateFormat;
	
	/**
	 * The page position is scaled by qualityScale and 1000, and the height is also divided by
	 * pageaspect. For example, w=0.2, h=0.1, qualityScale 2 and pageaspect 1.414 give 400 by about
	 * 141.4.
	 */
	public BufferedImage createSignatureImageAWT(SignatureData entry, double pageaspect){
		PagePosition pos = entry.getPosition();
		double w=pos.getW()*qualityScale*1000.0;
		double h=pos.getH()*qualityScale*1.0/pageaspect*1000.0;
		return (createSignatureImageAWT(entry, w, h));
	}
	
	
	/**
	 * A non-empty bitmap takes precedence, and the bounding size is then ignored. A bounding value
	 * of 0 means the drawn strokes keep their natural extent.
	 */
	public BufferedImage createSignatureImageAWT(SignatureData entry, double boundingwidth, double boundingheight){
		
		if (null!=entry.getSignatureBitmap() && entry.getSignatureBitmap().length()>0) {
			String signBitmap = entry.getSignatureBitmap();
			if (signBitmap.startsWith("data:image/png;base64,")) {
				signBitmap = signBitmap.substring("data:image/png;base64,".length());
			}
			return (writeTimestamp(decodeToImage(signBitmap),entry.getServertimestamp()));
		}
		
		// The minimums start at MAX_VALUE so the first coordinate always replaces them.
		double width=0,height=0,w0=Double.MAX_VALUE,h0=Double.MAX_VALUE;

		for (Iterator<SignatureLine> signit=entry.getLines().iterator();signit.hasNext();){
	    	SignatureLine elem=signit.next();
	    	// Every endpoint is widened by 1.5 on each side, half the pen size of 3.
	    	width=Math.max(width, elem.getLx()+1.5);
	    	width=Math.max(width, elem.getMx()+1.5);
	    	height=Math.max(height, elem.getLy()+1.5);
	    	height=Math.max(height, elem.getMy()+1.5);
	    	w0=Math.min(w0, elem.getLx()-1.5);
	    	w0=Math.min(w0, elem.getMx()-1.5);
	    	h0=Math.min(h0, elem.getLy()-1.5);
	    	h0=Math.min(h0, elem.getMy()-1.5);
	    }
		
		// Max minus min gives the extent. For example, x values from 10 to 110 give w0=8.5 and a
		// maximum of 111.5, so width=103.
		width-=w0;
		height-=h0;	
		
		if (boundingwidth==0.0) boundingwidth=width;
		if (boundingheight==0.0) boundingheight=height;		
		
		// One uniform scale keeps the aspect ratio, and the smaller ratio makes both sides fit. A
		// 400x200 box with 100x100 strokes gives scale 2, ofsx 100 and ofsy 0, which centres the
		// strokes horizontally.
		double scale=Math.min(boundingwidth/width, boundingheight/height);
	    double pensize=3;
	    double ofsx=(boundingwidth-width*scale)/2.0;
	    double ofsy=(boundingheight-height*scale)/2.0; 
	    // The bounding size is truncated to whole pixels.
	    BufferedImage bi = new BufferedImage((int)(boundingwidth),(int)(boundingheight),BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = bi.createGraphics();  
        // The image is cleared to fully transparent, and strokes are drawn in opaque near-black.
        g2d.setBackground( new Color(0,0,0,0));
        g2d.clearRect(0, 0, bi.getWidth(), bi.getHeight());
        g2d.setColor(new Color(1,1,1,255));
        
        BasicStroke bs = new BasicStroke((int)pensize,BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
        g2d.setStroke(bs);
      
		// draw the signature lines, shifted and scaled into the bounding box
	 	for (Iterator<SignatureLine> signit=entry.getLines().iterator();signit.hasNext();){
	    	SignatureLine elem=signit.next();
	    	// Each point is shifted so the minimum sits at 0, then scaled, then offset for
	    	// centring.
	    	g2d.drawLine((int)((elem.getLx()-w0)*scale+ofsx), (int)((elem.getLy()-h0)*scale+ofsy),
	    			(int)((elem.getMx()-w0)*scale+ofsx), (int)((elem.getMy()-h0)*scale+ofsy));
	    }
	  
		// The stroke graphics is released before writeTimestamp opens its own graphics on the same
		// image.
		g2d.dispose();
		bi.flush();
		
		// write date and timestamp in image
		return(writeTimestamp(bi,entry.getServertimestamp()));
	}
	
	/**
	 * Conversion is left to iText's own getInstance, with white as the colour for PDF/A-1 and null
	 * otherwise.
	 */
	public Image createSignatureImageLOWAGIE(SignatureData entry, double boundingwidth, double boundingheight, boolean isPdfA1)
			throws BadElementException, IOException {		
		return (Image.getInstance(createSignatureImageAWT(entry, boundingwidth, boundingheight),isPdfA1?Color.WHITE:null));
	}
	
    // variant of iText's Image.getInstance: without a color and without black/white
	// conversion the alpha channel is kept as a soft mask of the RGB image
    public static Image getInstance(java.awt.Image image, Color color, boolean forceBW) throws BadElementException, IOException {
        if (image instanceof BufferedImage) {
            BufferedImage bi = (BufferedImage)image;
            // Type 12 is TYPE_BYTE_BINARY, and with 1-bit pixels the image is treated as black and
            // white.
            if (bi.getType() == 12 && bi.getColorModel().getPixelSize() == 1) {
                forceBW = true;
            }
        }
        // With forceRGB set and -1 sizes, the whole image is fetched as default-model ARGB ints.
        PixelGrabber pg = new PixelGrabber(image, 0, 0, -1, -1, true);
        try {
            pg.grabPixels();
        }
        catch (InterruptedException e) {
            throw new IOException("java.awt.Image Interrupted waiting for pixels!");
        }
        // 128 is the ImageObserver ABORT bit.
        if ((pg.getStatus() & 128) != 0) {
            throw new IOException("java.awt.Image fetch aborted or errored");
        }
        int w = pg.getWidth();
        int h = pg.getHeight();
        int[] pixels = (int[])pg.getPixels();
        // Only the colourless, non-black/white case is built here, and every other case goes to
        // iText.
        if (!forceBW && color == null) {
        	byte[] pixelsByte = new byte[w * h * 3];
        	byte[] smask = null;
        	int index = 0;
            int size = h * w;
            int[] transparency = null;  
            int transparentPixel = 0;
       	    smask = new byte[w * h];
       	    boolean shades = true;
       	    // Each ARGB int is split apart: alpha goes to the mask, and red, green and blue are
       	    // interleaved. For example, 0x80FF0000 gives mask 0x80 and bytes FF, 00, 00.
       	    for (int j = 0; j < size; ++j) {
       	        smask[j] = (byte)(pixels[j] >> 24 & 255);
       	        pixelsByte[index++] = (byte)(pixels[j] >> 16 & 255);
       	        pixelsByte[index++] = (byte)(pixels[j] >> 8 & 255);
       	        pixelsByte[index++] = (byte)(pixels[j] & 255);
       	    }
       	    Image img = Image.getInstance(w,h,3,8,pixelsByte,transparency);
       	    Image sm = Image.getInstance(w, h, 1, 8, smask);
       	    try {
       	    	// makeMask turns the 8-bit gray image into a soft mask, and the DocumentException
       	    	// is rethrown unchecked.
       	    	sm.makeMask();
       	    	img.setImageMask(sm);
       	    	return img;
       	    }
       	    catch (DocumentException de1) {
       	    	throw new ExceptionConverter(de1);
       	    }
        }
        return (Image.getInstance(image, color, forceBW));
    }
			
    /**
     * Returns null when decoding fails, because the exception is only logged. ImageIO.read also
     * yields null for unrecognised data.
     */
    public BufferedImage decodeToImage(String imageString) {
        Log.jlog.debug("decodeToImage: bitmap="+imageString);
        if (imageString.startsWith("data:image/png;base64,")) {
			imageString = imageString.substring("data:image/png;base64,".length());
		}
        BufferedImage image = null;
        try {
            byte[] imageByte = Base64.decode(imageString.getBytes());
            ByteArrayInputStream bis = new ByteArrayInputStream(imageByte);
            image = ImageIO.read(bis);
            bis.close();
        } catch (Exception e) {
            Log.jlog.error(e);
        }
        return image;
    }
    
    public Image decodeToImageLOWAGIE(String imageString, boolean isPdfA1) throws BadElementException, IOException {
    	return (Signature2Image.getInstance(decodeToImage(imageString), isPdfA1?Color.WHITE:null, false));
    }
  
    /**
     * Returns null if PNG writing fails.
     */
    public String encodeToString(BufferedImage image) {
        String imageString = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", bos);
            byte[] imageBytes = bos.toByteArray();
            imageString = Base64.encodeToString(imageBytes,false);
            bos.close();
        } catch (IOException e) {
            Log.jlog.error(e);
        }
        return imageString;
    }
    
    
    /**
     * Draws onto the given image in place and returns that same object. A null timestamp leaves
     * the image untouched. Any parse, format or drawing error is logged, and the image is returned
     * as far as it was drawn.
     */
    public BufferedImage writeTimestamp(BufferedImage image,String timestamp) {
    	
    	if (timestamp != null) {
    		try {
    			Date date = TimeUtil.parseUTCTimeStamp(timestamp);
    			DateFormat formatter = new SimpleDateFormat(dateFormat);
    			String fTimestamp = formatter.format(date);
        		Graphics2D g2d = image.createGraphics();
    			g2d.drawImage(image, 0, 0, null);
    								
    			g2d.setPaint(Color.decode(fontColor));
    			// Font.decode reads the "name-size" form built here.
    			Font f = Font.decode(font+"-"+fontSize.intValue());
    			// A style other than bold, italic, plain or empty keeps the decoded font's style.
    			if (fontStyle.equalsIgnoreCase("bold")) {
    				f = f.deriveFont(Font.BOLD);
    			}
    			else if (fontStyle.equalsIgnoreCase("italic")) {
    				f = f.deriveFont(Font.ITALIC);
    			}
    			else if (fontStyle.equalsIgnoreCase("plain") || fontStyle.equalsIgnoreCase("")) {
    				f = f.deriveFont(Font.PLAIN);
    			}
    			g2d.setFont(f);
    			
    			FontMetrics fm = g2d.getFontMetrics();
    			int x=0;
    			int y=0;
    			// The position is expected as "vertical,horizontal", for example "top,left". Any
    			// value other than top or left means bottom or right.
    			String[] xypos = position.split(",");
    			
    			if (xypos[0].equalsIgnoreCase("top")) {
    				// drawString takes a baseline, so one line height down keeps the text inside
    				// the top edge.
    				y = fm.getHeight();
    			}
    			else {
    				// For example, an image 141 high with a font line height of 16 gives a
    				// baseline at 120.
    				y = image.getHeight()-fm.getHeight()-5;
    			}
    			if (xypos[1].equalsIgnoreCase("left")) {
    				x = 5;
    			}
    			else {
    				// Right alignment uses a 5 px margin. For example, width 400 and a string 120
    				// wide give x=275.
    				x = image.getWidth() - fm.stringWidth(fTimestamp)-5;
    			}
    			g2d.drawString(fTimestamp, x, y);
    			g2d.dispose();
        	}
    		catch (Exception e) {
        		Log.jlog.error("cannot embeded timestamp into signatureimage", e);
        	}
        	
        }
    	
    	return image;
    }
	
}
