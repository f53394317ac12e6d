// Stand-in for the maker's command-line library: lists a config object's options with their values.
package se.fennevik.args;

import java.lang.reflect.Field;

public class OptionsHelper {

	/**
	 * @return e.g. <code>Config{bindPort=447, remoteHost=localhost}</code>, the @ConfigOption fields in
	 * declaration order
	 */
	public static String toString(Object config) {
		StringBuilder sb = new StringBuilder(config.getClass().getSimpleName()).append('{');
		String sep = "";
		for(Field f : StandardCmdLineParser.optionFields(config.getClass())) {
			try {
				sb.append(sep).append(f.getName()).append('=').append(f.get(config));
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
			sep = ", ";
		}
		return sb.append('}').toString();
	}
}
