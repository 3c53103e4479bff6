/*
 * Searches a stored session PDF for the word held in SEARCHSTRING and returns where each
 * occurrence lies on its page. The POST endpoint validates the document reference and loads the
 * document through the accessors. It parses the PDF with a parser that tolerates a bad trailer
 * version and decrypts it with a stored password when needed. A text stripper then matches the
 * word glyph by glyph and records page-relative rectangles, which are sorted and thinned of
 * overlapping duplicates before they are returned. Any exception is wrapped and passed to the base
 * service's handler.
 */
package de.is2.sign.service;

import de.is2.sign.service.model.Document;
import de.is2.sign.service.model.accessor.DocumentAccessor;
import de.is2.sign.service.model.accessor.SessionAccessor;
import de.is2.sign.service.rest.json.DocumentedType;
import de.is2.sign.service.rest.json.JSONDocumentRef;
import de.is2.sign.service.rest.json.JSONPagePosition;
import de.is2.sign.service.rest.json.JSONSearchPDFResult;

import java.awt.Rectangle;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.UnhandledException;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSDocument;
import org.apache.pdfbox.pdfparser.PDFParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.DecryptionMaterial;
import org.apache.pdfbox.pdmodel.encryption.StandardDecryptionMaterial;
import org.apache.pdfbox.util.PDFTextStripper;
import org.apache.pdfbox.util.TextPosition;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Endpoints answer under /pdf. The only state lies in the three injected collaborators, so each
 * request builds its own parser, stripper and position list.
 */
@Controller
@RequestMapping("/pdf")
public class InSignPDFSearchService implements Serializable {
	private static final long serialVersionUID = -1;

	// Constants //
	// ========= //

	private static final String SEARCHSTRING = "Unterschrift";

	// Attributes //
	// ========== //

	@Autowired
	@Qualifier("inSignBaseService")
	private InSignBaseService baseservice;

	@Autowired
	@Qualifier("sessionAccessor")
	private SessionAccessor sessionAccessor = null;

	@Autowired
	@Qualifier("documentAccessor")
	private DocumentAccessor documentAccessor = null;

	// Webservices //
	// =========== //

	@ExceptionHandler(Exception.class)
	public void handleExceptions(HttpServletRequest request, HttpServletResponse response, Exception exp)
			throws Exception {
		// Every exception thrown by a handler method of this controller ends up here, including
		// the UnhandledException from searchPDF, and the base service turns it into the response.
		getBaseservice().handleExceptions(request, response, exp);
	}


