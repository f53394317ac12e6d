/*
 * Loads a FAST template configuration from a URL without throwing, recording the load time and a
 * categorised error for callers to read afterwards. Call load first. gotError then tells whether
 * the loader was built, and getTemplate and getTidMap may be used only when it returns false,
 * because both dereference the loader.
 */
package se.fennevik.cf.scs;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.fennevik.cf.fms.common.FMSException;
import se.fennevik.cf.fms.common.FastConfigLoader;
import se.fennevik.cf.util.CFException;
import se.fennevik.fast.template.Templates;
import se.fennevik.fast.template.xml.TemplateParseException;

public class TcFastConfigLoader {
	private static final Logger log = LoggerFactory.getLogger(TcFastConfigLoader.class.getName());

	String errorType;
	String errorMsg;
	FastConfigLoader fcl;	
	String fastTemplateURL;
	Throwable rootCause;
	long start;
	long end;
	
	public TcFastConfigLoader(String url) {
		fastTemplateURL = url;
	}
	
	/**
	 * A null URL is passed to FastConfigLoader unchanged; only the log message differs.
	 */
	public void load() {    
    start = System.nanoTime();
    if(fastTemplateURL!=null) {
      log.debug("Loading fastTemplateURL " + fastTemplateURL);  
    } else {
      log.debug("No fastTemplateURL defined, will use default");
    }
    try {
    	// Load FAST config
    	fcl = new FastConfigLoader(fastTemplateURL);
    	
    } catch (FMSException e) {
    	log.debug("Failed to load FAST template URL");
    	log.debug(e.getCause().getMessage(), e.getCause());
    	Throwable t = e.getCause();
    	rootCause = t;
    	if (t instanceof FileNotFoundException) {
    		errorType = "Failed to find fast template file ";
    		errorMsg = t.getMessage();
    		return;
    	} 
    	if  (t instanceof MalformedURLException) {
        errorType = "Not a valid URL";
        errorMsg = t.getMessage();
    		return;
    	}
      if  (t instanceof IOException) {
        errorType = "IO Error";
        errorMsg = t.getMessage();
        return;
      }
      if  (t instanceof TemplateParseException) {
        errorType = "Failed to parse fast template file";
        errorMsg = t.getMessage();
        return;
      }
      if  (t instanceof CFException) {
        errorType = "CFException";
        errorMsg = t.getMessage();
        return;
      }
      
    	// A cause of any other type falls back to "Unknown Error" and takes the wrapper's message
    	// rather than the cause's.
    	errorType = "Unknown Error";
      errorMsg = e.getMessage();
      return;
    } catch (Exception e) {
      errorType = "Unknown Error";
      errorMsg = e.getMessage();
      return;
    } finally {
      end = System.nanoTime();
      log.debug("Took " + getLoadTime() + " ms to load fastTemplateURL");  
    }
	}
	
	/**
	 * Converts nanoseconds to whole milliseconds by truncating, e.g. 2,499,999 ns gives 2. Before
	 * load runs, both fields are zero and this returns 0.
	 */
	public long getLoadTime() {
		return (end - start)/1_000_000L;		
	}
	
	/**
	 * Success is judged only by whether the loader was built, not by errorType, so this is also
	 * true before load is called.
	 */
	public boolean gotError() {
		return fcl==null;
	}
	
  public  String getErrorType() {
		return errorType;
	}
	
	public  String getErrorMessage() {
		return errorMsg;
	}
	
	public  Throwable getRootCause() {
		return rootCause;
	}

  public  Templates getTemplate() {
  	return fcl.getTemplate();
  }

  public  Map<String, Long> getTidMap() {
  	return fcl.getTid();
  }

}
