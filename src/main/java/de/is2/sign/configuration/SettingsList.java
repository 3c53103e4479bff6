/*
 * Wraps a list of SettingData as the XML root element "SettingsList" for JAXB binding, with
 * accessors generated by Lombok.
 */
package de.is2.sign.configuration;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import lombok.Data;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "settingData"
})
@XmlRootElement(name = "SettingsList")
@Data
public class SettingsList {

  // Each entry maps to a repeated "SettingData" child element, bound directly through the field.
  @XmlElement(name = "SettingData")
  protected List<SettingData> settingData;

}
