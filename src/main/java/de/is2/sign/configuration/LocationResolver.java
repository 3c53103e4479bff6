/*
 * Builds an ordered list of configuration location strings and exposes it directly as a List.
 * Default locations come first and the external location after them, in the order the setters are
 * called. Each string passes through process, which swaps a placeholder for a web-application name
 * taken from the servlet context. The servlet context must be set before the location setters for
 * that name to be used; otherwise process falls back to a fixed default.
 */
package de.is2.sign.configuration;

import de.is2.sign.service.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import javax.servlet.ServletContext;

import org.apache.commons.lang.StringUtils;

/**
 * Resolves the servlet webapp context path from
 * the locations string and replaces the placeholder with
 * the context path.
 *
 */
public class LocationResolver implements List<String> {

	/**
	 * The backing list that every List method below delegates to.
	 */
	public List<String> locations = new ArrayList<String>();	
	protected List<String> defaultLocations = new ArrayList<String>();	
	protected String externalLocation;
	
	protected String placeholder = "#webappname#";
	protected javax.servlet.ServletContext servletContext;
	
	public LocationResolver() {
		
	}
	
	/**
	 * Each call appends again, so calling it twice repeats the defaults in locations.
	 */
	public void setDefaultLocations(List<String> defaultLocations) {
		
		for (String location : defaultLocations) {
			
			this.defaultLocations.add(process(location));
		
		}
		
		this.locations.addAll(this.defaultLocations);
		
	}

	public void setExternalLocation(String externalLocation) {
		
		// check system property first, then environment variable
		
		String envprop = System.getenv().get("INSIGN_CONFIG_LOCATION");
		String sysprop = System.getProperty("INSIGN_CONFIG_LOCATION");
		
		if (StringUtils.isNotBlank(sysprop)) {
			this.externalLocation = process("file:///" + sysprop);
		} else if (StringUtils.isNotBlank(envprop)) {
			this.externalLocation = process("file:///" + envprop);
		} else {
			this.externalLocation = process(externalLocation);
		}
		
		this.locations.add(this.externalLocation);
		
	}

	public String process(String string) {
		
		if (string.contains(placeholder)) {
			
			String replacement = "properties";
			
			if (servletContext != null) {
			
				Log.jlog.info("servletcontext.realPath: " + servletContext.getRealPath(""));	
				Log.jlog.info("servletcontext.contextPath: " + servletContext.getContextPath());
				Log.jlog.info("servletcontext.servletContextName: " + servletContext.getServletContextName());
				
			}
			
			// determine replacement
			
			String contextPath = servletContext != null ? servletContext.getContextPath() : "";
			
			// With no servlet context this is null, so the last branch runs and the default name
			// is used.
			String rootPath = servletContext != null ? servletContext.getRealPath("") : null;
			
			// Precedence is a non-empty context path first, then the last segment of the real
			// path, then the context name.
			if (contextPath.length() > 0) {
				
				Log.jlog.info("Using 'servletcontext.contextPath' to store properties.");
				
				replacement = contextPath;
				// Drops a single leading slash, so "/shop" becomes "shop".
				if (replacement.charAt(0) == '/') {
					replacement = replacement.substring(1);
				}
				
			} else if (rootPath != null) {
				
				// Uses the last path element, so "/opt/apps/shop" becomes "shop".
				File file = new File(rootPath);
				replacement = file.getName();
				
				Log.jlog.info("Using 'servletcontext.realPath' to store properties.");
				
			} else {
				
				String name = servletContext != null ? servletContext.getServletContextName() : "insign";
				
				Log.jlog.info("Using 'servletcontext.servletContextName' to store properties.");
				
				// A null context name keeps the initial value "properties".
				if (name != null) {
					replacement = name;
				}
				
			}
			
			// replaceAll treats the placeholder as a regular expression, and treats '$' and '\' in
			// the replacement as special.
			return string.replaceAll(placeholder, replacement);
			
		} 
		else {
			return string;
		}
	}
	
	public void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	} 
	
	/**
	 * This and the overrides below forward straight to locations, so the object behaves as that
	 * list.
	 */
	@Override
	public int size() {
		return locations.size();
	}
	@Override
	public boolean isEmpty() {
		return locations.isEmpty();
	}
	@Override
	public boolean contains(Object o) {
		return locations.contains(o);
	}
	@Override
	public Iterator<String> iterator() {
		return locations.iterator();
	}
	@Override
	public Object[] toArray() {
		return locations.toArray();
	}
	@Override
	public <T> T[] toArray(T[] a) {
		return locations.toArray(a);
	}
	@Override
	public boolean add(String e) {
		return locations.add(e);
	}
	@Override
	public boolean remove(Object o) {
		return locations.remove(o);
	}
	@Override
	public boolean containsAll(Collection<?> c) {
		return locations.containsAll(c);
	}
	@Override
	public boolean addAll(Collection<? extends String> c) {
		return locations.addAll(c);
	}
	@Override
	public boolean addAll(int index, Collection<? extends String> c) {
		return locations.addAll(index, c);
	}
	@Override
	public boolean removeAll(Collection<?> c) {
		return locations.removeAll(c);
	}
	@Override
	public boolean retainAll(Collection<?> c) {
		return locations.retainAll(c);
	}
	@Override
	public void clear() {
		locations.clear();
	}
	
	/**
	 * Compares locations with o, so it can equal a plain List holding the same strings.
	 */
	@Override
	public boolean equals(Object o) {
		return locations.equals(o);
	}
	@Override
	public int hashCode() {
		return locations.hashCode();
	}
	@Override
	public String get(int index) {
		return locations.get(index);
	}
	@Override
	public String set(int index, String element) {
		return locations.set(index, element);
	}
	@Override
	public void add(int index, String element) {
		locations.add(index, element);
	}
	@Override
	public String remove(int index) {
		return locations.remove(index);
	}
	@Override
	public int indexOf(Object o) {
		return locations.indexOf(o);
	}
	@Override
	public int lastIndexOf(Object o) {
		return locations.lastIndexOf(o);
	}
	@Override
	public ListIterator<String> listIterator() {
		return locations.listIterator();
	}
	@Override
	public ListIterator<String> listIterator(int index) {
		return locations.listIterator(index);
	}
	@Override
	public List<String> subList(int fromIndex, int toIndex) {
		return locations.subList(fromIndex, toIndex);
	}

	/**
	 * Returns the live backing list, so changes to it are visible through this object.
	 */
	public List<String> getResList() {
		return this.locations;
	}

	public String getPlaceholder() {
		return placeholder;
	}

	public void setPlaceholder(String placeholder) {
		this.placeholder = placeholder;
	}

	public List<String> getDefaultLocations() {
		return defaultLocations;
	}
	
	public String getExternalLocation() {
		return externalLocation;
	}
}
