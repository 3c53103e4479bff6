/*
 * Lombok @Data bean. MailingEngine.sendmail attaches each instance under its name with the content
 * of its resource.
 */
package de.is2.sign.service;

import lombok.Data;

import org.springframework.core.io.Resource;

/**
 * A mail attachment: the file name shown to the recipient and the resource holding its content.
 */
@Data
public class MailAttachment
{
  private String name;

  private Resource resource;
}
