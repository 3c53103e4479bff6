/*
 * Builds MailData objects for callers: each call creates a new instance and initialises it from
 * the given immutable session configuration before returning it.
 */
package de.is2.sign.service.model.accessor;

import de.is2.sign.service.model.ISessionConfigImmutable;
import de.is2.sign.service.model.MailData;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Scope("singleton")
@Component
public class MailDataFactory {

  public MailData createMailData(ISessionConfigImmutable sessionConfig) {
    MailData maildata = new MailData();
    maildata.init(sessionConfig);
    return maildata;
  }

}
