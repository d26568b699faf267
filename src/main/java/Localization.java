import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

public class Localization {
	public static final String languageNames[] = { 
		"English",   "Português", "Deutsch", "Italiano", "Español", "Français" };
	
	public static String localeCodes[] = { 
		"en",        "pt_BR",     "de",      "it",       "es",      "fr"      };
	
	
	// hash table with the translations
	protected static Hashtable translations = new Hashtable();
	
	// index of the current language
	protected static int languageIndex;
	
	public static final int getLanguageIndex() { return languageIndex; }
	public static final void setLanguageIndex(int idx) { languageIndex = idx; }
	
	// get the current locale code
	public static String getLocaleCode() { return new String(localeCodes[languageIndex]); }

	
	// load strings, given a class to serve as a resource anchor
	public static void loadStrings(Class anchor) {
		InputStream is; 
		InputStreamReader isr;
		StringBuffer key = new StringBuffer();
		StringBuffer value = new StringBuffer();
		int ch = 0;
		
		// load the locale file
		is = anchor.getResourceAsStream(getLocaleCode());
		
		// clear the previous run translations
		translations.clear();
		
		// load if possible
		try {
			// A missing resource leaves is null, so the reader construction throws and the empty
			// catch leaves translations empty; translate then returns every id unchanged.
			isr = new InputStreamReader(is);
			
			while (true) { 
				// remove all whitespace before the string id
				do {
					ch = isr.read();
				} while ((ch == '\n') || (ch == '\r') || (ch == ' ') || (ch == '\t'));				
				
				// read the id string
				key.delete(0, key.length());
				// The key keeps any spaces before '=', and a line without '=' swallows the
				// following lines into its key until one appears.
				while ((ch != '=') && (ch != -1)) { 
					key.append((char)ch);
					ch = isr.read();
				}
				// Skips the '='; at end of stream this reads -1 again, so the value loop ends at
				// once.
				ch = isr.read();
				
				// read the translated string
				value.delete(0, value.length());
				// Splits on either '\r' or '\n', so "\r\n" endings work because the next pass
				// skips the leading '\n'.
				while ((ch != '\n') && (ch != -1) && (ch != '\r')) {
					value.append((char)ch);
					ch = isr.read();
				}
				// save this translated string
				if (key.length() != 0) {
					translations.put(key.toString(), value.toString());
				}
				
				// check if we are done
				if (ch == -1 ) break;
			} 
			
			// close the stream
			isr.close();
			
			// clean up
			is = null;
			isr = null;
			key = null;
			value = null;
			System.gc();
		} catch(Exception e) {}
	}
	
	// get the string translated, if found, or the ID itself
	public static final String translate(final String id) {
		Object o;

		// found the translation?
		o = translations.get(id);
		if (o != null) {
			return (String)o;
		}
	
		// did not find the translation, return the ID itself
		return id;
	}
}