	@DocumentedType("Dokument durchsuchen")
	@ResponseBody
	@RequestMapping(value = "/search", method = RequestMethod.POST, consumes = { "application/json",
			"application/xml" }, produces = { "application/json", "application/xml" })
	public JSONSearchPDFResult searchPDF(@RequestBody JSONDocumentRef docRef) {

		// validate returns an instance of the requested result class. A non-zero error code means
		// the reference failed validation, and that result goes back unchanged.
		JSONSearchPDFResult ret = (JSONSearchPDFResult) getBaseservice().validate(docRef, JSONSearchPDFResult.class);
		if (ret.getError() != 0)
			return ret;

		{
			getDocumentAccessor().getDocument(getSessionAccessor(), docRef.getSessionid(), docRef.getDocid());
		}


		try {
			Document doc = getDocumentAccessor().getDocument(getSessionAccessor(), docRef.getSessionid(),
					docRef.getDocid());

			
			final Collection<JSONPagePosition> positions = new ArrayList<>();			
			
			// Anonymous subclass that parses the stored bytes as usual, except that a
			// NumberFormatException while reading the trailer version is logged at debug level and
			// swallowed, so such a file can still be searched.
			PDFParser parser = new PDFParser(doc.getDocumentStorage().createInputStream()) {
				@Override
				protected void readVersionInTrailer(COSDictionary parsedTrailer) {
					try {
						super.readVersionInTrailer(parsedTrailer);
					} catch (NumberFormatException ex) {
						// Ein ungültiger Versionseintrag im Trailer wird ignoriert
						Log.jlog.debug("Ignoring NumberFormatException in PDFParser.readVersionInTrailer()");
					}
				}
			};
			// parse must run before getDocument, which returns the low-level COS document that the
			// PDDocument below wraps.
			parser.parse();
			COSDocument cd = parser.getDocument();
			
			// The stripper's fields form a match state carried across glyphs and pages: spos is
			// the index of the next expected letter, startpos the first matched glyph, maxheight
			// 1.3 times the tallest matched glyph, and hits the count of complete matches.
			PDFTextStripper stripper = new PDFTextStripper() {
				int spos = 0;
				TextPosition startpos = null;
				float maxheight = 0f;
				int hits = 0;
				
				@Override
				protected void processTextPosition(TextPosition text) {
					// Once the 51st hit is recorded, every later glyph returns here without
					// reaching the superclass, so at most 51 positions are collected.
					if (hits > 50)
						return;

					
					String chr = text.getCharacter().toLowerCase();					
					
					// Each glyph is compared with one letter, both lower-cased, so an upper-case
					// spelling matches too. A glyph that does not match resets the state and is
					// not retried as a first letter.
					if (chr.equals( Character.toString(SEARCHSTRING.charAt(spos)).toLowerCase())) {
						if (startpos==null) 
							startpos = text;
						
						spos++;

						maxheight = Math.max(maxheight, text.getHeight() * 1.3f);
						
						// When all letters have matched, spos goes back to 0 for the next
						// occurrence, while startpos and maxheight stay set until the next
						// mismatch.
						if (spos >= SEARCHSTRING.length()) {
							hits++;
							spos = 0;
														
							// Coordinates are made relative to the media box. Example: on a 595 x
							// 842 page, a start glyph at x=100, y=500, a tallest letter of height
							// 10 (maxheight 13) and a last glyph ending at x=180 give x0≈0.168,
							// y0=(500-13)/842≈0.578, w≈0.134 and h≈0.015.
							PDRectangle cropBox = getCurrentPage().getMediaBox();
							double pagew = cropBox.getWidth();
							double pageh = cropBox.getHeight();
														
									
							double x1 = startpos.getX() / pagew;				
							double y1 = (startpos.getY() - maxheight) / pageh;
							
							
							double x2 = (text.getX()+text.getWidth())/pagew;
							double w = x2-x1;
							double h = maxheight / pageh;;
														
							JSONPagePosition position = new JSONPagePosition();
							// getCurrentPageNo counts from 1, so the stored page index counts from
							// 0.
							position.setPage(getCurrentPageNo()-1);
							position.setX0(x1);
							position.setY0(y1);
							position.setW(w);
							position.setH(h);				
							positions.add(position);
							Log.jlog.info("PDF Fundstelle: " + position.toString());
							
						}						
					} else {
						startpos = null;
						spos = 0;
						maxheight = 0f;
					}
					// Only glyphs handled before the hit limit reach the superclass.
					super.processTextPosition(text);
				}
			};
			

			PDDocument pddoc = new PDDocument(cd);

			// The stripper can read an encrypted document only after it is opened with a password.
			// The owner password is preferred, and the user password is the fallback.
			if (cd.isEncrypted() && !cd.isDecrypted()) {
				Log.jlog.info("Dokument \"" + doc.getDisplayNameWithExtension()
						+ "\"ist verschlüsselt! Versuche es zu entschlüsseln.");
				// Verschlüsseltes Document abfragen
				String password = doc.getCryptOwnerPassword() == null ? doc.getCryptUserPassword()
						: doc.getCryptOwnerPassword();
				// A missing or blank password ends the request with error 1 and a message instead
				// of an exception. The document is closed first.
				if (password == null || password.trim().isEmpty()) {
					pddoc.close();
					Log.jlog.info("Kein Passwort vorhanden, kann das Dokument nicht entschlüsseln!");
					JSONSearchPDFResult output = new JSONSearchPDFResult();
					output.setError(1);
					output.setMessage("Das Dokument \"" + doc.getDisplayNameWithExtension()
					+ "\" ist verschlüsselt und kann nicht durchsucht werden.");
					getBaseservice().validate(output);
					return output;
				}
				DecryptionMaterial decryptionMaterial = new StandardDecryptionMaterial(password);
				pddoc.openProtection(decryptionMaterial);
			}

			// getText walks every page and feeds each glyph to processTextPosition above, which
			// fills positions. The returned text is discarded. This must come after
			// openProtection.
			stripper.getText(pddoc);
			pddoc.close();
			JSONSearchPDFResult output = new JSONSearchPDFResult();
			
			
			// The duplicate filter also runs on an empty or single-entry collection, where it only
			// copies it.
			List<JSONPagePosition> list = dublettenbereinigung(positions);
			
			output.setError(0);
			output.setMessage("OK");						
			output.setPositions(list);

			getBaseservice().validate(output);
			return output;
						
		} catch (Exception e) {
			// Any failure in parsing, decrypting or stripping surfaces as UnhandledException,
			// which reaches handleExceptions.
			throw new UnhandledException("Fehler bei der PDF-Suche", e);
		}
	}

