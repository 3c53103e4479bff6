/*
 * Reads and writes lists of configuration elements in one of two formats, chosen by the resource's
 * filename suffix. XML goes through the injected JAXB2 marshaller and unmarshaller via
 * SettingsList and SettingData, and Java properties files hold plain key and value pairs. Loading
 * opens the resource, converts it by format and logs each element. Saving first copies any
 * existing file to a timestamped backup, then writes the new content. A name ending in neither
 * suffix loads as an empty list and saves nothing beyond the backup.
 */
package de.is2.sign.configuration;

import de.is2.sign.service.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.oxm.Marshaller;
import org.springframework.oxm.Unmarshaller;
import org.springframework.oxm.XmlMappingException;
import org.springframework.stereotype.Component;

@Component
@Scope( value = "singleton")
public class BasicIO
{

	/**
	 * Suffixes are matched case-sensitively against the filename, so app.XML counts as neither
	 * format; the setters below can change them.
	 */
	private String XML_FILE_ENDING = ".xml";

	private String PROPERTIES_FILE_ENDING = ".properties";

	@Autowired
	@Qualifier( "JAXB2ConfigMarshaller")
	protected Unmarshaller unmarshaller;

	@Autowired
	@Qualifier( "JAXB2ConfigMarshaller")
	protected Marshaller marshaller;

	protected ResourceLoader resourceLoader;

	public void saveConfigElements(List<ConfigurationElement> configElements, Resource location) throws IOException
	{
		// do noting if either no configElements or no location was given
		if (configElements == null || location == null)
			return;

		OutputStream outputStream = null;
		try
		{
			// XML is marshalled into memory first, so a marshalling failure happens before the
			// target file is opened or truncated.
			ByteArrayOutputStream newDataStream = new ByteArrayOutputStream();

			// create a backup of already existing data
			createBackup( location );

			// write given list of configuration elements to the XML File
			if (isXml( location ))
			{
				saveConfigElementsToXML( configElements, newDataStream );
				// FileUtils creates missing parent directories on its own, which is why only the
				// properties branch calls mkdirs.
				FileUtils.writeByteArrayToFile( location.getFile(), newDataStream.toByteArray() );
			}
			else if (isProperties( location ))
			{
				File file = location.getFile();

				// create missing dirs before write
				File parent = file.getParentFile();
				if (parent != null)
					parent.mkdirs();

				// Opening the stream truncates any existing file; the finally block closes it even
				// when storing fails.
				outputStream = new FileOutputStream( file );
				saveConfigElementsToProperties( configElements, outputStream );
			}
		}
		finally
		{
			if (outputStream != null)
				outputStream.close();
		}
	}

	public List<ConfigurationElement> loadConfigElements(Resource location, boolean ignoreResourceNotFound) throws IOException
	{
		// A null location yields an empty, modifiable list rather than an error.
		if (location == null)
			return new ArrayList<ConfigurationElement>();
		
			
		Log.jlog.debug( "Loading config from " + location.toString() );

		List<ConfigurationElement> configElements = new ArrayList<ConfigurationElement>();
		InputStream inputStream = null;
		try
		{
			try
			{
				// Only FileNotFoundException counts as a missing resource; other IOExceptions from
				// opening always propagate.
				inputStream = location.getInputStream();
			}
			catch (FileNotFoundException e)
			{
				if (ignoreResourceNotFound)
					return new ArrayList<ConfigurationElement>();
				else
					throw e;
			}
			// A suffix matching neither format leaves the list empty even though the stream was
			// opened.
			if (isXml( location ))
				configElements = loadConfigElementsFromXML( inputStream );
			else if (isProperties( location ))
				configElements = loadConfigElementsFromProperties( inputStream );

			for (ConfigurationElement elem : configElements)
			{
				Log.jlog.debug( "Loaded Property from " + location + ": " + elem.getKey() + "=" + elem.getValue() + ((elem.getDefaultValue() != null) ? " (default:" + elem.getDefaultValue() + ")" : "") );
			}
		}
		finally
		{
			if (inputStream != null)
				inputStream.close();
		}

		return configElements;
	}

	// --> XML load

	protected List<ConfigurationElement> loadConfigElementsFromXML(InputStream is) throws XmlMappingException, IOException
	{
		SettingsList settingsList = (SettingsList) unmarshaller.unmarshal( new StreamSource( is ) );
		// A document without setting entries gives an empty list instead of failing the
		// conversion.
		List<SettingData> settings = (settingsList.getSettingData() == null) ? new ArrayList<SettingData>() : settingsList.getSettingData();
		return convertToConfigElements( settings );
	}

	// --> XML save

