/*
 * Draws one or more text or image watermarks onto the pages of a PDF being stamped with iText.
 * stampWatermarks splits the '|'-separated content and per-item settings, stampWatermark filters
 * by document ID and picks the pages, and stampWatermarkOnPage reads border, size and rotation and
 * then draws either an image or coloured text. The two position helpers turn each ';'-separated
 * "vertical,horizontal" spec into offsets from the page box's lower-left corner, and the caller
 * adds the box origin to them. Images given by http URL are loaded through the injected image
 * cache bean.
 */
package de.is2.sign.engine.watermark;

import com.lowagie.text.BadElementException;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfStamper;

import de.is2.sign.service.Log;
import de.is2.sign.service.model.WaterMarkConfig;
import de.is2.sign.utils.PdfUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;

@Component // spring component
@Scope("singleton")
// nur eine Bean-Instanz im Container
public class WatermarkStamper {
	
	/**
	 * Injected by bean name; stampWatermarkOnPage reads it through getImageCache for http image
	 * sources.
	 */
	@Autowired
	@Qualifier("watermarkImageCache")
	WatermarkImageCache imageCache;
	
	/**
	 * Injected by bean name and used only to obtain the BaseFont for text watermarks.
	 */
	@Autowired
	@Qualifier("pdfUtils")
	private PdfUtils pdfUtils;

	
	/**
	 * Errechnung der X/Y Positionen im Text fall unter beachtung der rotation und der sonstigen zu beachtenden Rahmen Bedingungen 
	 */
	protected StampPos[]getPositionsForText(String pos, float width, float height, Rectangle pageSize, float borderx, float bordery, float rotation ){
		// Each ';'-separated entry yields one StampPos, in order, so "top,left;bottom,right"
		// stamps the same text twice. With rotation 0 the top, bottom, left and right formulas
		// reduce to the image ones, and the cos/sin terms keep the rotated text box inside the
		// border. For example, at 90° the top y becomes H - H*b - width and the left x becomes W*b
		// + height.
		ArrayList<StampPos> ret = new ArrayList<WatermarkStamper.StampPos>();
		
        // Degrees are converted to radians. These same values are used again for the text matrix
        // in stampWatermarkOnPage.
        float cos = (float)Math.cos(rotation * Math.PI / 180.0);
        float sin = (float)Math.sin(rotation * Math.PI / 180.0);

		if(pos==null || pos.trim().isEmpty())
			pos="top,center";
		
		for(String cpos:pos.split(";")){
			float y=0,x=0;
	
			String[] xypos = cpos.split(",");
			// An entry without exactly one comma falls back to top,center instead of failing.
			if(xypos.length!=2)
				xypos = "top,center".split(",");
			String ypos = xypos[0];
			String xpos = xypos[1];
			
			if (ypos.trim().equalsIgnoreCase("top")){
				// Borders are percentages of the page size. On a 842 pt high page with bordery 5
				// and rotation 0, the text baseline lands at 842 - 42.1 - height.
				y = pageSize.getHeight() - (pageSize.getHeight() * (bordery / 100f))
						- (height / 2f) * cos - Math.abs((height / 2f) * cos) - (width / 2f) * sin - Math.abs((width / 2f) * sin);
			} else if (ypos.trim().equalsIgnoreCase("bottom")){
				y = (pageSize.getHeight() * (bordery / 100f))
						- (height / 2f) * cos + Math.abs((height / 2f) * cos)- (width / 2f) * sin + Math.abs((width / 2f) * sin);
			} else if (ypos.trim().equalsIgnoreCase("center")){
				y = ((pageSize.getHeight() - height) / 2f)
						- (height / 2f) * cos - (width / 2f) * sin;
			} else {
				// An unknown keyword only logs, and that axis stays at 0 (the box's lower or left
				// edge).
				Log.jlog.error("Stamp-Position nicht korrekt konfiguriert!");
			}
			if (xpos.trim().equalsIgnoreCase("left")){
				x = pageSize.getWidth() * (borderx / 100f)
						- (width / 2f) * cos + Math.abs((width / 2f) * cos) + (height / 2f) * sin + Math.abs((height / 2f) * sin);
			} else if (xpos.trim().equalsIgnoreCase("right")){
				x = pageSize.getWidth() - pageSize.getWidth() * (borderx / 100f)
						- (width / 2f) * cos - Math.abs((width / 2f) * cos) + (height / 2f) * sin - Math.abs((height / 2f) * sin);
			} else if (xpos.trim().equalsIgnoreCase("center")){
				x = (pageSize.getWidth() - width * cos + height * sin)
						/ 2f;
			} else {
				Log.jlog.error("Stamp-Position nicht korrekt konfiguriert!");
			}
			
			ret.add(new StampPos(x,y));
			
		}

		// An empty result is not possible, since split always yields at least one entry.
		return ret.toArray(new StampPos[0]);
	}

