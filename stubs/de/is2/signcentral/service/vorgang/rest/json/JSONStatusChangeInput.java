// Stands in for the accounting server's API type JSONStatusChangeInput (that server's code is not available).
package de.is2.signcentral.service.vorgang.rest.json;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

@Data
public class JSONStatusChangeInput implements Serializable {

	private static final long serialVersionUID = 1L;

	private String statusChange;
	private Date time;
	private JSONClientInput clientInfo;
	private int numEmailRecipients;
	private boolean documentsDownloaded;
}
