/*
 * Reads and writes a Properties file found as the classpath resource system.conf. Each getValue
 * reloads the file into the same Properties object, so file entries overwrite same-named values
 * set by setValue, while unsaved keys absent from the file survive. saveFile writes everything
 * back to the same path.
 */
package net.calromex.ipcamera.core;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Properties;

public class Configuration {
	private Properties config = new Properties();
	private String fn = null;
	
	/**
	 * A missing resource leaves url null; the resulting exception is rethrown as
	 * FileNotFoundException with fn still null.
	 */
	public Configuration() throws FileNotFoundException {
		try {
			URL url = Thread.currentThread().getContextClassLoader().getResource("system.conf");
			fn = url.getFile();
		}
		catch(Exception e) {
			throw new FileNotFoundException("FileNotFoundException:" + fn);
		}
	}
	
	public void loadConfiguration() throws IOException, FileNotFoundException {
		try (FileInputStream fin = new FileInputStream(fn)) {
			config.load(fin);
		}
		catch(Exception e) {
			throw new FileNotFoundException("FileNotFoundException:" + fn);
		}
	}
	public String getValue(String itemName) throws IOException, FileNotFoundException {
		loadConfiguration();
		return config.getProperty(itemName);
	}
	public String getValue(String itemName, String defaultValue)
	throws IOException, FileNotFoundException {
		loadConfiguration();
		return config.getProperty(itemName, defaultValue);
	}
	
	
	public void setValue(String itemName, String value) {
		config.setProperty(itemName, value);
	}
	/**
	 * Properties.store writes the description as a comment at the top of the file, followed by
	 * every current entry.
	 */
	public void saveFile(String description) throws FileNotFoundException {
		try (FileOutputStream fout = new FileOutputStream(fn)) {
			config.store(fout, description);
		}
		catch(IOException e) {
			throw new FileNotFoundException("FileNotFoundException:" + fn);
		}
	}
	
	public void saveFile() throws FileNotFoundException {
		if(fn.length() == 0) {
			throw new FileNotFoundException("FileNotFoundException:" + fn);
		}
		saveFile("");
	}
	
}