	/**
	 * Errechnung der X/Y Positionen im Image fall unter beachtung der rotation und der sonstigen zu beachtenden Rahmen Bedingungen 
	 */
	protected StampPos[]getPositionsForImage(String pos, float width, float height, Rectangle pageSize, float borderx, float bordery, float rotation ){
		// Returns the lower-left corner for the image in page-box coordinates. On a 595 x 842 page
		// with a 5% border and a 100 x 50 image, "top,center" gives x = 297.5 - 50 = 247.5 and y =
		// 842 - 42.1 - 50 = 749.9. Rotation is not used in these formulas.
		ArrayList<StampPos> ret = new ArrayList<WatermarkStamper.StampPos>();
		
		if(pos==null || pos.trim().isEmpty())
			pos="top,center";
		
		for(String cpos:pos.split(";")){
			float y=0,x=0;
	
			String[] xypos = cpos.split(",");
			// Malformed entries fall back to top,center, just as in getPositionsForText.
			if(xypos.length!=2)
				xypos = "top,center".split(",");
			String ypos = xypos[0];
			String xpos = xypos[1];
			if (ypos.trim().equalsIgnoreCase("top")){
				y = pageSize.getHeight() - (pageSize.getHeight() * (bordery / 100f)) - height;
			} else if (ypos.trim().equalsIgnoreCase("bottom")){
				y = (pageSize.getHeight() * (bordery / 100f));
			} else if (ypos.trim().equalsIgnoreCase("center")){
				y = ((pageSize.getHeight() - height) / 2f);
			} else {
				Log.jlog.error("Stamp-Position nicht korrekt konfiguriert!");
			}
			if (xpos.trim().equalsIgnoreCase("left")){
				x = pageSize.getWidth() * (borderx / 100f);
			} else if (xpos.trim().equalsIgnoreCase("right")){
				x = pageSize.getWidth() - pageSize.getWidth() * (borderx / 100f) - width;
			} else if (xpos.trim().equalsIgnoreCase("center")){
				x = pageSize.getWidth()/2f - width/2f;
			} else {
				Log.jlog.error("Stamp-Position nicht korrekt konfiguriert!");
			}
			
			ret.add(new StampPos(x,y));
			
		}

		return ret.toArray(new StampPos[0]);
	}

	/**
	 * The height is the ascent minus the descent for this exact string at this size. The descent
	 * lies at or below the baseline, so subtracting it adds the depth of any descenders.
	 */
	protected float getTextHeight(String text, BaseFont baseFont, float fontsize, float rotation){
		float ascend, descend, height;
		ascend = baseFont.getAscentPoint(text, fontsize);
		descend = baseFont.getDescentPoint(text, fontsize);
		height = ascend - descend;		
		
		return height;
	}
	
	/**
	 * The width includes kerning between glyph pairs, so it matches what showText draws for the
	 * same font and size.
	 */
	protected float getTextWidth(String text, BaseFont baseFont, float fontsize, float rotation){
		float width = baseFont.getWidthPointKerned(text, fontsize);;		

		return width;
	}

