/*
 * Builds the text shown on the signing pad. When role, first name and last name are not all blank,
 * it writes an "Unterschrift:" line naming them, followed on a new line by the localized TAN label
 * and the TAN.
 */
package de.is2.sign.service;

import de.is2.messages.IS2MessageSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class SignPadInfoMessage
{
  @Autowired
  @Qualifier("is2MessageSource")
  private IS2MessageSource messageSource;
  
  public String createMessage(String anrede, String vorname, String nachname, String gebdat,  String ort, String role, String dokument, String tan)
  {
    String ret = "";
    
    String namestring = role + " " + vorname + " " + nachname; 
    // Null arguments are concatenated as the text "null", so only empty or whitespace values skip
    // this line, and the result then begins with the newline.
    if(namestring.trim().length() > 0)
    {
      ret = "Unterschrift: " + namestring.trim();
    }
    
    ret += "\n" +  messageSource.getMessage("tan.name") + ": " + tan;
    
    return ret;
  }
}
