/*
 * JAXB binding of one XML setting. With field access, every protected field maps to a child
 * element in propOrder order, and Lombok adds the accessors that ConfigurationElement uses to copy
 * the fields in and out.
 */
package de.is2.sign.configuration;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import lombok.Data;

/**
 * One setting as stored in an XML settings file (element SettingData of SettingsList). Only key
 * and value are required; the other fields describe the setting for validation and the admin
 * page.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "key", "value", "defaultValue", "type", "tag", "description", "pattern", "possibleValues"
})
@Data
public class SettingData {

  @XmlElement(required = true)
  protected String key;

  protected String value;

  protected String defaultValue;

  protected String type;

  protected String tag;

  protected String description;

  protected String pattern;

  @XmlElement(name = "possibleValue")
  protected List<String> possibleValues;

}