	/**
	 * Es werden mehrere Contents mit unterschiedlicher Konfiguration unterstützt.
	 * Diverse Parameter könne mit | für jeden watermark spezifiziert werden. Ist nur ein Wert angegeben
	 * wird auch immer der erste verwendet.
	 * 
	 * @param stamper
	 * @param config
	 * @param transaktionsnummer
	 * @param docID
	 * @throws MalformedURLException
	 * @throws IOException
	 * @throws DocumentException
	 */
	public void stampWatermarks(PdfStamper stamper,
			WaterMarkConfig config, String transaktionsnummer, String docID) throws MalformedURLException,
			IOException, DocumentException {
		
		// A missing or empty content means nothing is drawn, and no other setting is read.
		if(config.getWatermarkContent()==null || config.getWatermarkContent().isEmpty()){
			return;
		}
		
		// Each '|' part is one watermark. Its settings are taken from the same position in each
		// '|'-separated config value, via splitValue.
		String[] contentList = config.getWatermarkContent().split("\\|");
		
		for(int index = 0 ; index < contentList.length; index++){
			// A fresh config per item holds only the resolved single values. splitValue never
			// returns null, so later isEmpty calls on these fields are safe.
			WaterMarkConfig itemConfig = new WaterMarkConfig();
			itemConfig.setWatermarkBorder(splitValue(config.getWatermarkBorder(), index));
			itemConfig.setWatermarkColor(splitValue(config.getWatermarkColor(), index));
			itemConfig.setWatermarkFont(splitValue(config.getWatermarkFont(), index));
			itemConfig.setWatermarkSize(splitValue(config.getWatermarkSize(), index));
			itemConfig.setWatermarkOrientation(splitValue(config.getWatermarkOrientation(), index));
			itemConfig.setWatermarkPages(splitValue(config.getWatermarkPages(), index));
			itemConfig.setWatermarkPosition(splitValue(config.getWatermarkPosition(), index));
			itemConfig.setWatermarkDocuments(splitValue(config.getWatermarkDocuments(), index));
			
			stampWatermark(stamper, itemConfig, contentList[index].trim(), transaktionsnummer, docID);
		}
		
	}
	
	/**
	 * Picks the index-th '|' entry. For example, "#FF0000|#00FF00" at index 1 gives "#00FF00", a
	 * single "#FF0000" is reused for every index, and "a|b" at index 2 gives "", which then means
	 * the default.
	 */
	protected String splitValue(String value, int index){
		if(value==null || value.trim().length()==0)
			return "";
		
		String[] list = value.split("\\|");
		if(list.length==1)
			return value.trim();
		
		if(index>=list.length)
			return "";
		
		return list[index].trim();
	}

	/**
	 * Enthählt nur Konfiguration & Logik für einen Watermark!
	 * 
	 * @param stamper
	 * @param config
	 * @param content
	 * @param tan
	 * @param docID
	 * @throws MalformedURLException
	 * @throws IOException
	 * @throws DocumentException
	 */
	protected void stampWatermark(PdfStamper stamper,
			WaterMarkConfig config, String content, String tan, String docID) throws MalformedURLException,
			IOException, DocumentException {
		
		// The document filter is a comma list of document IDs compared exactly with docID, without
		// trimming. If docID matches none of them, this watermark is skipped.
		if(false == config.getWatermarkDocuments().isEmpty()){
			String[] doclist = config.getWatermarkDocuments().split(",");
			boolean found = false;
			for(String doccheck:doclist){
				if(doccheck.equals(docID)){
					found = true;
				}
			}
			if(!found)
				return;
		}
		
		// An empty value or "all" stamps every page. "first" and "last" pick one page, and
		// anything else is read as a comma list of 1-based page numbers, where a non-numeric entry
		// throws NumberFormatException.
		if(!config.getWatermarkPages().isEmpty() && !config.getWatermarkPages().equalsIgnoreCase("all")){
			if(config.getWatermarkPages().equalsIgnoreCase("first")){
				stampWatermarkOnPage(stamper, config, content, 1, tan);
			} else if(config.getWatermarkPages().equalsIgnoreCase("last")){
				stampWatermarkOnPage(stamper, config, content, stamper.getReader().getNumberOfPages(), tan);
			} else {
				String[] pagelist = config.getWatermarkPages().split(",");
				for(String page:pagelist){					
					stampWatermarkOnPage(stamper, config, content, Integer.parseInt(page.trim()), tan);
				}
			}
		} else {
			// Page numbers in the reader are 1-based, hence i+1.
			for(int i=0;i<stamper.getReader().getNumberOfPages();i++){
				stampWatermarkOnPage(stamper, config, content, i+1, tan);
			}
		}
	}
	