	protected void saveConfigElementsToXML(List<ConfigurationElement> configElements, OutputStream out) throws IOException, XmlMappingException
	{
		SettingsList settingsList = new SettingsList();
		settingsList.setSettingData( new ArrayList<SettingData>( convertToSettingData( configElements ) ) );
		marshaller.marshal( settingsList, new StreamResult( out ) );
	}

	// --> properties load

	protected List<ConfigurationElement> loadConfigElementsFromProperties(InputStream is) throws IOException
	{
		Properties props = new Properties();
		// Properties.load reads ISO 8859-1 text with the usual escapes, and the order of the
		// resulting elements is not defined.
		props.load( is );
		return convertToConfigElements( props );
	}

	// --> properties save

	protected void saveConfigElementsToProperties(List<ConfigurationElement> configElements, OutputStream outputStream) throws IOException
	{
		Properties props = convertToProperties( configElements );
		props.store( outputStream, null );
	}

	protected void createBackup(Resource resource) throws IOException, FileNotFoundException
	{
		if (resource == null)
			return;
		File resourceFile = resource.getFile();
		// A file that does not exist yet needs no backup, so the first save of a new external file
		// makes none.
		if (resourceFile == null || false == resourceFile.exists())
			return;

		// create the backup
		String time = new SimpleDateFormat( "yyyy-MM-dd-HH.mm.ss" ).format( new Date() );
		FileUtils.copyFile( resourceFile, new File( resourceFile.getAbsolutePath() + "_backup_" + time ) );
	}

	// Properties -> List<ConfigurationElement>
	protected List<ConfigurationElement> convertToConfigElements(Properties props)
	{
		List<ConfigurationElement> configElements = new ArrayList<ConfigurationElement>();
		// stringPropertyNames also includes defaults and skips non-String keys or values.
		for (String key : props.stringPropertyNames())
		{
			ConfigurationElement element = new ConfigurationElement( key, props.getProperty( key ) );
			configElements.add( element );
		}

		return configElements;
	}

	// (List<ConfigurationElement> -> Properties)
	protected Properties convertToProperties(List<ConfigurationElement> configElements)
	{
		// keys are returned sorted so the stored file has a stable order
		Properties props = new Properties() {
			private static final long serialVersionUID = 1L;

			@Override
			public Set<Object> keySet()
			{
				// Each call builds a fresh sorted copy, so iteration order does not depend on hash
				// order and callers cannot change the properties through the returned set.
				return Collections.unmodifiableSet( new TreeSet<Object>( super.keySet() ) );
			}

			@Override
			public synchronized Enumeration<Object> keys()
			{
				return Collections.enumeration( new TreeSet<Object>( super.keySet() ) );
			}
		};

		for (ConfigurationElement element : configElements)
		{
			// Duplicate keys keep the last value, e.g. a=1 then a=2 stores a=2; a null key or
			// value makes the underlying Hashtable throw NullPointerException.
			props.setProperty( element.getKey(), element.getValue() );
		}

		return props;
	}

	protected List<SettingData> convertToSettingData(List<ConfigurationElement> configElements)
	{
		List<SettingData> settingsList = new ArrayList<SettingData>();
		for (ConfigurationElement element : configElements)
		{
			settingsList.add( element.toSettingData() );
		}

		return settingsList;
	}

	protected List<ConfigurationElement> convertToConfigElements(List<SettingData> settingsData)
	{
		List<ConfigurationElement> configElements = new ArrayList<ConfigurationElement>();
		for (SettingData setting : settingsData)
		{
			configElements.add( new ConfigurationElement( setting ) );
		}
		return configElements;
	}

	/* Helper */

	protected boolean isXml(Resource resource)
	{
		// StringUtils.endsWith is null-safe, so a resource without a filename counts as neither
		// format.
		return StringUtils.endsWith( resource.getFilename(), XML_FILE_ENDING );
	}

	protected boolean isProperties(Resource resource)
	{
		return StringUtils.endsWith( resource.getFilename(), PROPERTIES_FILE_ENDING );
	}

	/* Getter und Setter */
	public String getXML_FILE_ENDING()
	{
		return XML_FILE_ENDING;
	}

	public void setXML_FILE_ENDING(String xML_FILE_ENDING)
	{
		XML_FILE_ENDING = xML_FILE_ENDING;
	}

	public String getPROPERTIES_FILE_ENDING()
	{
		return PROPERTIES_FILE_ENDING;
	}

	public void setPROPERTIES_FILE_ENDING(String pROPERTIES_FILE_ENDING)
	{
		PROPERTIES_FILE_ENDING = pROPERTIES_FILE_ENDING;
	}

}
