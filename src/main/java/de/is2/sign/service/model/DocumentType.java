/*
 * Describes a file type by extension, category and a signable flag, embedded as columns of an
 * owning entity. Shared constants cover known images, PDF and a missing-file marker, and the is*
 * checks compare any instance's extension case-insensitively against them.
 */
package de.is2.sign.service.model;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.validation.constraints.Size;

/**
 * Lombok's Data makes equals and hashCode compare all three fields, so a loaded instance equals
 * the constant with the same values.
 */
@Embeddable
@lombok.Data
public class DocumentType {

    public final static DocumentType JPG = new DocumentType("jpg", "image", false);

    public final static DocumentType JPEG = new DocumentType("jpeg", "image", false);

    public final static DocumentType TIF = new DocumentType("tif", "image", false);

    public final static DocumentType GIF = new DocumentType("gif", "image", false);

    public final static DocumentType BMP = new DocumentType("bmp", "image", false);

    public final static DocumentType PNG = new DocumentType("png", "image", false);

    public final static DocumentType PDF = new DocumentType("pdf", "document", true);

    /**
     * Marks an absent file; it is signable like PDF, but isPDF returns false for it.
     */
    public final static DocumentType MISSING = new DocumentType("missing-file", "document", true);

    public final static DocumentType[] ALL_TYPES = { JPG, JPEG, TIF, GIF, BMP, PNG, PDF, MISSING };
    
    public DocumentType() {}
    
    public DocumentType(String file_extension, String category, boolean canbesigned) {		
		this.file_extension = file_extension;
		this.category = category;
		this.canbesigned = canbesigned;
	}

    /**
     * Throws NullPointerException when file_extension is null, as after the no-argument
     * constructor.
     */
    public boolean isPDF() {
        return file_extension.equalsIgnoreCase(PDF.getFile_extension());
    }

    /**
     * True for both "jpg" and "jpeg" in any case, e.g. "JPEG" or "Jpg".
     */
    public boolean isJPEG() {
        return file_extension.equalsIgnoreCase(JPG.getFile_extension()) || file_extension.equalsIgnoreCase(JPEG.getFile_extension());
    }

    public boolean isPNG() {
        return file_extension.equalsIgnoreCase(PNG.getFile_extension());
    }

    public boolean isGIF() {
        return file_extension.equalsIgnoreCase(GIF.getFile_extension());
    }

    public boolean isTIF() {
        return file_extension.equalsIgnoreCase(TIF.getFile_extension());
    }

    public boolean isBMP() {
        return file_extension.equalsIgnoreCase(BMP.getFile_extension());
    }
	
    @Column(length = 100)
	@Size(max = 100)
	private String file_extension;
	
    @Column(length = 200)
	@Size(max = 200)
    private String category;    
    
    @Column
    boolean canbesigned;   
    
    


}
