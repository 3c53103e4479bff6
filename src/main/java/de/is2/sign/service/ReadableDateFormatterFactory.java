/*
 * Spring singleton that builds a new ReadableDateFormatter for the given reference time on each
 * call.
 */
package de.is2.sign.service;

import java.util.Date;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class ReadableDateFormatterFactory
{
  public ReadableDateFormatter create(Date now)
  {
    return new ReadableDateFormatter(now);
  }
}