		public void stampWatermarkOnPage(PdfStamper stamper, WaterMarkConfig config, String content, int page, String tan) throws BadElementException, MalformedURLException, IOException, DocumentException{
			
			// Page numbers past the end are logged and skipped rather than thrown.
			if(page>stamper.getReader().getNumberOfPages()){
				Log.jlog.warn("Ungültige Watermark Page Angabe ignoriert!");
				return;
			}
			
			// The crop box is kept only when it equals the page size with rotation; otherwise, or
			// when it is null, the rotated page size is used.
			Rectangle pageSize = stamper.getReader().getCropBox(page);
			if( pageSize==null || !pageSize.equals(stamper.getReader().getPageSizeWithRotation(page))){
				pageSize = stamper.getReader().getPageSizeWithRotation(page);
			}
			
			// Over-content draws on top of the existing page content.
			PdfContentByte pdfPageContents = stamper.getOverContent(page);
			
			// default Konfiguration lesen
			float rotation = 0;
			if (!config.getWatermarkOrientation().isEmpty()) {
				rotation = Float.parseFloat(config.getWatermarkOrientation());
			}
			float borderx = 0, bordery = 0;
			if (false == config.getWatermarkBorder().isEmpty()) {
				String[] borderlist = config.getWatermarkBorder().split(",");
				if(borderlist[0].trim().length()>0)
					borderx = Float.parseFloat(borderlist[0]);
				// A single border value applies to both axes, so "5" gives 5% each way. ",3"
				// leaves borderx at 0 and sets bordery to 3.
				bordery = borderlist.length>1?Float.parseFloat(borderlist[1]):borderx;
			}
			String sizestr = config.getWatermarkSize();
			
			if (content.toLowerCase().startsWith("image:")) {
				
                Image image = null;
                
                // substring(6) strips the "image:" prefix. The rest is an http(s) URL, a classpath
                // resource, or otherwise Base64 image bytes.
                if (content.substring(6).toLowerCase().startsWith("http")) {
                	image = getImageCache().getImageFromURL(content.substring(6));
                } else if (content.substring(6).toLowerCase().startsWith("classpath:")) {
                	// substring(16) skips "image:" (6 chars) plus "classpath:" (10 chars).
                	image = Image.getInstance(IOUtils.toByteArray(new ClassPathResource(content.substring(16)).getInputStream()));
                } else {                          
                    byte[] binary = Base64.decodeBase64(content.substring(6));
                    image = Image.getInstance(binary);
                }
                
				if(!sizestr.isEmpty()){
					float sizex = 1, sizey = 1;
					// For example, "50,30" fits the image into 50% of the page width and 30% of
					// the page height, while "50i" fits it into 50% of its own size on both axes.
					// scaleToFit keeps the aspect ratio.
					String[] sizelist = sizestr.endsWith("i")?sizestr.substring(0, sizestr.length()-1).split(","):sizestr.split(",");
					if(sizelist[0].trim().length()>0)
						sizex = Float.parseFloat(sizelist[0]);
					sizey = sizelist.length>1?Float.parseFloat(sizelist[1]):sizex;
					// bei Endung "i" Skalierung relativ zur Bildgröße, sonst relativ zur Seitengröße
					if(sizestr.endsWith("i"))
						image.scaleToFit((sizex / 100f) * image.getScaledWidth(), (sizey / 100f) * image.getScaledHeight());
					else
						image.scaleToFit((sizex / 100f) * pageSize.getWidth(), (sizey / 100f) * pageSize.getHeight());
				}
				// iText's Image rotation expects radians, while the config is in degrees.
				image.setRotation((float)(rotation* Math.PI/180)); // als radiand
				

				// The scaled size is passed so the positions match the image as it will be drawn.
				StampPos[] posiList = getPositionsForImage(config.getWatermarkPosition(), image.getScaledWidth(), image.getScaledHeight(), pageSize, borderx, bordery, rotation);
				for(StampPos spos:posiList){
					// The same Image object is placed once per position, each offset by the page
					// box origin.
					image.setAbsolutePosition(spos.getX()+pageSize.getLeft(), spos.getY()+pageSize.getBottom());
					pdfPageContents.addImage(image,false);	        
				}
			}else {

				// The placeholder #tan# in the text is replaced by the transaction number passed
				// in.
				content = content.replaceAll("#tan#", tan);				
			
				// Füllfarbe aus der Angabe #RRGGBB, bei Fehler schwarz
				try{
					// The colour is parsed as #RRGGBB, so "#FF8000" gives 255, 128, 0. A missing,
					// short or non-hex value throws and falls back to black.
					pdfPageContents.setRGBColorFill(Integer.valueOf(config.getWatermarkColor().substring(1,3), 16),
							Integer.valueOf(config.getWatermarkColor().substring(3,5), 16),
							Integer.valueOf(config.getWatermarkColor().substring(5,7), 16));
				} catch (Exception exp){
					Log.jlog.error("Fehler beim parsen der Watermark Farbangabe!", exp);
					pdfPageContents.setRGBColorFill(0x00,0x00,0x00);
				}
				
				// Farbe für Font
				java.awt.Color color;
				try{
					// The same hex colour is built again as an AWT Color for the font lookup, with
					// the same black fallback.
					color = new java.awt.Color(Integer.valueOf(config.getWatermarkColor().substring(1,3), 16),
							Integer.valueOf(config.getWatermarkColor().substring(3,5), 16),
							Integer.valueOf(config.getWatermarkColor().substring(5,7), 16));
				} catch (Exception exp){
					Log.jlog.error("Fehler beim parsen der Watermark Farbangabe!", exp);
					color = new java.awt.Color(0x00,0x00,0x00);
				}
				
				// Font nach Konfiguration bereitstellen, sonst Helvetica
				BaseFont baseFont = pdfUtils.getBaseFont(stamper.getReader(), color, config.getWatermarkFont()!=null && !config.getWatermarkFont().trim().isEmpty() ? config.getWatermarkFont() : "Helvetica");
				
				// FontGröße (absolut) übernehmen, sonst 12
				float fontSize = sizestr.isEmpty()?12:Float.parseFloat(sizestr);
	
				// Width and height are measured after the #tan# substitution, so the positions fit
				// the text actually shown.
				StampPos[] posiList = getPositionsForText(config.getWatermarkPosition(), getTextWidth(content, baseFont, fontSize, rotation), getTextHeight(content, baseFont, fontSize, rotation), pageSize, borderx, bordery, rotation);
				for(StampPos spos:posiList){
					// Each position gets its own text object, with the font set again inside it.
					pdfPageContents.beginText();
					pdfPageContents.setFontAndSize(baseFont, fontSize);
					
					// Rotationsmatrix für den Text
					float cos = (float)Math.cos(rotation * Math.PI / 180.0);
					float sin = (float)Math.sin(rotation * Math.PI / 180.0);
					// The matrix rotates the text counterclockwise by the configured degrees
					// around its start point and moves it to the computed position plus the page
					// box origin.
					pdfPageContents.setTextMatrix(cos, sin, 
							-sin, cos, 
							spos.getX()+pageSize.getLeft(), spos.getY()+pageSize.getBottom());
					pdfPageContents.showText(content);
					// Resets the text matrix to the identity before the text object is closed.
					pdfPageContents.setTextMatrix(0, 0);
					pdfPageContents.endText();
				}
					
			}
		}
		
	
	
	/**
	 * Helferklasse für Koordinaten mit equals für Testmöglichkeit!
	 */
	@Data
	@AllArgsConstructor
	public class StampPos {
	    private final float x; 
	    private final float y;
	}


	/**
	 * Lets callers set the cache directly instead of relying on field injection.
	 */
	public void setImageCache(WatermarkImageCache imageCache) {
		this.imageCache = imageCache;
	}


	/**
	 * stampWatermarkOnPage calls through this getter, so whatever cache is set here is used for
	 * http images.
	 */
	public WatermarkImageCache getImageCache() {
		return imageCache;
	}


	public void setPdfUtils(PdfUtils pdfUtils) {
		this.pdfUtils = pdfUtils;
	}


	public PdfUtils getPdfUtils() {
		return pdfUtils;
	}

	
	
}