	/**
	 * Returns the positions sorted by page, then vertical, then horizontal place. A position is
	 * dropped when its rectangle intersects the one just before it on the same page. With fewer
	 * than two entries, the positions are only copied into a new list.
	 */
	private List<JSONPagePosition> dublettenbereinigung(Collection<JSONPagePosition> positions) {
		if (positions.size()<2)
			return new ArrayList<>(positions);
			
		ArrayList<JSONPagePosition> list = new ArrayList<>(positions);
		
		Collections.sort(list, new Comparator<JSONPagePosition>() {
			public int compare(JSONPagePosition o1, JSONPagePosition o2) {
				// Weights the page by 100000 and y0 by 1000 against x0, then truncates the
				// weighted difference to int. With relative coordinates, the page therefore
				// dominates, and on the same page y0 outranks x0.
				return (int)(o1.getPage()*100000.0 - o2.getPage()*100000.0 + o1.getY0()*1000 - o2.getY0()*1000 + o1.getX0() - o2.getX0());
			}			
		});
		
		// Relative coordinates are scaled by 100000 and truncated so they fit the integer
		// Rectangle used for the overlap test; 0.1234567 becomes 12345.
		double f = 100000;
		
		Iterator<JSONPagePosition> it = list.iterator();
		JSONPagePosition c = it.next();
		Rectangle rectc = new Rectangle( (int)(c.getX0().doubleValue()*f), (int)(c.getY0().doubleValue()*f), (int)(c.getW().doubleValue()*f), (int)(c.getH().doubleValue()*f));
		
		while (it.hasNext()) {												
			JSONPagePosition n = it.next();
			
			Rectangle rectn = new Rectangle( (int)(n.getX0().doubleValue()*f), (int)(n.getY0().doubleValue()*f), (int)(n.getW().doubleValue()*f), (int)(n.getH().doubleValue()*f));
			
			// Only neighbours in sorted order are compared. c moves on to n even when n was
			// removed, so the next entry is compared with that removed one.
			if (Objects.equals(c.getPage(), n.getPage())  && rectc.intersects(rectn)) {				
				Log.jlog.info("PDFSuche: Entferne Dublette");
				it.remove();				
			}
		
			rectc = rectn;
			c = n;
		}								
		
		return list;
	}


	// Access to Utilities //
	// =================== //

	public InSignBaseService getBaseservice() {
		return baseservice;
	}

	public void setBaseservice(InSignBaseService baseservice) {
		this.baseservice = baseservice;
	}

	public SessionAccessor getSessionAccessor() {
		return sessionAccessor;
	}

	public void setSessionAccessor(SessionAccessor sessionAccessor) {
		this.sessionAccessor = sessionAccessor;
	}

	public DocumentAccessor getDocumentAccessor() {
		return documentAccessor;
	}

	public void setDocumentAccessor(DocumentAccessor documentAccessor) {
		this.documentAccessor = documentAccessor;
	}


}
